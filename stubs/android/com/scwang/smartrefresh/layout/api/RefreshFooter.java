// A stand-in for SmartRefreshLayout's RefreshFooter interface (com.scwang.smartrefresh.layout),
// written from the app's calls.
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.NonNull;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A footer shown below the content while loading more. */
public interface RefreshFooter {

    /** The view the refresh layout adds below its content. */
    @NonNull
    View getView();

    SpinnerStyle getSpinnerStyle();
}
