package com.braravik.LearningCenter.apad;

import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays the JavaScript side in tests: starts the app, takes modules, view managers and views from
 * its host, and records the device events and callback answers that come back.
 */
public class JavaScriptSide {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final List<Object[]> events = new ArrayList<>();

    public JavaScriptSide() {
        // setup runs the activity through create, start and resume, so its React context exists
        // before the listener is added.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Events sent during startup, before this listener, are not recorded.
        activity.getReactContext().addDeviceEventListener(new RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                events.add(new Object[]{eventName, data});
            }
        });
    }

    /**
     * The cast is unchecked: asking for the wrong type fails with ClassCastException where the
     * result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) activity.getNativeModule(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T viewManager(String name) {
        return (T) activity.getViewManager(name);
    }

    public <T extends View> T view(String name) {
        return view(name, Collections.<String, Object>emptyMap());
    }

    /**
     * A view made with those props, as a JavaScript render makes it.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String name, Map<String, ?> props) {
        return (T) activity.createView(name, props);
    }

    /**
     * The data of each event of that name so far, and forgets them.
     */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        // Loops over a copy so entries can leave events without a ConcurrentModificationException.
        // Arrays compare by identity, so remove drops exactly this entry.
        for (Object[] event : new ArrayList<>(events)) {
            if (event[0].equals(name)) {
                found.add(event[1]);
                events.remove(event);
            }
        }
        return found;
    }

    /**
     * A JavaScript callback that keeps the arguments of each call.
     */
    public static class Answer implements Callback {
        /**
         * Each entry is the argument array of one call, in call order.
         */
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /**
         * The arguments of the only call.
         */
        public Object[] args() {
            // Zero calls or several fail the test, so a callback invoked twice is caught.
            if (calls.size() != 1) {
                throw new AssertionError("called " + calls.size() + " times");
            }
            return calls.get(0);
        }
    }
}
