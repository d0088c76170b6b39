package com.teltenia.polyv.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.easefun.polyvsdk.video.PolyvVideoView;
import com.teltenia.polyv.PolyvActivity;
import com.teltenia.polyv.R;

/**
 * The player; rl_polyv moves into PolyvActivity for full screen and back into this view.
 */
@SuppressLint("ViewConstructor")
public class RCTPolyvView extends RelativeLayout implements View.OnClickListener {

    /**
     * Public so PolyvActivity can take it for full screen. The layout must hold rl_polyv,
     * polyv_video and iv_land.
     */
    public RelativeLayout rl_polyv;
    private PolyvVideoView videoView;
    private Activity activity;
    private boolean isLand;

    public RCTPolyvView(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.polyv_view, this);
        rl_polyv = (RelativeLayout) findViewById(R.id.rl_polyv);
        videoView = (PolyvVideoView) findViewById(R.id.polyv_video);
        // The iv_land button toggles full screen through onClick.
        findViewById(R.id.iv_land).setOnClickListener(this);
    }

    public void setVid(String vid) {
        videoView.setVid(vid);
    }

    /**
     * True takes the player out of this view and opens it full screen in PolyvActivity; false
     * finishes that activity and puts the player back.
     */
    public void setIsLand(boolean isLand) {
        this.isLand = isLand;
        // Null once the player was removed and not yet placed anywhere.
        ViewGroup parent = (ViewGroup) rl_polyv.getParent();
        if (isLand) {
            // The player must leave this view before it can get a new parent.
            parent.removeView(rl_polyv);
            PolyvActivity.intentTo(activity);
        } else {
            PolyvActivity.doFinish();
            // The activity's result calls this again once the player is back.
            if (parent != this) {
                if (parent != null) {
                    parent.removeView(rl_polyv);
                }
                addView(rl_polyv);
            }
        }
    }

    @Override
    public void onClick(View v) {
        setIsLand(!isLand);
    }

    /**
     * These pass the host's lifecycle on to the video view.
     */
    public void onResume() {
        videoView.start();
    }

    public void onPause() {
        videoView.pause();
    }

    public void onDestroy() {
        videoView.destroy();
    }
}
