/*
 * Bridges JavaScript recording calls to a RecordManager. startRecording replaces the manager with
 * a new one for the given time limit, and stopRecording ends the recording and passes the
 * resulting file path back.
 */
package com.braravik.record;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class RecordModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext mRAC;
    private RecordManager manager;

    public RecordModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mRAC = reactContext;
    }

    @Override
    public String getName() {
        return "RecordModule";
    }

    @ReactMethod
    public void startRecording(int maxSecond, Callback callback) {
        // Each start creates a new manager; an earlier recorder that was never stopped is stopped
        // and released first, keeping its file.
        if (manager != null) manager.stopRecording(false);
        manager = new RecordManager(maxSecond, mRAC);
        manager.startRecording(callback);
    }

    @ReactMethod
    public void stopRecording(boolean isCancel, Callback callback) {
        // stopRecording has to follow a startRecording, because the manager field is null until
        // then.
        File file = manager.stopRecording(isCancel);
        if (callback != null) {
            WritableMap response = Arguments.createMap();
            // When there is no file, because the recording was cancelled or stop failed, the
            // callback receives an empty map.
            if (file != null) response.putString("filePath", file.getAbsolutePath());

            callback.invoke(response);
        }
    }
}
