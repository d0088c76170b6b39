/*
 * Tests the RCTAgora view against the RtcEngine its call uses, reading the engine's state through
 * its fields and driving remote users through its static methods. Each call helper creates a view
 * from props, idles the looper 50 ms so the view can set up, and returns the engine that is
 * current. The data prop is JSON whose status "2" makes a video call and "1" an audio-only one,
 * with a room id and uuid that become the channel name and key. After each test the activity is
 * torn down, which detaches the view and ends its call.
 */
package com.teltenia.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.teltenia.agora.managers.RCTAgoraManager;
import com.teltenia.agora.views.RCTAgoraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.agora.rtc.RtcEngine;

@RunWith(RobolectricTestRunner.class)
public class RCTAgoraViewTest {

    private JavaScriptSide js;
    private RCTAgoraManager manager;
    private RCTAgoraView view;

    @Before
    public void startApp() {
        // The view lays its tiles out again on each layout, so frames run one by one.
        ShadowChoreographer.setPaused(true);
        js = new JavaScriptSide();
        // Kept so props can be set on an existing view, as JavaScript does on a re-render.
        manager = js.viewManager("RCTAgora");
    }

    @After
    public void closeApp() {
        // Closing the app detaches the view, which ends its call.
        js.controller.pause().stop().destroy();
    }

    private static String data(String status) {
        return "{\"status\":\"" + status + "\",\"data\":{\"uuid\":\"u-1\",\"finalRoomId\":\"room-7\"}}";
    }

    private RtcEngine call(String status) {
        return call(Collections.<String, Object>singletonMap("data", data(status)));
    }

    private RtcEngine call(Map<String, Object> props) {
        // Replaces the field, so tile and later prop calls work on the newest view.
        view = js.view("RCTAgora", props);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return RtcEngine.current();
    }

    private SurfaceView tile(int layout) {
        // Each tile layout holds its SurfaceView as its first child.
        return (SurfaceView) ((ViewGroup) view.findViewById(layout)).getChildAt(0);
    }

    private SurfaceView remoteSurface(RtcEngine engine, int uid) {
        // Null when the engine has no canvas for that user.
        return engine.remoteCanvases.containsKey(uid) ? engine.remoteCanvases.get(uid).view : null;
    }

    @Test
    public void videoCallShowsLocalAndOneRemoteUserAndEndsWithTheWindow() {
        RtcEngine engine = call("2");
        assertEquals("room-7", engine.channelName);
        assertEquals("u-1", engine.channelKey);
        assertTrue(engine.videoEnabled);
        SurfaceView small = tile(R.id.layout_small);
        SurfaceView big = tile(R.id.layout_big);
        // The local preview runs in the small tile.
        assertSame(small, engine.localCanvas.view);
        assertTrue(engine.previewing);

        RtcEngine.remoteUserJoined(42);
        // The first remote user takes the big tile; 43 gets none while 42 holds it.
        assertSame(big, remoteSurface(engine, 42));
        RtcEngine.remoteUserJoined(43);
        assertNull(remoteSurface(engine, 43));
        RtcEngine.remoteUserOffline(42);
        // After 42 leaves, 43 is shown in the freed big tile once its video is reported unmuted.
        RtcEngine.remoteUserMuteVideo(43, false);
        assertSame(big, remoteSurface(engine, 43));

        // Clicking the small tile swaps the two surfaces between the layouts.
        view.findViewById(R.id.layout_small).performClick();
        assertSame(small, tile(R.id.layout_big));
        assertSame(big, tile(R.id.layout_small));

        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching the view ends the call: no engine is current and the channel is cleared.
        assertNull(RtcEngine.current());
        assertNull(engine.channelName);
        // A prop after the call ended leaves the destroyed engine alone.
        manager.setMuteLocal(view, true);
        // The engine is left unmuted after the call ended.
        assertFalse(engine.localAudioMuted);
    }

    @Test
    public void aViewShownBeforeItsDataWaitsForIt() {
        // A view made without data; a second later, data still starts the call.
        call(Collections.<String, Object>singletonMap("muteLocal", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.setData(view, data("2"));
        assertEquals("room-7", RtcEngine.current().channelName);
    }

    @Test
    public void audioOnlyCallHidesTheVideo() {
        RtcEngine engine = call("1");
        assertEquals("room-7", engine.channelName);
        // Status "1" leaves video off and hides both tiles.
        assertFalse(engine.videoEnabled);
        assertEquals(View.GONE, tile(R.id.layout_small).getVisibility());
        assertEquals(View.GONE, tile(R.id.layout_big).getVisibility());
    }

    @Test
    public void muteLocalMutesTheStreamsAndFreesTheLocalTileOnlyBeforeTheCall() {
        // Keeps muteLocal ahead of data, so the mute is set before the call starts.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("muteLocal", true);
        props.put("data", data("2"));
        RtcEngine engine = call(props);
        assertTrue(engine.localAudioMuted && engine.localVideoMuted);
        // With local muted from the start there is no local preview.
        assertNull(engine.localCanvas);
        RtcEngine.remoteUserJoined(42);
        RtcEngine.remoteUserJoined(43);
        RtcEngine.remoteUserJoined(44);
        // The free small tile goes to the first remote user, the big one to the second, the third
        // gets none.
        assertSame(tile(R.id.layout_small), remoteSurface(engine, 42));
        assertSame(tile(R.id.layout_big), remoteSurface(engine, 43));
        assertNull(remoteSurface(engine, 44));

        RtcEngine.remoteUserOffline(43);
        manager.setMuteLocal(view, false);
        // Unmuting in the call unmutes both local streams.
        assertFalse(engine.localAudioMuted || engine.localVideoMuted);
        // In the call the local preview takes the small tile back and its remote user moves.
        assertSame(tile(R.id.layout_small), engine.localCanvas.view);
        assertSame(tile(R.id.layout_big), remoteSurface(engine, 42));
        // Data again makes a new engine current, so it is read anew.
        manager.setData(view, data("2"));
        engine = RtcEngine.current();
        manager.setMuteLocal(view, true);
        // Muting during the call mutes both streams again.
        assertTrue(engine.localAudioMuted && engine.localVideoMuted);
        RtcEngine.remoteUserJoined(42);
        RtcEngine.remoteUserJoined(43);
        assertSame(tile(R.id.layout_big), remoteSurface(engine, 42));
        // Muting during the call keeps the small tile, so 42 takes the big tile and 43 gets none.
        assertNull(remoteSurface(engine, 43));
    }
}
