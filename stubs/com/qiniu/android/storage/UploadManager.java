/*
 * Stand-in for the Qiniu upload SDK and its storage server (the served SDK reaches fixed public
 * addresses, which no run here may do). It stores each upload in a local folder, the system
 * property qiniu.storage.dir or else qiniu-storage in the temporary folder, under the key given,
 * or else under the content's hash as the server names an object uploaded without a key. An empty
 * or missing token is refused as the server refuses it.
 */
package com.qiniu.android.storage;

import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UploadManager {
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    public static File storageDir() {
        return new File(System.getProperty("qiniu.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "qiniu-storage").getPath()));
    }

    /**
     * Options are not taken; pass null.
     */
    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler,
                    Object options) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            completionHandler.complete(key, new ResponseInfo(-3, e.toString()), null);
            return;
        }
        put(data, key, token, completionHandler, options);
    }

    public void put(byte[] data, String key, String token, UpCompletionHandler completionHandler,
                    Object options) {
        if (token == null || token.isEmpty()) {
            completionHandler.complete(key, new ResponseInfo(401, "no token"), null);
            return;
        }
        try {
            String savedKey = key != null ? key : hash(data);
            File dir = storageDir();
            dir.mkdirs();
            // Keys with a slash fail here with -1, since no subfolder is made; the storage server
            // accepts such keys.
            Files.write(new File(dir, savedKey).toPath(), data);
            JSONObject response = new JSONObject();
            response.put("key", savedKey);
            // Runs before put returns, on the caller's thread; the SDK reports later, on the main
            // thread.
            completionHandler.complete(savedKey, new ResponseInfo(200, null), response);
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            completionHandler.complete(key, new ResponseInfo(-1, e.toString()), null);
        }
    }

    /**
     * The storage server's content hash: URL-safe Base64 of 0x16 and the SHA-1 of data up to 4 MiB,
     * or of 0x96 and the SHA-1 of the SHA-1s of its 4 MiB blocks.
     */
    private static String hash(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte prefix = 0x16;
        byte[] digest;
        if (data.length <= BLOCK_SIZE) {
            digest = sha1.digest(data);
        } else {
            prefix = (byte) 0x96;
            MessageDigest blocks = MessageDigest.getInstance("SHA-1");
            for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                sha1.update(data, off, Math.min(BLOCK_SIZE, data.length - off));
                blocks.update(sha1.digest());
            }
            digest = blocks.digest();
        }
        byte[] etag = new byte[digest.length + 1];
        etag[0] = prefix;
        System.arraycopy(digest, 0, etag, 1, digest.length);
        return Base64.encodeToString(etag, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
