/*
 * A FrameLayout that implements the auxiliary video-view interface by passing every call straight
 * to another IPolyvAuxiliaryIjkVideoView and returning the delegate's results unchanged. The
 * delegate is supplied through initIPolyvAdvertIjkVideoView, which has to run before any playback,
 * listener or query method. Until then the field is null, and each forwarded call throws
 * NullPointerException. Because it is a view, it can be placed in a layout before its delegate is
 * supplied.
 */
package com.easefun.polyvsdk.video.auxiliary;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 用于辅助播放器转发
 */
class PolyvAuxiliaryForwardingIjkVideoView extends FrameLayout implements IPolyvAuxiliaryIjkVideoView {

    /**
     * This field is the only state the view holds; it keeps no playback state of its own.
     */
    private IPolyvAuxiliaryIjkVideoView iAuxiliaryIjkVideoView = null;

    public PolyvAuxiliaryForwardingIjkVideoView(Context context) {
        super(context);
    }

    public PolyvAuxiliaryForwardingIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolyvAuxiliaryForwardingIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PolyvAuxiliaryForwardingIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces the delegate, so a later call redirects all subsequent forwarding to the new
     * target.
     */
    protected void initIPolyvAdvertIjkVideoView(IPolyvAuxiliaryIjkVideoView iAuxiliaryIjkVideoView) {
        this.iAuxiliaryIjkVideoView = iAuxiliaryIjkVideoView;
    }

    @Override
    public void start() {
        iAuxiliaryIjkVideoView.start();
    }

    @Override
    public void pause() {
        iAuxiliaryIjkVideoView.pause();
    }

    @Override
    public int getDuration() {
        return iAuxiliaryIjkVideoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return iAuxiliaryIjkVideoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        iAuxiliaryIjkVideoView.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return iAuxiliaryIjkVideoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return iAuxiliaryIjkVideoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return iAuxiliaryIjkVideoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return iAuxiliaryIjkVideoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return iAuxiliaryIjkVideoView.canSeekForward();
    }

    /**
     * TargetApi only suppresses lint for this method; the delegate determines the session id.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public int getAudioSessionId() {
        return iAuxiliaryIjkVideoView.getAudioSessionId();
    }

    @Override
    public void setRender(int render) {
        iAuxiliaryIjkVideoView.setRender(render);
    }

    @Override
    public void setVideoPath(String path) {
        iAuxiliaryIjkVideoView.setVideoPath(path);
    }

    @Override
    public void setVideoURI(Uri uri) {
        iAuxiliaryIjkVideoView.setVideoURI(uri);
    }

    @Override
    public void stopPlayback() {
        iAuxiliaryIjkVideoView.stopPlayback();
    }

    /**
     * The listener is handed to the delegate as is, so callbacks come from the delegate's player,
     * not from this view.
     */
    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        iAuxiliaryIjkVideoView.setOnPreparedListener(l);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        iAuxiliaryIjkVideoView.setOnCompletionListener(l);
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        iAuxiliaryIjkVideoView.setOnErrorListener(l);
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        iAuxiliaryIjkVideoView.setOnInfoListener(l);
    }

    /**
     * cleartargetstate is passed through untouched, and the delegate decides what it means.
     */
    @Override
    public void release(boolean cleartargetstate) {
        iAuxiliaryIjkVideoView.release(cleartargetstate);
    }

    @Override
    public boolean isInPlaybackStateForwarding() {
        return iAuxiliaryIjkVideoView.isInPlaybackStateForwarding();
    }

    @Override
    public IMediaPlayer getMediaPlayer() {
        // Returns the delegate's player object, so callers can reach the underlying IMediaPlayer
        // through this view.
        return iAuxiliaryIjkVideoView.getMediaPlayer();
    }

    @Override
    public void clearUri() {
        iAuxiliaryIjkVideoView.clearUri();
    }

    @Override
    public int getStatePauseCode() {
        return iAuxiliaryIjkVideoView.getStatePauseCode();
    }

    @Override
    public int getCurrentState() {
        // Like the other state queries, this value reflects the delegate at the moment of the
        // call.
        return iAuxiliaryIjkVideoView.getCurrentState();
    }

}
