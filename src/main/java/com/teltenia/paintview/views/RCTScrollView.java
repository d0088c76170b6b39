/*
 * A React Native scroll view that reports each vertical scroll offset to one listener. The
 * listener may be set, replaced or cleared with null at any time.
 */
package com.teltenia.paintview.views;

import android.annotation.SuppressLint;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.scroll.ReactScrollView;

@SuppressLint("ViewConstructor")
public class RCTScrollView extends ReactScrollView {

    /**
     * Holds one listener; setting a new one replaces the old.
     */
    private onScrollChangedListener listener;

    public RCTScrollView(ReactContext context) {
        super(context);
    }

    public void setOnScrollChangedListener(onScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener the new vertical offset each time the view scrolls.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Called first, so the base view does its own scroll handling whether or not a listener is
        // set.
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener the view still scrolls and nobody is told.
        if (listener != null) {
            listener.onScrollChanged(t);
        }
    }

    /**
     * Receives only the top offset; horizontal movement is not passed on.
     */
    public interface onScrollChangedListener {
        void onScrollChanged(int sY);
    }
}
