/*
 * Stand-in for React Native (its runtime cannot run on a JVM): makes the native views of one
 * JavaScript component; props reach its @ReactProp setters.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * The view is no longer used: its JavaScript component unmounted.
     */
    public void onDropViewInstance(T view) {
    }

    /**
     * The testID prop, which tags the view.
     */
    @ReactProp(name = "testID")
    public void setTestId(T view, String testId) {
        view.setTag(testId);
    }
}
