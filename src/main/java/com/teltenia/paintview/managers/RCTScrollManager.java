/*
 * Creates vertical scroll views that report each scroll offset to the shared paint manager, so the
 * paint texture follows the scroll.
 */
package com.teltenia.paintview.managers;

import com.teltenia.paintview.views.RCTScrollView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.scroll.ReactScrollViewManager;

public class RCTScrollManager extends ReactScrollViewManager {

    private RCTPaintManager manager;

    public RCTScrollManager(RCTPaintManager manager) {
        this.manager = manager;
    }

    @Override
    public ReactScrollView createViewInstance(ThemedReactContext context) {
        final RCTScrollView scrollView = new RCTScrollView(context);
        scrollView.setOnScrollChangedListener(new RCTScrollView.onScrollChangedListener() {
            public void onScrollChanged(int sY) {
                // Only scroll views whose tag equals the string "paint" forward offsets; untagged
                // or differently tagged views scroll without touching the paint view.
                if ("paint".equals(scrollView.getTag())) {
                    manager.setTop(sY);
                }
            }
        });
        return scrollView;
    }
}
