// A stand-in for SmartRefreshLayout's ClassicsFooter (com.scwang.smartrefresh.layout),
// written from the app's calls.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A plain footer: a centred "正在加载..." text, 60dp high. */
public class ClassicsFooter extends FrameLayout implements RefreshFooter {

    private SpinnerStyle spinnerStyle = SpinnerStyle.Translate;

    public ClassicsFooter(Context context) {
        super(context);
        int height = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
        setMinimumHeight(height);
        TextView text = new TextView(context);
        // The text is fixed in this stub. The library's ClassicsFooter has an arrow and a progress
        // icon, and its text changes as the pull and load state changes.
        text.setText("正在加载...");
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
    }

    public ClassicsFooter setSpinnerStyle(SpinnerStyle style) {
        if (style != null) {
            spinnerStyle = style;
        }
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        return spinnerStyle;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }
}
