/*
 * Extends IjkVideoView and relies on the methods it inherits to satisfy the auxiliary player
 * interface. It additionally holds one IPolyvAuxiliaryVideoView reference through a plain getter
 * and setter.
 */
package com.easefun.polyvsdk.video.auxiliary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.easefun.polyvsdk.ijk.widget.media.IjkVideoView;

class PolyvAuxiliaryIjkVideoView extends IjkVideoView implements IPolyvAuxiliaryIjkVideoView {

    /**
     * Null until setPolyvAdvertVideoView is called; the getter returns whatever was last set,
     * including null.
     */
    private IPolyvAuxiliaryVideoView polyvAdvertVideoView = null;

    public PolyvAuxiliaryIjkVideoView(Context context) {
        super(context);
    }

    public PolyvAuxiliaryIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolyvAuxiliaryIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PolyvAuxiliaryIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IPolyvAuxiliaryVideoView getPolyvAdvertVideoView() {
        return polyvAdvertVideoView;
    }

    public void setPolyvAdvertVideoView(IPolyvAuxiliaryVideoView polyvAdvertVideoView) {
        this.polyvAdvertVideoView = polyvAdvertVideoView;
    }

}
