/*
 * A horizontal React scroll view that keeps its normal scrolling, but returns a zero delta when
 * asked to bring a child rectangle on screen.
 */
package com.teltenia.paintview.views;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;

@SuppressLint("ViewConstructor")
public class RCTHorizontalScrollView extends ReactHorizontalScrollView {

    public RCTHorizontalScrollView(ReactContext context) {
        super(context);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // 不自动滚动到子视图所在区域
        return 0;
    }
}
