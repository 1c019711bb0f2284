/*
 * ViewPager adapter that keeps one ArticleListFragment per channel, each given the channel id as
 * its "id" argument. Page adds and removes go into one FragmentTransaction, opened lazily by
 * instantiateItem or destroyItem and committed in finishUpdate. setPrimaryItem moves the
 * user-visible hint to the current page, so fragments that wait for that hint load only when
 * shown.
 */
package com.beltania.rednews.ke;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.beltania.rednews.ke.bean.NavTitleInfo;
import com.beltania.rednews.ke.fragment.ArticleListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道页：每个频道一个 ArticleListFragment，参数 "id" 为频道id
 */
public class NavTitleAdapter extends PagerAdapter {
    public List<ArticleListFragment> fragments = new ArrayList<>();
    private List<NavTitleInfo.DataBean> list = new ArrayList<>();
    private final FragmentManager fm;
    private FragmentTransaction transaction;
    private Fragment primary;

    public NavTitleAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    /**
     * Copies the data, so later changes to the caller's list are not seen. Every call builds new
     * fragments, so getItemPosition reports all the old ones as POSITION_NONE and the pager
     * rebuilds each page.
     */
    public void setList(List<NavTitleInfo.DataBean> data) {
        list = new ArrayList<>(data);
        fragments = new ArrayList<>();
        for (NavTitleInfo.DataBean bean : list) {
            ArticleListFragment fragment = new ArticleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(bean.getId()));
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from list while the count comes from fragments; setList keeps the two the
        // same length.
        return list.get(position).getTitle();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        if (!fragment.isAdded()) {
            transaction.add(container.getId(), fragment);
        }
        // Any page other than the current primary starts hidden from the user, so a fragment built
        // ahead for swiping does not load yet.
        if (fragment != primary) {
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setUserVisibleHint(false);
            }
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitNowAllowingStateLoss runs the adds and removes at once, so fragment views
            // exist before the pager calls isViewFromObject.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
