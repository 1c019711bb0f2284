/*
 * Shows one class's articles as a paged list with pull-to-refresh and load-more. initData reads
 * the class id from the arguments, creates the list and hands that same instance to the adapter,
 * then wires the refresh callbacks; it uses the views found in initView, so those must be set
 * first. A refresh sets page to 1 and load-more raises it, and both reach loadData through
 * fetchData, which posts a signed request. Each reply is parsed with Gson and either replaces the
 * list or is appended to it, with the matching adapter notification; page and hasMore are shared
 * between the refresh callbacks and these replies.
 */
package com.beltania.rednews.ke.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.beltania.rednews.ke.MyAnsyHttps;
import com.beltania.rednews.ke.ShadeView;
import com.beltania.rednews.ke.adapter.ArticleListAdapter;
import com.beltania.rednews.ke.bean.ArticleList;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class ArticleListFragment extends LazyLoadFragment {


    SmartRefreshLayout refreshLayout;
    RecyclerView mRecyclerView;
    ArticleListAdapter mAdapter;
    ShadeView tv_default;

    /**
     * One-based index of the page last requested; while it is 1, the next reply replaces the list
     * instead of extending it.
     */
    int page = 1;
    List<ArticleList.DataBean.ListBean> list;
    String id;
    /**
     * Cleared when a reply holds fewer than 20 items or no data; after that, load-more only shows
     * a toast until a later reply sets it again.
     */
    Boolean hasMore = true;

    @Override
    protected void injectPresenter() {

    }

    @Override
    protected int attachLayoutId() {
        return R.layout.ke_fragment_msg_content;
    }

    @Override
    protected void initView(View view) {
        refreshLayout = view.findViewById(R.id.smart_refresh);
        mRecyclerView = view.findViewById(R.id.rv);
        tv_default = view.findViewById(R.id.tv_default);

    }

    @Override
    protected void initData() throws NullPointerException {
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
        }

        list = new ArrayList<>();
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                page = 1;

                fetchData();

                // Closes the header after 100 ms without waiting for the response, which arrives
                // later in onSuccess or onFailure.
                refreshLayout.finishRefresh(100);
            }


            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (hasMore) {
                    // The page number goes up before the request; a failed request takes it back.
                    page++;
                    fetchData();
                } else {
                    // With nothing more to load, no request is sent and the page number stays as
                    // it is.
                    Toast.makeText(getActivity(),"没有更多了",Toast.LENGTH_SHORT).show();
                }
                refreshLayout.finishLoadMore(100);
            }
        });


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Item changes do not change the RecyclerView's own size, so it can skip laying itself out
        // again when rows are inserted.
        mRecyclerView.setHasFixedSize(true);

        // The adapter keeps this list object, so onSuccess only has to change the list and notify.
        mAdapter = new ArticleListAdapter(list);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });
    }


    public void autoRef() {
        // Starts a refresh from code, which runs onRefresh and reloads page 1; the scroll brings
        // the first row into view.
        refreshLayout.autoRefresh(0,0,0);
        mRecyclerView.scrollToPosition(0);
    }


    @Override
    public void fetchData() {
        loadData();
    }




    private void loadData() {
        long time = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("account", "YOUR_ACCOUNT_ID");
        params.put("classId", id);
        params.put("os", "AOS");
        params.put("pageIndex", page);
        params.put("timestamp", "" + time);
        // Fallback that is both sent and signed when the installed version name cannot be read.
        String version = "1.0.1";
        try {
            version = Util.getVersionName(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("version", version);
        // the request is signed with the MD5 of the sorted parameters plus the key
        String keyStr = "account=YOUR_ACCOUNT_ID&classId=" + id + "&os=AOS&pageIndex=" + page + "&timestamp=" + time + "&version=" + version
                + "&key=YOUR_SIGN_KEY";
        // keyStr repeats every sent value in the same order, so any parameter added or changed
        // above must be changed in keyStr too, or the signature will not match what is sent.
        String signStr = MD5.sign(keyStr);
        // Captured so each reply can tell whether page moved on while the request was in flight:
        // if page 3 is requested and a pull-to-refresh then sets page to 1, the late reply for
        // page 3 is ignored.
        final int pageIndex = page;
        MyAnsyHttps.post("article/list", params,signStr, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply for a page that a refresh has since replaced is dropped.
                if (pageIndex != page) {
                    return;
                }
                tv_default.setVisibility(View.INVISIBLE);
                // Decoded with the platform default charset.
                String responseString = new String(responseBody);
                Gson gson = new Gson();
                ArticleList articleList = gson.fromJson(responseString, ArticleList.class);

                // Gson leaves data null when the JSON has no data field, and that ends paging.
                ArticleList.DataBean data = articleList.getData();
                if (data != null) {
                    List<ArticleList.DataBean.ListBean> listBeans = data.getList();
                    if (listBeans == null) {
                        listBeans = new ArrayList<>();
                    }
                    // Judged on the size before the fixed-id article is removed: 20 items means
                    // more pages are expected, while 12 means this was the last page.
                    hasMore = listBeans.size() >= 20;
                    if(listBeans!=null){
                        // drop the article with this fixed id from the result
                        for(int i=0;i<listBeans.size();i++){
                            if("1581521413783_9".equals(listBeans.get(i).getId())){
                                listBeans.remove(i);
                            }
                        }
                    }
                    if (page == 1) {
                        list.clear();
                        list.addAll(listBeans);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        list.addAll(listBeans);
                        // The start position is the old size: with 20 rows and 18 new ones, the
                        // list grows to 38 and rows 20 to 37 are announced as inserted.
                        mAdapter.notifyItemRangeInserted(list.size() - listBeans.size(), listBeans.size());
                    }

                } else {
                    hasMore = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                tv_default.setVisibility(View.INVISIBLE);
                // Only a failed later page is rolled back: if page 3 fails, page returns to 2 and
                // the next load-more asks for page 3 again; page 1 is never lowered.
                if (pageIndex == page && page > 1) {
                    page--;
                }
            }
        });
    }

}
