/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the view manager of ScrollView.
 */
package com.facebook.react.views.scroll;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactScrollViewManager extends ViewManager<ReactScrollView> {
    @Override
    public String getName() {
        return "RCTScrollView";
    }

    @Override
    public ReactScrollView createViewInstance(ThemedReactContext context) {
        return new ReactScrollView(context);
    }
}
