/*
 * Horizontal tab bar configured through chained setters and addItem, then laid out by build. Each
 * item records a Fragment class, a title and a pair of icon resources. build creates one
 * equal-width vertical cell per item, creates each fragment once and selects the first. Tapping a
 * cell calls switchTo, which recolours every title and icon, then shows the chosen fragment in the
 * container given to setContainer and hides the others, all in one transaction.
 */
package com.beltania.rednews.ke;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部导航栏：每一项对应一个 Fragment，显示在 setContainer 给出的容器里
 */
public class BottomBar extends LinearLayout {
    private Activity activity;
    private int containerId;
    private int titleSize = 12;
    private int colorBefore = Color.GRAY;
    private int colorAfter = Color.RED;
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<int[]> icons = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();
    private final List<TextView> titleViews = new ArrayList<>();
    /**
     * Starts at -1, so the first switchTo(0) from build is never skipped.
     */
    private int current = -1;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar setContainer(Activity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        return this;
    }

    public BottomBar setTitleSize(int titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public BottomBar setTitleBeforeAndAfterColor(String before, String after) {
        colorBefore = Color.parseColor(before);
        colorAfter = Color.parseColor(after);
        return this;
    }

    public BottomBar addItem(Class<? extends Fragment> fragmentClass, String title, int iconBefore, int iconAfter) {
        fragmentClasses.add(fragmentClass);
        titles.add(title);
        // Index 0 holds the unselected icon and index 1 the selected one; switchTo picks between
        // them by that order.
        icons.add(new int[]{iconBefore, iconAfter});
        return this;
    }

    /**
     * setContainer must come before build, because build ends in switchTo(0), which reads activity
     * to get the fragment manager.
     */
    public void build() {
        for (int i = 0; i < fragmentClasses.size(); i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setTextSize(titleSize);
            item.addView(icon);
            item.addView(title);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTo(index);
                }
            });
            // Width 0 with weight 1 gives every cell an equal share of the bar; for example, four
            // items each take a quarter.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            iconViews.add(icon);
            titleViews.add(title);
            try {
                // newInstance needs a public no-argument constructor; any failure is rethrown as
                // IllegalStateException and stops build.
                fragments.add(fragmentClasses.get(i).newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        switchTo(0);
    }

    private void switchTo(int index) {
        // Tapping the cell that is already selected does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            boolean selected = i == index;
            iconViews.get(i).setImageResource(icons.get(i)[selected ? 1 : 0]);
            titleViews.get(i).setTextColor(selected ? colorAfter : colorBefore);
            // A fragment is added only on its first selection and shown after that, so it keeps
            // its state while hidden.
            if (selected && !fragment.isAdded()) {
                transaction.add(containerId, fragment);
            } else if (selected) {
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        current = index;
    }
}
