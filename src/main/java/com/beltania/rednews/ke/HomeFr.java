/*
 * Shows news channels as tabs over a ViewPager whose pages come from NavTitleAdapter's fragments
 * list. initView first calls initData, which fills oldData from the JSON cached under "navTitles"
 * in shared preferences, or else from five built-in channels. The adapter is then given oldData,
 * and loadData posts a signed article/nav request. On a status-0 reply whose channel list
 * serialises differently from oldData, the adapter's list is replaced and the whole reply is
 * cached. The position field follows the selected tab, so reselecting a tab refreshes that page's
 * fragment through autoRef.
 */
package com.beltania.rednews.ke;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.rednews.ke.bean.NavTitleInfo;
import com.beltania.rednews.ke.fragment.ArticleListFragment;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class HomeFr extends BaseFragment {

    public TabLayout tabLayout;
    ViewPager viewPager;
    private NavTitleAdapter adapter;
    private Gson gson;
    private List<NavTitleInfo.DataBean> oldData;
    private List<NavTitleInfo.DataBean> newData;
    /**
     * Index of the current page. It is updated on tab selection, tab reselection and adapter
     * change, and autoRef uses it to pick the fragment.
     */
    int position = 0;

    @Override
    public int getLayoutId() {
        return R.layout.ke_fragment_home;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void initView(View view) {
        tabLayout = view.findViewById(R.id.tl);
        viewPager = view.findViewById(R.id.vp);

        // Must run before the adapter and loadData, because it creates gson and oldData, which
        // setList and the network callback both use.
        initData();
        adapter = new NavTitleAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to ten pages on each side of the current one alive instead of destroying them
        // when they scroll off screen.
        viewPager.setOffscreenPageLimit(10);

        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                position = viewPager.getCurrentItem();
            }

        });

        // Tabs are built from the ViewPager's adapter, so they follow whatever list setList later
        // supplies.
        tabLayout.setupWithViewPager(viewPager);
        
        adapter.setList(oldData);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                position = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the tab that is already selected triggers a refresh of that page's
                // list instead of a page change.
                position = tab.getPosition();
                autoRef();
            }
        });
        loadData();
    }

    public void autoRef(){
        // The fragment is looked up by position, so position must be below the size of
        // adapter.fragments.
        ArticleListFragment item = adapter.fragments.get(position);
        item.autoRef();
    }

    private void loadData() {

        // The same millisecond value goes into the timestamp parameter and into the signed string,
        // so the two match.
        long time = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("account", "YOUR_ACCOUNT_ID");
        params.put("os", "AOS");
        params.put("timestamp", "" + time + "");
        // Used only if Util.getVersionName throws.
        String version =  "1.0.1";
        try {
            version = Util.getVersionName(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("version",version);

        // The signature input lists the parameters as name=value pairs joined by "&" in
        // alphabetical order, with key last. For example, time 1000 and version 1.0.1 put
        // "&os=AOS&timestamp=1000&version=1.0.1&key=" into the string. The MD5 of the whole string
        // is sent through post alongside params.
        String keyStr = "account=" + "YOUR_ACCOUNT_ID"
                + "&os=" + "AOS"
                + "&timestamp=" + time
                + "&version=" + version +
                "&key=" + "YOUR_SIGN_KEY";
        String sign = MD5.sign(keyStr);

        MyAnsyHttps.post("article/nav", params, sign, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String s = new String(responseBody);
                Log.e(TAG, s);
                try {
                    NavTitleInfo navTitleInfo = gson.fromJson(s, NavTitleInfo.class);
                    int status = navTitleInfo.getStatus();
                    if(status == 0){
                        newData = navTitleInfo.getData();

                        // The two lists are compared by their Gson JSON text, so any change in
                        // count, order or field value counts as new. An identical list leaves both
                        // the adapter and the cache untouched.
                        String newJson = gson.toJson(newData);
                        String oldJson = gson.toJson(oldData);
                        if(!newJson.equals(oldJson)){
                            adapter.setList(newData);
                            //存在新增频道
                            SharedPreferencesUtil.saveData(getActivity(),"navTitles",gson.toJson(navTitleInfo));
                        }
                    }else{
                        // A non-zero status shows the server's message as a short toast and keeps
                        // the current tabs.
                        toastS(navTitleInfo.getMsgContent());
                    }
                } catch (Exception e) {
                    // Parse errors are printed and otherwise ignored, so the tabs keep oldData.
                    e.printStackTrace();

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }


    private void initData() {
        gson = new Gson();
        oldData = new ArrayList<>();
        // The empty default means nothing is cached. In that case the else branch seeds five fixed
        // channels with ids 1 to 5.
        String strTitles = (String) SharedPreferencesUtil.getData(getActivity(), "navTitles", "");
        if (!TextUtils.isEmpty(strTitles)) {
            NavTitleInfo navTitleInfo = gson.fromJson(strTitles, NavTitleInfo.class);
            // Guards against a null result from fromJson before its data is copied into oldData.
            if(navTitleInfo != null){
                oldData.addAll(navTitleInfo.getData());
            }
        } else {
            //初始化navs
            oldData.add(new NavTitleInfo.DataBean(1,"推荐"));
            oldData.add(new NavTitleInfo.DataBean(2,"生活"));
            oldData.add(new NavTitleInfo.DataBean(3,"健康"));
            oldData.add(new NavTitleInfo.DataBean(4,"哲理"));
            oldData.add(new NavTitleInfo.DataBean(5,"女性"));
        }
    }

}
