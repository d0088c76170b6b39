package com.braravik.LearningCenter.apad;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Id of the apk download that UtilsManager.downloadApk enqueued last.
     */
    public long downloadId;

    /**
     * Must match the name the JavaScript bundle registers its root component under.
     */
    @Override
    protected String getMainComponentName() {
        return "LearningCenter";
    }
}
