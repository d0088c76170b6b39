/*
 * Contributes only the RCTAnyChatManager view manager and no native modules; the manager is made
 * without the context.
 */
package com.teltenia.anychat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.teltenia.anychat.managers.RCTAnyChatManager;

import java.util.Collections;
import java.util.List;

public class AnyChatPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Empty: the package offers no module for JavaScript to call.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RCTAnyChatManager());
    }
}
