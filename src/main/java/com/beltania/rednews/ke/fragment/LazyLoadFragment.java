/*
 * Base fragment that holds back fetchData until its view is built and it is marked visible to the
 * user, whichever happens last, and then runs it at most once per instance. onCreateView inflates
 * the subclass layout and runs injectPresenter, initView and initData in that order before that
 * check.
 */
package com.beltania.rednews.ke.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 懒加载：页面第一次可见且视图已建好时才加载数据，只加载一次
 */
public abstract class LazyLoadFragment extends Fragment {
    private boolean isViewInitiated;
    private boolean isVisibleToUser;
    private boolean isDataInitiated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(attachLayoutId(), container, false);
        injectPresenter();
        initView(view);
        initData();
        isViewInitiated = true;
        prepareFetchData();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }

    private void prepareFetchData() {
        // Example: setUserVisibleHint(true) before the view exists only records the flag, and
        // onCreateView's check then starts the fetch. isDataInitiated is never reset, so a rebuilt
        // view does not fetch again.
        if (isVisibleToUser && isViewInitiated && !isDataInitiated) {
            isDataInitiated = true;
            fetchData();
        }
    }

    protected abstract void injectPresenter();

    protected abstract int attachLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData() throws NullPointerException;

    public abstract void fetchData();
}
