/*
 * Registers a horizontal scroll manager whose views behave like the stock React ones, except that
 * they never scroll by themselves to bring a child rectangle on screen.
 */
package com.teltenia.paintview.managers;

import com.teltenia.paintview.views.RCTHorizontalScrollView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;

public class RCTHorizontalScrollManager extends ReactHorizontalScrollViewManager {
    @Override
    public ReactHorizontalScrollView createViewInstance(ThemedReactContext context) {
        return new RCTHorizontalScrollView(context);
    }
}
