/*
 * Stand-in for React Native (its runtime cannot run on a JVM): a map that goes to the JavaScript
 * side as an object.
 */
package com.facebook.react.bridge;

public interface WritableMap {
    void putInt(String key, int value);

    void putString(String key, String value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);
}
