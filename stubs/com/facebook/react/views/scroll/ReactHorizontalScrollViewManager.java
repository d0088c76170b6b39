/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the view manager of a horizontal
 * ScrollView.
 */
package com.facebook.react.views.scroll;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactHorizontalScrollViewManager extends ViewManager<ReactHorizontalScrollView> {
    @Override
    public String getName() {
        return "AndroidHorizontalScrollView";
    }

    @Override
    public ReactHorizontalScrollView createViewInstance(ThemedReactContext context) {
        return new ReactHorizontalScrollView(context);
    }
}
