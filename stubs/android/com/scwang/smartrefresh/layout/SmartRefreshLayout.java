// A stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout),
// written from the app's calls.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

/**
 * Holds one content view (its first child from XML), laid out full size, and an optional footer
 * laid out just below it. Pulling down while the content is at its top moves the content down;
 * letting go after {@link #THRESHOLD_DP}dp of movement (the finger's travel times
 * {@link #DRAG_RATE}) starts a refresh. Pulling up while the content is at its bottom moves the
 * content and footer up the same way and starts a load-more. A shorter pull springs back with no
 * callback. Movement is plain setTranslationY, with no animation.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    static final float DRAG_RATE = 0.5f;
    static final int THRESHOLD_DP = 60;

    private static final int IDLE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    private final int touchSlop;
    private final float threshold;

    private View content;
    private RefreshFooter footer;
    private OnMultiPurposeListener listener;

    private int state = IDLE;
    private float downY;
    private float offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // XML attributes reach only the ViewGroup constructor here. The library's own srl*
        // attributes, such as srlDragRate or srlEnableLoadMore, are not read, so the drag rate and
        // trigger distance stay fixed at these constants.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
    }

    // ---- the RefreshLayout calls ----

    @Override
    public SmartRefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        content(); // pin the content before the footer becomes a child too
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        if (newFooter != null) {
            View view = newFooter.getView();
            view.setVisibility(state == LOADING || state == PULL_UP ? VISIBLE : INVISIBLE);
            view.setTranslationY(offset < 0 ? offset : 0);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    @Override
    public SmartRefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener l) {
        listener = l;
        return this;
    }

    @Override
    public boolean autoRefresh(int delayed, int duration, float dragRate) {
        // duration and dragRate are ignored in this stub. The refresh jumps straight to the
        // threshold offset, whereas the library animates the pull over duration ms using dragRate.
        if (state == REFRESHING || state == LOADING) {
            return false;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (state == IDLE) {
                    startRefresh();
                }
            }
        };
        return delayed > 0 ? postDelayed(start, delayed) : post(start);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        finishLater(REFRESHING, delayed);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        finishLater(LOADING, delayed);
        return this;
    }

    private void finishLater(final int which, int delayed) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (state == which) {
                    reset();
                }
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
    }

    // ---- states ----

    private void startRefresh() {
        state = REFRESHING;
        moveTo(threshold);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    private void startLoad() {
        state = LOADING;
        View f = footerView();
        if (f != null) {
            f.setVisibility(VISIBLE);
        }
        moveTo(-Math.max(threshold, f != null ? f.getMeasuredHeight() : 0));
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    /** Back to rest: no offset, footer hidden. */
    private void reset() {
        state = IDLE;
        moveTo(0);
        View f = footerView();
        if (f != null) {
            f.setVisibility(INVISIBLE);
        }
    }

    private void moveTo(float y) {
        offset = y;
        View c = content();
        if (c != null) {
            c.setTranslationY(y);
        }
        View f = footerView();
        if (f != null) {
            f.setTranslationY(y < 0 ? y : 0);
        }
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return tryStartDrag(ev.getY());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true; // keep the gesture even when the content did not take it
            case MotionEvent.ACTION_MOVE:
                tryStartDrag(ev.getY());
                float dragged = (ev.getY() - downY) * DRAG_RATE;
                if (state == PULL_DOWN) {
                    moveTo(Math.max(0, dragged));
                } else if (state == PULL_UP) {
                    moveTo(Math.min(0, dragged));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (state == PULL_DOWN) {
                    if (offset >= threshold) {
                        startRefresh();
                    } else {
                        reset();
                    }
                } else if (state == PULL_UP) {
                    if (-offset >= threshold) {
                        startLoad();
                    } else {
                        reset();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (state == PULL_DOWN || state == PULL_UP) {
                    reset();
                }
                return true;
            default:
                return true;
        }
    }

    /** Starts a pull once the finger has passed the touch slop towards an edge the content is at. */
    private boolean tryStartDrag(float y) {
        if (state != IDLE) {
            return state == PULL_DOWN || state == PULL_UP;
        }
        float dy = y - downY;
        View c = content();
        if (dy > touchSlop && (c == null || !c.canScrollVertically(-1))) {
            state = PULL_DOWN;
            return true;
        }
        if (dy < -touchSlop && (c == null || !c.canScrollVertically(1))) {
            state = PULL_UP;
            View f = footerView();
            if (f != null) {
                f.setVisibility(VISIBLE);
            }
            return true;
        }
        return false;
    }

    // ---- layout ----

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content();
    }

    private View content() {
        if (content == null || content.getParent() != this) {
            content = null;
            View f = footerView();
            for (int i = 0; i < getChildCount() && content == null; i++) {
                if (getChildAt(i) != f) {
                    content = getChildAt(i);
                }
            }
        }
        return content;
    }

    private View footerView() {
        return footer != null ? footer.getView() : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        View c = content();
        int w = 0;
        int h = 0;
        if (c != null) {
            measureChild(c, widthMeasureSpec, heightMeasureSpec);
            w = c.getMeasuredWidth();
            h = c.getMeasuredHeight();
        }
        int width = resolveSize(Math.max(w + padH, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(h + padV, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerW = Math.max(0, width - padH);
        if (c != null) {
            c.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - padV), MeasureSpec.EXACTLY));
        }
        View f = footerView();
        if (f != null) {
            int lpHeight = f.getLayoutParams() != null ? f.getLayoutParams().height : -2;
            f.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), lpHeight >= 0
                    ? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View c = content();
        int bottom = top;
        if (c != null) {
            c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
            bottom = top + c.getMeasuredHeight();
        }
        View f = footerView();
        if (f != null) {
            f.layout(left, bottom, left + f.getMeasuredWidth(), bottom + f.getMeasuredHeight());
        }
    }
}
