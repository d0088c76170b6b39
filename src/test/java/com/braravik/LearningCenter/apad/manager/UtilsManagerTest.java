/*
 * Tests UtilsManager's upload and APK download through the app's bridge, started fresh by
 * JavaScriptSide before each test. upload calls uploadImageS with an Answer and reads the "key" of
 * the map it answers with; stored reads what the upload library saved under that key in its
 * storage directory. The download tests read the request back from DownloadManager by the id the
 * manager keeps on MainActivity, and check the toast it shows.
 */
package com.braravik.LearningCenter.apad.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.braravik.LearningCenter.apad.JavaScriptSide.Answer;
import com.qiniu.android.storage.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsManagerTest {

    private JavaScriptSide js;
    private UtilsManager utils;

    @Before
    public void startApp() {
        js = new JavaScriptSide();
        utils = js.module("UtilsManager");
    }

    /**
     * args() fails unless the callback came exactly once, so even a refused upload must answer
     * once; a null key then means nothing was uploaded.
     */
    private String upload(String path, String token, String type) {
        Answer answer = new Answer();
        utils.uploadImageS(path, token, type, answer);
        return (String) ((Map<?, ?>) answer.args()[0]).get("key");
    }

    private static byte[] stored(String key) throws Exception {
        return Files.readAllBytes(new File(UploadManager.storageDir(), key).toPath());
    }

    @Test
    public void uploadsAShrunkImageAnyOtherFileAsItIsAndNothingWithoutAToken() throws Exception {
        File image = new File(js.activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1000x1700 image: halved once it is 500x850, still at least 480x800, while halving
            // again would give 250x425, so 500x850 is the expected size.
            Bitmap.createBitmap(1000, 1700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] shrunk = stored(upload(image.getPath(), "token", "image"));
        // The uploaded bytes are decoded back to read the size that was actually stored.
        Bitmap uploaded = BitmapFactory.decodeByteArray(shrunk, 0, shrunk.length);
        assertEquals(500, uploaded.getWidth());
        assertEquals(850, uploaded.getHeight());

        File note = new File(js.activity.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "a lesson note".getBytes(StandardCharsets.UTF_8));
        String key = upload(note.getPath(), "token", "file");
        // A non-image file must be stored byte for byte.
        assertArrayEquals(Files.readAllBytes(note.toPath()), stored(key));
        // The storage server names it by its content: URL-safe Base64 of 0x16 and its SHA-1.
        assertEquals("FiS_MQjqloIcHDudBNbOS8OGPcQQ", key);

        // An empty token and a null token both give no key, whatever the type.
        assertNull(upload(note.getPath(), "", "file"));
        assertNull(upload(note.getPath(), null, "image"));
    }

    @Test
    public void downloadApkEnqueuesOnWifiWithItsToastOrShowsTheFailure() {
        utils.downloadApk("https://downloads.example.test/app.apk");
        DownloadManager downloads = (DownloadManager) js.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looked up by the id downloadApk left on the activity.
        DownloadManager.Request request = shadowOf(downloads).getRequest(js.activity.downloadId);
        assertEquals("https://downloads.example.test/app.apk", shadowOf(request).getUri().toString());
        // The download may use WiFi only.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());

        // DownloadManager.Request accepts only http and https URIs, so this one fails before
        // enqueueing and the count stays 1.
        utils.downloadApk("ftp://downloads.example.test/app.apk");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // After the activity is destroyed a download call neither crashes nor enqueues anything.
        js.controller.pause().stop().destroy();
        utils.downloadApk("https://downloads.example.test/app.apk");
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /**
     * A download service that fails with an exception that carries no message.
     */
    @Implements(DownloadManager.class)
    public static class FailingDownloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Thrown without a message, so the failure toast must not depend on one.
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = FailingDownloads.class)
    public void aFailureWithoutMessageShowsTheFailure() {
        utils.downloadApk("https://downloads.example.test/app.apk");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
