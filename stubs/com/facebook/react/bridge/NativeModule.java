/*
 * Stand-in for React Native (its runtime cannot run on a JVM): a module that the JavaScript side
 * reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
