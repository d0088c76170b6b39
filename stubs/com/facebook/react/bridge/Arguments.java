/*
 * Stand-in for React Native (its runtime cannot run on a JVM): makes the maps that go to the
 * JavaScript side.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
