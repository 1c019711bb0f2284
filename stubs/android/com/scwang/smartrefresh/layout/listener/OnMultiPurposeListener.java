// A stand-in for SmartRefreshLayout's OnMultiPurposeListener (com.scwang.smartrefresh.layout),
// written from the app's calls.
package com.scwang.smartrefresh.layout.listener;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when a refresh or a load-more starts. */
public interface OnMultiPurposeListener {

    void onRefresh(@NonNull RefreshLayout refreshLayout);

    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
