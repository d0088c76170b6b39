/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the native view of ScrollView.
 */
package com.facebook.react.views.scroll;

import android.widget.ScrollView;

import com.facebook.react.bridge.ReactContext;

public class ReactScrollView extends ScrollView {
    public ReactScrollView(ReactContext context) {
        super(context);
    }
}
