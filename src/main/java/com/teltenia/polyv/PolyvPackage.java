/*
 * Contributes only the RCTPolyvManager view manager, which gets the bridge's context, and no
 * native modules.
 */
package com.teltenia.polyv;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.teltenia.polyv.managers.RCTPolyvManager;

import java.util.Collections;
import java.util.List;

public class PolyvPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Empty: the player is controlled through view props.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RCTPolyvManager(reactContext));
    }
}
