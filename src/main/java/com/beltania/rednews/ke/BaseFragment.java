/*
 * Gives fragments one shared creation flow: onCreateView inflates the layout a subclass names
 * through getLayoutId, sets a log tag from the host activity, and then passes the inflated view to
 * the subclass's initView before returning it. Two helpers show short or long toasts against the
 * host activity.
 */
package com.beltania.rednews.ke;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
    /**
     * Set only in onCreateView, so it is null until the view has been created.
     */
    protected String TAG;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the view is not attached here; the system adds the
        // returned view to the container.
        View view = inflater.inflate(getLayoutId(), null);
        TAG = "csF"+this.getActivity().getLocalClassName();
        initView(view);
        return view;
    }

    /**
     * 盛放数据进行展示视图展示，更新。
     * 此方法初始化页面中的一些基础组件，数据请求，逻辑。
     * @param view 由getLayoutId()渲染出的视图。
     */
    protected abstract void initView(View view);

    /**
     * @return 当前fragment所要渲染的布局资源文件
     */
    public abstract int getLayoutId();

    public void toastS(String content) {
        Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
    }

    public void toastL(String content) {
        Toast.makeText(getActivity(), content, Toast.LENGTH_LONG).show();
    }
}
