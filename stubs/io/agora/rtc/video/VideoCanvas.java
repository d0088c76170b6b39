/*
 * Stand-in for the Agora call SDK (no registry serves it): a view that shows one user's video.
 */
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {
    public final SurfaceView view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
