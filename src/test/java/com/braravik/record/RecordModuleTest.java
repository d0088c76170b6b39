/*
 * Tests RecordModule's start and stop through a freshly started app. start and stop call it with
 * an Answer and return the map from its one callback, and grant gives both permissions recording
 * needs. Volume events are read through JavaScriptSide, which forgets them as they are read, so
 * each check sees only the events since the last one. Time passes only when the main looper is
 * idled, which lets the tests count volume events over a fixed span.
 */
package com.braravik.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.braravik.LearningCenter.apad.JavaScriptSide.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordModuleTest {

    private JavaScriptSide js;
    private RecordModule record;

    @Before
    public void startApp() {
        js = new JavaScriptSide();
        record = js.module("RecordModule");
    }

    private Map<?, ?> start() {
        Answer answer = new Answer();
        // Like stop, fails in args() unless the module answers exactly once.
        record.startRecording(30, answer);
        return (Map<?, ?>) answer.args()[0];
    }

    private Map<?, ?> stop(boolean isCancel) {
        Answer answer = new Answer();
        record.stopRecording(isCancel, answer);
        return (Map<?, ?>) answer.args()[0];
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void missingPermissionsAreReportedWriteFirst() {
        Application application = RuntimeEnvironment.getApplication();
        // With both denied, the write permission is the one reported.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertEquals(Collections.singletonMap("error", "Write permissions not granted"), start());

        // With write granted alone, the audio permission is reported instead.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Collections.singletonMap("error", "Record permissions not granted"), start());
        // A refused start sends no volume events.
        assertTrue(js.events("volume").isEmpty());
    }

    @Test
    public void recordingSendsVolumeAndGivesItsFileUnlessCancelled() {
        grant();
        // A successful start answers with an empty map and sends a volume of 0 at once.
        assertTrue(start().isEmpty());
        assertEquals(Arrays.<Object>asList(0), js.events("volume"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Three events in 300 ms of looper time: one every 100 ms.
        assertEquals(3, js.events("volume").size());

        File file = new File((String) stop(false).get("filePath"));
        // A kept recording is saved in the public Music directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), file.getParentFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once stopped, no more volume events arrive.
        assertTrue(js.events("volume").isEmpty());

        assertTrue(start().isEmpty());
        // A cancelled stop answers without a filePath.
        assertFalse(stop(true).containsKey("filePath"));
    }

    @Test
    public void aSecondStartStopsTheFirstRecording() {
        grant();
        start();
        // A second start without a stop; after the one stop below no events keep coming, so the
        // first recording's volume updates ended too.
        start();
        stop(false);
        // Clears the events sent before the stop.
        js.events("volume");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(js.events("volume").isEmpty());
    }

    /**
     * A recorder whose stop fails, as it does right after start when no audio has come yet.
     */
    @Implements(MediaRecorder.class)
    public static class EarlyStopRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Makes every stop throw, so the test sees how the module handles a failed stop.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = EarlyStopRecorder.class)
    public void aStopThatFailsGivesNoFile() {
        grant();
        start();
        // The failed stop still answers, just without a filePath.
        assertFalse(stop(false).containsKey("filePath"));
    }
}
