/*
 * Stand-in for React Native (its runtime cannot run on a JVM): holds the emitter through which
 * native code sends device events to the JavaScript side.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
