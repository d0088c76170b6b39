/*
 * Stand-in for React Native (its runtime cannot run on a JVM): a view manager of views without
 * React children.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
