package com.talravan.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog fragment shown full width at the bottom of the screen. Subclasses give the layout and
 * set up their views in initView, initData and initListener, called in that order.
 */
public abstract class BaseBottomFragmentDialog extends DialogFragment {

    /**
     * Set in onCreateView. Until then findViewById here has no view to search.
     */
    private View mRootView;

    protected abstract int getResLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before inflating, so no title row sits above the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(getResLayoutId(), container, false);
        // The order is fixed: initView first, so initData and initListener can use the views it
        // finds.
        initView();
        initData();
        initListener();
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied on every start: a white background, pinned to the bottom, full screen width and
        // as tall as its content.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only usable from onCreateView onwards, since it searches the inflated root.
     */
    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }
}
