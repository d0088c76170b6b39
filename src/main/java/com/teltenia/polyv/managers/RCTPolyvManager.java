/*
 * Registers the RCTPolyv native view with React Native and keeps the most recently created player
 * in a static field shared with PolyvActivity. Host lifecycle events are forwarded to that player,
 * and a RESULT_OK return for request code 1 turns landscape mode off. The field is cleared when
 * its view is dropped or the host is destroyed, so every host event checks it for null first.
 */
package com.teltenia.polyv.managers;

import android.app.Activity;
import android.content.Intent;

import com.teltenia.polyv.views.RCTPolyvView;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTPolyvManager extends SimpleViewManager<RCTPolyvView> implements ActivityEventListener, LifecycleEventListener {

    /**
     * Only one player is tracked: creating a second view replaces the reference, and the first
     * then gets no host lifecycle calls.
     */
    public static RCTPolyvView polyvView;

    public RCTPolyvManager(ReactApplicationContext reactContext) {
        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "RCTPolyv";
    }

    @Override
    protected RCTPolyvView createViewInstance(ThemedReactContext reactContext) {
        polyvView = new RCTPolyvView(reactContext.getCurrentActivity());
        return polyvView;
    }

    @Override
    public void onDropViewInstance(RCTPolyvView view) {
        // An unmounted player is released, and the field lets go of it.
        view.onDestroy();
        // Comparing identity keeps a newer player in the field when an older view is dropped.
        if (polyvView == view) {
            polyvView = null;
        }
    }

    @ReactProp(name = "vid")
    public void setVid(RCTPolyvView view, String vid) {
        view.setVid(vid);
    }

    @Override
    public void onHostResume() {
        if (polyvView != null) {
            polyvView.onResume();
        }
    }

    @Override
    public void onHostPause() {
        if (polyvView != null) {
            polyvView.onPause();
        }
    }

    @Override
    public void onHostDestroy() {
        if (polyvView != null) {
            polyvView.onDestroy();
            polyvView = null;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (polyvView != null) {
                polyvView.setIsLand(false);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
