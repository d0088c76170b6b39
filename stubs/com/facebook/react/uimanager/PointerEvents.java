/*
 * Stand-in for React Native (its runtime cannot run on a JVM): how a view takes touches.
 */
package com.facebook.react.uimanager;

public enum PointerEvents {
    /**
     * React Native's enum also has NONE, BOX_NONE and AUTO; this stub has only BOX_ONLY.
     */
    BOX_ONLY,
}
