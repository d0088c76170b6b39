/*
 * Starts the one-time playlist path migration on a background thread, but only when a context and
 * a download directory exist and the stored flag says it has not run yet.
 */
package com.easefun.polyvsdk.util;

import android.content.Context;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载文件修复
 */
public class PolyvDownloaderFileReform {

    /**
     * Shared with PolyvDownloaderFileReformRunnable so that queued runs never rewrite playlists at
     * the same time.
     */
    static final Object lock = new Object();

    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static void reform(Context context) {
        if (context == null)
            return;
        File downloadDir = PolyvSDKClient.getInstance().getDownloadDir();
        if (downloadDir == null)
            return;
        boolean isReform = PolyvSharedPreferences.getDownloadReform(context);
        if (!isReform) {
            executorService.execute(new PolyvDownloaderFileReformRunnable(context));
        }
    }
}
