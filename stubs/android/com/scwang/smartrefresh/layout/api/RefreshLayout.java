// A stand-in for SmartRefreshLayout's RefreshLayout interface (com.scwang.smartrefresh.layout),
// written from the app's calls.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

/** The refresh layout as listeners see it. */
public interface RefreshLayout {

    /** Ends a running refresh after {@code delayed} ms (0 = at once). */
    RefreshLayout finishRefresh(int delayed);

    /** Ends a running load-more after {@code delayed} ms (0 = at once). */
    RefreshLayout finishLoadMore(int delayed);

    RefreshLayout setRefreshFooter(RefreshFooter footer);

    RefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener);

    /** Starts a refresh as if pulled, after {@code delayed} ms; true if one was scheduled. */
    boolean autoRefresh(int delayed, int duration, float dragRate);
}
