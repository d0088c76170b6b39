/*
 * Stand-in for React Native (its runtime cannot run on a JVM): a view that says how it takes
 * touches.
 */
package com.facebook.react.uimanager;

public interface ReactPointerEventsView {
    PointerEvents getPointerEvents();
}
