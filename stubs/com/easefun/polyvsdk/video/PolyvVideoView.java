/*
 * Stand-in for the Polyv video view (the player and its video service can't be had here): it
 * keeps which video it plays and whether it is playing, and shows nothing.
 */
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PolyvVideoView extends SurfaceView {
    private PolyvPlayType playType = PolyvPlayType.IDLE;
    private String vid;
    private boolean playing;

    public PolyvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the online video with that id.
     */
    public void setVid(String vid) {
        this.vid = vid;
        playType = PolyvPlayType.ONLINE_PLAY;
        playing = true;
    }

    /**
     * Plays the video again; with none set there is nothing to play.
     */
    public void start() {
        playing = playType != PolyvPlayType.IDLE;
    }

    public void pause() {
        playing = false;
    }

    /**
     * Releases the player; a video must be set again to play.
     */
    public void destroy() {
        playType = PolyvPlayType.IDLE;
        vid = null;
        playing = false;
    }

    public String getCurrentVid() {
        return vid;
    }

    public boolean isPlaying() {
        return playing;
    }
}
