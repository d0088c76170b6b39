package com.teltenia.paintview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.teltenia.paintview.managers.RCTHorizontalScrollManager;
import com.teltenia.paintview.managers.RCTPaintManager;
import com.teltenia.paintview.managers.RCTScrollManager;
import com.teltenia.paintview.modules.RCTPaintModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One RCTPaintManager serves the paint module, the paint view and the scroll views, so that calls
 * and scrolling reach the paint view it made last.
 */
public class PaintViewPackage implements ReactPackage {
    /**
     * One per package instance. Each createViewManagers call hands out this same manager, not a
     * new one.
     */
    private final RCTPaintManager paintManager = new RCTPaintManager();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RCTPaintModule(reactContext, paintManager));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the vertical scroll manager is given the paint manager; the horizontal one stands
        // alone.
        return Arrays.<ViewManager>asList(paintManager, new RCTScrollManager(paintManager),
                new RCTHorizontalScrollManager());
    }
}
