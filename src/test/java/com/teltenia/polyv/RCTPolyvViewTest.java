/*
 * Tests the RCTPolyv view. Its vid prop plays that video, and the manager's static polyvView
 * follows the view mounted last. Full screen moves the player layout rl_polyv into PolyvActivity
 * and back, and the host activity's lifecycle pauses, resumes and releases the player. The two
 * helpers replay the Android steps of starting an activity for a result and returning from it.
 */
package com.teltenia.polyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.teltenia.polyv.managers.RCTPolyvManager;
import com.teltenia.polyv.views.RCTPolyvView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RCTPolyvViewTest {

    private JavaScriptSide js;
    private RCTPolyvView view;
    private PolyvVideoView video;

    @Before
    public void startApp() {
        js = new JavaScriptSide();
        view = js.view("RCTPolyv", Collections.singletonMap("vid", "v-1"));
        video = (PolyvVideoView) view.findViewById(R.id.polyv_video);
    }

    /**
     * Taps the full-screen control and opens PolyvActivity over the app as Android does for the
     * request.
     */
    private ActivityController<PolyvActivity> fullScreen() {
        // The tap detaches the player layout from the view and asks for PolyvActivity for a result
        // with request code 1.
        view.rl_polyv.findViewById(R.id.iv_land).performClick();
        assertNull(view.rl_polyv.getParent());
        ShadowActivity.IntentForResult request = shadowOf(js.activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // The app is paused first, as when another activity comes on top; the new activity then
        // holds the player in its container.
        js.controller.pause();
        ActivityController<PolyvActivity> polyv = Robolectric.buildActivity(PolyvActivity.class, request.intent).setup();
        assertSame(polyv.get().findViewById(R.id.rl_container), view.rl_polyv.getParent());
        return polyv;
    }

    /**
     * Hands the finished PolyvActivity's result to the app and brings the app back, as Android
     * does.
     */
    private void returnResult(ActivityController<PolyvActivity> polyv) {
        ShadowActivity finished = shadowOf(polyv.get());
        assertTrue(polyv.get().isFinishing());
        assertEquals(Activity.RESULT_OK, finished.getResultCode());
        // The order follows Android: the finishing activity pauses, the app gets the result and
        // resumes, and only then is the finished activity stopped and destroyed; afterwards the
        // player is back in the view.
        polyv.pause();
        shadowOf(js.activity).receiveResult(polyv.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
        js.controller.resume();
        polyv.stop().destroy();
        assertSame(view, view.rl_polyv.getParent());
    }

    @Test
    public void vidPlaysThatVideoUntilTheComponentUnmounts() {
        assertEquals("v-1", video.getCurrentVid());
        assertTrue(video.isPlaying());

        // The next view mounts before the old one drops, so dropping the old one stops its video
        // but leaves the manager pointing at the newer view.
        RCTPolyvView next = js.view("RCTPolyv", Collections.singletonMap("vid", "v-2"));
        js.activity.dropView("RCTPolyv", view);
        assertNull(video.getCurrentVid());
        assertSame(next, RCTPolyvManager.polyvView);
        js.activity.dropView("RCTPolyv", next);
        assertNull(RCTPolyvManager.polyvView);
    }

    @Test
    public void fullScreenAndBackThroughBackOrTheControl() {
        ActivityController<PolyvActivity> polyv = fullScreen();
        // Turning the device recreates the activity, which takes the player again.
        polyv.recreate();
        assertSame(polyv.get().findViewById(R.id.rl_container), view.rl_polyv.getParent());
        // What Back does on an activity above another (Robolectric's onBackPressed skips finish()).
        polyv.get().finishAfterTransition();
        returnResult(polyv);

        polyv = fullScreen();
        // The full-screen control tapped inside PolyvActivity puts the player back in the view at
        // once, before the result is handed back.
        view.rl_polyv.findViewById(R.id.iv_land).performClick();
        assertSame(view, view.rl_polyv.getParent());
        returnResult(polyv);
        assertTrue(video.isPlaying());
    }

    @Test
    public void hostLifecyclePausesResumesAndReleasesThePlayer() {
        js.controller.pause();
        assertFalse(video.isPlaying());
        js.controller.resume();
        assertTrue(video.isPlaying());
        // Destroying the app releases the player: no video, no playback and no view held by the
        // manager.
        js.controller.pause().stop().destroy();
        assertNull(video.getCurrentVid());
        assertFalse(video.isPlaying());
        assertNull(RCTPolyvManager.polyvView);
    }
}
