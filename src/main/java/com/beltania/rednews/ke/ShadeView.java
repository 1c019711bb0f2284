/*
 * TextView preset as a grey placeholder with centred "加载中..." text; the styling is set in the
 * constructor after the XML attributes, so it overrides any background, gravity, colour or text
 * given there.
 */
package com.beltania.rednews.ke;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 列表加载出来之前盖在上面的占位视图
 */
public class ShadeView extends TextView {

    public ShadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF5F5F5);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF999999);
        setText("加载中...");
    }
}
