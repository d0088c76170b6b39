/*
 * Makes two calls available to JavaScript, as the native module RCTPaintManager, and forwards both
 * to the shared paint manager. One appends a single JSON stroke record, and the other sets the
 * vertical offset.
 */
package com.teltenia.paintview.modules;

import android.os.Handler;
import android.os.Looper;

import com.teltenia.paintview.managers.RCTPaintManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RCTPaintModule extends ReactContextBaseJavaModule {

    private RCTPaintManager manager;

    public RCTPaintModule(ReactApplicationContext reactContext, RCTPaintManager manager) {
        super(reactContext);
        this.manager = manager;
    }

    @Override
    public String getName() {
        return "RCTPaintManager";
    }

    @ReactMethod
    public void addPaintData(String data) {
        // This call is forwarded on the calling thread without posting; the view processes the
        // record under its own lock.
        manager.addPaintData(data);
    }

    /**
     * React methods run on the native modules thread, so the view is moved on the UI thread.
     */
    @ReactMethod
    public void setTop(final float top) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.setTop(top);
            }
        });
    }
}
