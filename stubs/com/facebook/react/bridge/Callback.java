/*
 * Stand-in for React Native (its runtime cannot run on a JVM): a JavaScript function handed to a
 * module method.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
