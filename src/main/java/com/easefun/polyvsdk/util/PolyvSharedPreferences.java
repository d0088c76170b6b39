/*
 * Static helpers over two private preference files: "video" stores the preferred bitrate as an
 * int, and "global_version" stores the flag that marks the download-path migration as done.
 */
package com.easefun.polyvsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.easefun.polyvsdk.PolyvBitRate;

public class PolyvSharedPreferences {
    /**
     * getDownloadReform defaults to false, so any change to this key name makes every install run
     * the migration again.
     */
    private static final String GLOBAL_VERSION_DOWNLOAD_REFORM = "global_version_download_reform_3";
    private static final String GLOBAL_VERSION = "global_version";
    private static final String VIDEO = "video";
    private static final String VIDEO_BITRATE = "video_bitrate";

    public static void setBitRate(Context context, PolyvBitRate bitRate) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(VIDEO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stored as getNum(); getBitRate turns the number back into a PolyvBitRate.
        editor.putInt(VIDEO_BITRATE, bitRate.getNum());
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public static PolyvBitRate getBitRate(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(VIDEO, Context.MODE_PRIVATE);
        // -1 is what gets passed on when no bitrate has ever been saved.
        int brNum = mSharedPreferences.getInt(VIDEO_BITRATE, -1);
        return PolyvBitRate.getBitRate(brNum, null);
    }

    public static void setDownloadReform(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(GLOBAL_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(GLOBAL_VERSION_DOWNLOAD_REFORM, true);
        editor.apply();
    }

    public static boolean getDownloadReform(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(GLOBAL_VERSION, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(GLOBAL_VERSION_DOWNLOAD_REFORM, false);
    }
}
