/*
 * Stand-in for React Native (its runtime cannot run on a JVM): hears the host activity's
 * lifecycle.
 */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
