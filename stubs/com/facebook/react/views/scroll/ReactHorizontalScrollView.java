/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the native view of a horizontal
 * ScrollView.
 */
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ReactHorizontalScrollView extends HorizontalScrollView {
    public ReactHorizontalScrollView(Context context) {
        super(context);
    }
}
