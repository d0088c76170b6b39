/*
 * Stand-in for the Agora call SDK and its call server (no registry serves them; nothing here
 * reaches a network). The one engine keeps what the app asks of it as its state; the static
 * remoteUser... methods play the call server's part, so that a run or a test makes remote users
 * join, leave or mute their video in the channel the engine joined.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {
    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;

    // What the engine holds now.
    public String channelName;
    public String channelKey;
    public boolean videoEnabled;
    public boolean speakerphone;
    public int videoProfile;
    public boolean localAudioMuted;
    public boolean localVideoMuted;
    public boolean previewing;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * The one engine; a later call gives the same one until destroy.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (engine == null) {
            engine = new RtcEngine(handler);
        }
        return engine;
    }

    public static synchronized void destroy() {
        engine = null;
    }

    /**
     * The engine now, or null.
     */
    public static synchronized RtcEngine current() {
        return engine;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * optionalUid is ignored; the SDK joins with that uid.
     */
    public void joinChannel(String key, String channelName, String optionalInfo, int optionalUid) {
        this.channelKey = key;
        this.channelName = channelName;
    }

    public void leaveChannel() {
        channelName = null;
        channelKey = null;
        remoteCanvases.clear();
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        speakerphone = defaultToSpeaker;
    }

    /**
     * swapWidthAndHeight is ignored; the SDK swaps the profile's width and height.
     */
    public void setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
    }

    public void muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
    }

    public void muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
    }

    public void startPreview() {
        previewing = true;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
    }

    /**
     * A remote user joins the channel; in a video call the first frame of their video follows.
     */
    public static void remoteUserJoined(int uid) {
        RtcEngine engine = joined();
        if (engine != null) {
            engine.handler.onUserJoined(uid, 0);
            if (engine.videoEnabled) {
                // Fixed values; the SDK reports the decoded stream's real size.
                engine.handler.onFirstRemoteVideoDecoded(uid, 640, 480, 0);
            }
        }
    }

    public static void remoteUserOffline(int uid) {
        RtcEngine engine = joined();
        if (engine != null) {
            engine.handler.onUserOffline(uid, 0);
        }
    }

    public static void remoteUserMuteVideo(int uid, boolean muted) {
        RtcEngine engine = joined();
        if (engine != null) {
            engine.handler.onUserMuteVideo(uid, muted);
        }
    }

    private static RtcEngine joined() {
        RtcEngine engine = current();
        return engine != null && engine.channelName != null ? engine : null;
    }
}
