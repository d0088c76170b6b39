/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the context that modules and views
 * share. It knows the current activity, hands the host's lifecycle and activity events to their
 * listeners, and carries device events to the listeners that the JavaScript side added.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private final List<RCTDeviceEventEmitter> deviceEventListeners = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter deviceEventEmitter = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            for (RCTDeviceEventEmitter listener : deviceEventListeners) {
                listener.emit(eventName, data);
            }
        }
    };
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The JavaScript module of that type; the device event emitter is the one the app uses.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any other type throws ClassCastException here, where React Native returns a proxy for
        // that module.
        return jsInterface.cast(deviceEventEmitter);
    }

    /**
     * What the JavaScript side's DeviceEventEmitter.addListener does.
     */
    public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
        deviceEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // React Native calls onHostResume at once on a listener added while resumed; this stub
        // waits for the next resume.
        lifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }
}
