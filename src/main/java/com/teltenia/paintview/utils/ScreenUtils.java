/*
 * Converts density-independent values to pixels, using the display density of the given context.
 */
package com.teltenia.paintview.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dip2px(Context context, float dpValue) {
        final float scale = getDisplayMetrics(context).density;
        // The result is not rounded; at density 2.75, for example, 10 dp becomes 27.5 px.
        return dpValue * scale;
    }
}
