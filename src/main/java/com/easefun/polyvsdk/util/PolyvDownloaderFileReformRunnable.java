/*
 * Rewrites each .m3u8 playlist in the download directory once: the first key URL found becomes a
 * bare file name and segment paths gain a folder named after the playlist's vid. A preference flag
 * is then set so later runs return early. All of this happens under the lock shared with
 * PolyvDownloaderFileReform.
 */
package com.easefun.polyvsdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.PolyvSDKUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolyvDownloaderFileReformRunnable implements Runnable {
    private static final String TAG = PolyvDownloaderFileReformRunnable.class.getSimpleName();
    private final Context context;

    public PolyvDownloaderFileReformRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (PolyvDownloaderFileReform.lock) {
            if (context == null)
                return;
            File downloadDir = PolyvSDKClient.getInstance().getDownloadDir();
            if (downloadDir == null)
                return;
            // Checked again under the lock because a second queued run can start after the first
            // one has already set the flag.
            boolean isReform = PolyvSharedPreferences.getDownloadReform(context);
            if (isReform)
                return;

            // Since "." does not match line breaks, each match stays within one line and ends at
            // that line's last ".key" or ".ts".
            Pattern keyPattern = Pattern.compile("https?://.*\\.key");
            Pattern tsPattern = Pattern.compile(".*\\.ts");
            String[] childrens = downloadDir.list();
            // File.list returns null when the path is not a readable directory; returning here
            // leaves the flag unset, so a later reform call tries again.
            if (null == childrens)
                return;

            for (String children : childrens) {
                if (!children.contains(".m3u8"))
                    continue;

                File childrenFile = new File(downloadDir, children);
                String m3u8Data = PolyvSDKUtil.getFile2String(childrenFile);
                if (TextUtils.isEmpty(m3u8Data))
                    continue;

                Matcher keyMatcher = keyPattern.matcher(m3u8Data);
                if (keyMatcher.find()) {
                    String keyUrl = keyMatcher.group();
                    String key = keyUrl.substring(keyUrl.lastIndexOf("/") + 1);
                    m3u8Data = m3u8Data.replace(keyUrl, key);
                }

                Matcher tsMatcher = tsPattern.matcher(m3u8Data);
                // Only the first segment line decides which rewrite applies.
                if (tsMatcher.find()) {
                    // The vid is the file name before ".m3u8", e.g. "abc.m3u8" gives "abc".
                    String pvid = children.substring(0, children.lastIndexOf(".m3u8"));
                    String tsPath = tsMatcher.group();
                    if (tsPath.indexOf(File.separator) == 0) {
                        // Tests the single character at index 11 of the first segment path.
                        String crux = tsPath.substring(11, 12);
                        if (File.separator.equals(crux)) {
                            String path = tsPath.substring(0, tsPath.lastIndexOf(File.separator));
                            m3u8Data = m3u8Data.replace(path, pvid + path);
                        } else {
                            m3u8Data = m3u8Data.replace(File.separator + pvid, pvid + File.separator + pvid);
                        }
                    } else if (!tsPath.contains(File.separator) && tsPath.indexOf(pvid) == 0) {
                        // For example, "abc_0.ts" becomes "abc/abc_0.ts" when the separator is
                        // "/".
                        m3u8Data = m3u8Data.replace(tsPath, pvid + File.separator + tsPath);

                        // The matcher keeps scanning the text as it was when it was built, while
                        // each replacement goes into m3u8Data.
                        while (tsMatcher.find()) {
                            tsPath = tsMatcher.group();
                            if (!tsPath.contains(File.separator) && tsPath.indexOf(pvid) == 0) {
                                m3u8Data = m3u8Data.replace(tsPath, pvid + File.separator + tsPath);
                            }
                        }
                    }
                }

                Log.d(TAG, "改革" + children + "路径成功");
                // Written back even when neither pattern matched, leaving the content unchanged.
                PolyvSDKUtil.writeFile(childrenFile, m3u8Data);
            }
            // Reached only after every playlist has been processed.
            PolyvSharedPreferences.setDownloadReform(context);
        }
    }
}
