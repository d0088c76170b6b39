/*
 * Records microphone audio to an AAC file in the public Music directory and streams a rough
 * loudness level to JavaScript while recording. startRecording checks permissions, configures a
 * MediaRecorder on first use, starts it and begins updateVolume. updateVolume emits a "volume"
 * event and re-posts itself on a Handler every 100 ms. stopRecording cancels that loop, stops and
 * releases the recorder, and returns the file or null. Because the recorder and the file are
 * shared fields, stopRecording returns null unless startRecording has run first.
 */
package com.braravik.record;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

public class RecordManager {
    /**
     * Maximum recording length in seconds; it is 30 unless the constructor overrides it.
     */
    private int MAX_SECOND = 30;
    private MediaRecorder mMediaRecorder;
    private WritableMap response;
    private File file;
    private ReactApplicationContext context;

    public RecordManager(int maxSecond, ReactApplicationContext context) {
        this.MAX_SECOND = maxSecond;
        this.context = context;
    }

    public void startRecording(final Callback callback) {
        // A fresh map is created on each start. permissionsCheck and the catch block write an
        // "error" entry into it, so an empty map signals success.
        response = Arguments.createMap();

        try {

            if (permissionsCheck()) {
                if (mMediaRecorder == null) {
                    mMediaRecorder = new MediaRecorder();
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setAudioChannels(1);

                    File path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC);

                    if (!path.exists()) path.mkdirs();

                    // The file name is the current time in milliseconds, with no extension.
                    file = new File(path, String.valueOf(System.currentTimeMillis()));

                    mMediaRecorder.setOutputFile(file.getAbsolutePath());
                    // MediaRecorder takes milliseconds, so 30 seconds becomes 30000.
                    mMediaRecorder.setMaxDuration(MAX_SECOND * 1000);
                }

                mMediaRecorder.prepare();
                mMediaRecorder.start();

                updateVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.putString("error", e.getMessage());
            return;
        } finally {
            // This runs on success, on permission failure and after the return in the catch, so
            // the callback is invoked exactly once per call.
            callback.invoke(response);
        }
    }

    /**
     * Permission Check
     *
     * @return boolean
     */
    private boolean permissionsCheck() {
        boolean isPermissionOkay = false;
        int isWriteExternalStoragePermissionEnable = PermissionChecker
                .checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
        int isRecordAudioPermissionEnable = PermissionChecker
                .checkSelfPermission(context, RECORD_AUDIO);

        // Storage is checked first, so when both permissions are missing only the write error is
        // reported.
        if (isWriteExternalStoragePermissionEnable != PermissionChecker.PERMISSION_GRANTED) {
            response.putString("error", "Write permissions not granted");
        } else if (isRecordAudioPermissionEnable != PermissionChecker.PERMISSION_GRANTED) {
            response.putString("error", "Record permissions not granted");
        } else {
            isPermissionOkay = true;
        }

        return isPermissionOkay;
    }

    @Nullable
    public File stopRecording(boolean isCancel) {
        if (mMediaRecorder != null) {
            // Stops the 100 ms volume loop before the recorder is released.
            mHandler.removeCallbacks(mUpdateVolumeTimer);

            if (isCancel) {
                // A cancelled recording is deleted, and null is returned.
                if (file != null) file.delete();
                file = null;
            }

            // stop() can throw, for example when it is called right after start; then the file
            // holds no valid recording, so it is deleted and null is returned. Release still runs,
            // so the recorder is always freed and cleared.
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                if (file != null) file.delete();
                file = null;
            } finally {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }

        return file;
    }

    /**
     * The Handler is bound to the looper of the thread that constructs this manager, so volume
     * updates run on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateVolumeTimer = new Runnable() {
        @Override
        public void run() {
            updateVolume();
        }
    };

    private void updateVolume() {
        if (mMediaRecorder != null) {
            // Example: a peak of 32767 gives amp 54. Then 20 × log10(54) ≈ 34.6 is cast to 34, and
            // dividing by 4 gives 8. An amp of 0 or 1 yields 0.
            int amp = mMediaRecorder.getMaxAmplitude() / 600;
            int db = (amp > 1) ? (int) (20 * Math.log10(amp)) : 0;
            db /= 4;
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("volume", db);
            // getMaxAmplitude reports the peak since its previous call, so each event covers
            // roughly the last 100 ms.
            mHandler.postDelayed(mUpdateVolumeTimer, 100);
        }
    }
}
