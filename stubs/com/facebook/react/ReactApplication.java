/*
 * Stand-in for React Native (its runtime cannot run on a JVM): an Application that holds the host.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
