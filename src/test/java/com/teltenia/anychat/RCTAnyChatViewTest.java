/*
 * Drives the RCTAnyChat view through the JavaScriptSide harness and checks the AnyChatCoreSDK
 * singleton it talks to. The data prop joins a room, and the status picks a video or an audio-only
 * call. Remote users fill the free tiles, a tap swaps the tiles, and detaching the view releases
 * the core. The call helper mounts a view with that prop, keeps its two surfaces, idles the main
 * looper and returns the core for the assertions.
 */
package com.teltenia.anychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.teltenia.anychat.managers.RCTAnyChatManager;
import com.teltenia.anychat.views.RCTAnyChatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RCTAnyChatViewTest {

    private JavaScriptSide js;
    private RCTAnyChatManager manager;
    private RCTAnyChatView view;
    private SurfaceView surface0;
    private SurfaceView surface1;

    @Before
    public void startApp() {
        // The view lays its tiles out again on each layout, so frames run one by one.
        ShadowChoreographer.setPaused(true);
        js = new JavaScriptSide();
        manager = js.viewManager("RCTAnyChat");
    }

    @After
    public void closeApp() {
        // Closing the app detaches the view, which ends its call.
        js.controller.pause().stop().destroy();
    }

    /**
     * Advances the paused main looper by 50 ms, running the frames and posted tasks due in that
     * span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The user id is fixed as alice, and the room id is sent as a string, so a non-numeric room
     * reaches the view's own parse, as the last test uses.
     */
    private static String data(String status, String room) {
        return "{\"status\":\"" + status + "\",\"data\":{\"userId\":\"alice\",\"finalRoomIdInt\":\"" + room + "\"}}";
    }

    private AnyChatCoreSDK call(String status, String room) {
        view = js.view("RCTAnyChat", Collections.singletonMap("data", data(status, room)));
        surface0 = (SurfaceView) view.findViewById(R.id.surface0);
        surface1 = (SurfaceView) view.findViewById(R.id.surface1);
        idle();
        return AnyChatCoreSDK.getInstance(view.getContext());
    }

    /**
     * The camera counts as on when the SDK's camera helper is registered as a callback on the
     * surface's holder.
     */
    private boolean cameraOn(SurfaceView surface) {
        return shadowOf(surface).getFakeSurfaceHolder().getCallbacks().contains(AnyChatCoreSDK.mCameraHelper);
    }

    /**
     * Looks up the user id the video helper shows on that surface's holder; null when the tile
     * shows nobody.
     */
    private Integer shownOn(AnyChatCoreSDK core, SurfaceView surface) {
        return core.mVideoHelper.users.get(surface.getHolder());
    }

    @Test
    public void videoCallShowsLocalAndOneRemoteUserAndEndsWithTheWindow() {
        // User 500 is already in room 7 before the call, so joining must pick them up for the
        // remote tile.
        AnyChatCoreSDK.userEnterRoom(7, 500);
        AnyChatCoreSDK core = call("2", "7");
        assertEquals("alice", core.loginName);
        assertEquals(7, core.roomId);
        assertTrue(cameraOn(surface0));
        assertEquals(1, (int) core.cameraControl.get(-1));
        assertEquals(500, (int) shownOn(core, surface1));

        // While 500 holds the only remote tile, a second user is not shown; once both leave, the
        // next arrival gets the tile.
        AnyChatCoreSDK.userEnterRoom(7, 501);
        idle();
        assertFalse(core.mVideoHelper.users.containsValue(501));
        AnyChatCoreSDK.userLeaveRoom(7, 500);
        AnyChatCoreSDK.userLeaveRoom(7, 501);
        AnyChatCoreSDK.userEnterRoom(7, 502);
        idle();
        assertEquals(502, (int) shownOn(core, surface1));

        ((ViewGroup) view.findViewById(R.id.layout_small)).performClick();
        // The tap swaps the tiles: the local surface ends up in the big layout and the remote one
        // in the small layout.
        assertEquals(surface0, ((ViewGroup) view.findViewById(R.id.layout_big)).getChildAt(0));
        assertEquals(surface1, ((ViewGroup) view.findViewById(R.id.layout_small)).getChildAt(0));

        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it, which ends the call: the core leaves the
        // room and forgets the login.
        assertEquals(-1, core.roomId);
        assertNull(core.loginName);
        // The released core gets no more calls, from a pending refresh or from a prop.
        core.speakControl.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.setMuteLocal(view, true);
        assertTrue(core.speakControl.isEmpty());
    }

    @Test
    public void aViewShownBeforeItsDataWaitsForIt() {
        // Mounted with only muteLocal, the view joins nothing, yet a data prop set a second later
        // still starts the call in room 11.
        view = js.view("RCTAnyChat", Collections.singletonMap("muteLocal", false));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.setData(view, data("2", "11"));
        idle();
        assertEquals(11, AnyChatCoreSDK.getInstance(view.getContext()).roomId);
    }

    @Test
    public void audioOnlyCallKeepsTheCameraOff() {
        // Status 1 turns the speaker on but leaves the camera off and unattached to the local
        // surface.
        AnyChatCoreSDK core = call("1", "8");
        assertEquals(8, core.roomId);
        assertFalse(cameraOn(surface0));
        assertEquals(0, (int) core.cameraControl.get(-1));
        assertEquals(1, (int) core.speakControl.get(-1));
    }

    @Test
    public void muteLocalTurnsTheLocalStreamsOffAndFreesBothTiles() {
        AnyChatCoreSDK core = call("2", "9");
        // Muting the local user turns both its streams off and frees the local tile, so the first
        // two remote users take both surfaces and a third gets none.
        manager.setMuteLocal(view, true);
        assertEquals(0, (int) core.speakControl.get(-1));
        assertEquals(0, (int) core.cameraControl.get(-1));
        AnyChatCoreSDK.userEnterRoom(9, 601);
        AnyChatCoreSDK.userEnterRoom(9, 602);
        AnyChatCoreSDK.userEnterRoom(9, 603);
        idle();
        assertEquals(601, (int) shownOn(core, surface0));
        assertEquals(602, (int) shownOn(core, surface1));
        assertFalse(core.mVideoHelper.users.containsValue(603));
    }

    @Test
    public void aRoomIdThatIsNoNumberEndsTheCallWithoutConnecting() {
        // The bad room id throws out of setData after the call in room 10 has already ended, and
        // the core is left with no host.
        AnyChatCoreSDK core = call("2", "10");
        try {
            manager.setData(view, data("2", "ten"));
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(-1, core.roomId);
        assertNull(AnyChatCoreSDK.getInstance(view.getContext()).host);
    }
}
