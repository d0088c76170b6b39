/*
 * Exposes two React Native calls to JavaScript. uploadImageS sends a file to Qiniu storage with a
 * caller-supplied upload token and reports the stored key through a callback. downloadApk queues
 * an APK download with the Android DownloadManager and shows a toast about the outcome. The two
 * calls share no state, and each builds its own uploader or download request on every call.
 */
package com.braravik.LearningCenter.apad.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.braravik.LearningCenter.apad.MainActivity;
import com.braravik.LearningCenter.apad.R;
import com.braravik.LearningCenter.apad.utils.BitmapUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

class UtilsManager extends ReactContextBaseJavaModule {

    UtilsManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // React Native registers the module under this string, so JavaScript reaches it by this
        // exact name.
        return "UtilsManager";
    }

    @ReactMethod
    public void uploadImageS(
            final String path,
            final String token,
            final String type,
            final Callback callback) {

        // Both upload branches share this handler, so the callback always receives the same map
        // shape, a "key" entry holding a String or null.
        UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                String saveKey = null;
                try {
                    // If the response is null or has no "key" entry, the call throws, the
                    // exception is swallowed, and saveKey stays null.
                    saveKey = response.getString("key");
                } catch (Exception e) {
                    // no key in the response: report null
                }
                WritableNativeMap writableNativeMap = new WritableNativeMap();
                writableNativeMap.putString("key", saveKey);
                callback.invoke(writableNativeMap);
            }
        };

        // Only the exact string "image" takes the compressed-bitmap path; any other type,
        // including null, uploads the file at path unchanged.
        if ("image".equals(type)) {
            Bitmap bitmap = BitmapUtils.getSmallBitmap(path);
            byte[] bytes = BitmapUtils.Bitmap2Bytes(bitmap);

            UploadManager uploadManager = new UploadManager();
            // A null key leaves the naming of the stored object to the storage service and the
            // token; the trailing null means default upload options.
            uploadManager.put(bytes, null, token, upCompletionHandler, null);
        } else {
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(path, null, token, upCompletionHandler, null);
        }
    }

    @ReactMethod
    public void downloadApk(String downLoadUrl) {
        Activity currentActivity = getCurrentActivity();
        // With no current activity, or one that is not MainActivity, the call does nothing and
        // shows no toast.
        if (currentActivity != null && currentActivity instanceof MainActivity) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downLoadUrl));
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Wi-Fi only: on mobile data the request stays queued instead of failing.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                // Every download is saved under the same fixed file name in the public Downloads
                // directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "示例应用.apk");
                // The id returned by enqueue is stored in the activity's downloadId field, so the
                // activity holds the id of this download.
                DownloadManager downloadManager =
                        (DownloadManager) currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

                ((MainActivity) currentActivity).downloadId = downloadManager.enqueue(request);
                Toast.makeText(currentActivity, currentActivity.getString(R.string.start_download), Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                // The content-URL message is matched to choose the download_tips text instead of
                // the generic failure text; an exception with no message gets the failure text.
                if (e.getMessage() != null && e.getMessage().contains("Unknown URL content://downloads/my_downloads")) {
                    Toast.makeText(currentActivity, currentActivity.getString(R.string.download_tips),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(currentActivity, currentActivity.getString(R.string.download_fail),
                            Toast.LENGTH_SHORT).show();
                }
                e.printStackTrace();
            }
        }
    }
}
