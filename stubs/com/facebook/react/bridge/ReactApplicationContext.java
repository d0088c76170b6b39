/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the context that native modules and
 * view managers are made with; it wraps the application.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
