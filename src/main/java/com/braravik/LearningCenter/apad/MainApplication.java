/*
 * Hands the React Native host the app's seven packages, from which the bridge takes all its native
 * modules and view managers. The host is made once with the application and given out by
 * getReactNativeHost.
 */
package com.braravik.LearningCenter.apad;

import android.app.Application;

import com.braravik.LearningCenter.apad.manager.UtilsPackage;
import com.braravik.record.RecordPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.teltenia.agora.AgoraPackage;
import com.teltenia.anychat.AnyChatPackage;
import com.teltenia.paintview.PaintViewPackage;
import com.teltenia.polyv.PolyvPackage;
import com.teltenia.robot.RenraDorPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Made once per application, so every call to getReactNativeHost returns the same host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost() {
        @Override
        protected List<ReactPackage> getPackages() {
            // Module and view names from these packages must not clash; MainActivityTest checks
            // that each resolves by its name.
            return Arrays.<ReactPackage>asList(
                    new RenraDorPackage(),
                    new PaintViewPackage(),
                    new RecordPackage(),
                    new UtilsPackage(),
                    new AgoraPackage(),
                    new AnyChatPackage(),
                    new PolyvPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
