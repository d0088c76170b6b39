/*
 * A two-pane call view in which a big pane fills the view and a small square pane sits in the
 * bottom-right corner, each holding one of two surfaces. Setting data runs destroy, config
 * parsing, SDK setup and a server connect, and the SDK callbacks then chain connect, login and
 * room entry. Online and entering users fill the two slots of users, and a slot's index picks
 * surface0 or surface1. Slot 0 holds -1, the local user, unless muteLocal is set. Tapping the
 * small pane swaps which surface is big, and refreshSurface rebuilds both panes and rebinds each
 * occupied slot.
 */
package com.teltenia.anychat.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.teltenia.anychat.R;
import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;

public class RCTAnyChatView extends RelativeLayout implements View.OnClickListener, AnyChatBaseEvent {

    private RelativeLayout layout_big;
    private RelativeLayout layout_small;

    private SurfaceView surface0;
    private SurfaceView surface1;

    /**
     * Slot i is shown on surface i, null marks a free slot and -1 the local camera; with only two
     * slots, a third user gets no surface.
     */
    private Integer[] users = new Integer[2];

    /**
     * When true surface0 fills the big pane, otherwise surface1 does, so by default slot 0 (the
     * local preview) is the small one.
     */
    private boolean switched;
    private boolean muteLocal;

    private String mUserId;
    private boolean isVideo;
    private int roomId;
    private AnyChatCoreSDK core;

    private Handler handler;

    public RCTAnyChatView(Context context) {
        super(context);
        initView(context);
        handler = new Handler();
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_anychat, this);

        layout_big = (RelativeLayout) this.findViewById(R.id.layout_big);
        layout_small = (RelativeLayout) this.findViewById(R.id.layout_small);
        layout_small.setOnClickListener(this);

        surface0 = (SurfaceView) findViewById(R.id.surface0);
        surface0.setZOrderOnTop(true);
        surface0.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surface1 = (SurfaceView) findViewById(R.id.surface1);
        surface1.setZOrderOnTop(true);
        surface1.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Slots are reset, so slot 0 is reserved for the local user only when unmuted and remote users
     * already placed are cleared; with a live core, id -1 has speaking and camera turned off (0)
     * or on (1).
     */
    public void setMuteLocal(boolean value) {
        muteLocal = value;
        users = new Integer[2];
        if (!muteLocal)
            users[0] = -1;
        if (core != null) {
            core.UserSpeakControl(-1, value ? 0 : 1);
            core.UserCameraControl(-1, value ? 0 : 1);
        }
    }

    /**
     * destroy runs first so a repeated data prop ends the earlier session, and initData precedes
     * initCore because the connect and login callbacks read mUserId and roomId.
     */
    public void initAnyChat(JSONObject config) {
        destroy();
        initData(config);
        initCore();
        setVideoOptions();
        refreshSurface();
    }

    /**
     * The SDK is left, logged out of and released before the reference is dropped, so delayed
     * refreshes posted from onVisibilityChanged skip it afterwards.
     */
    public void destroy() {
        if (core != null) {
            core.LeaveRoom(-1);
            core.Logout();
            core.Release();
            core = null;
        }
        users = new Integer[2];
        if (!muteLocal)
            users[0] = -1;
        setAudioMode(AudioManager.MODE_NORMAL);
    }

    private void setAudioMode(int mode) {
        Object obj = getContext().getSystemService(Context.AUDIO_SERVICE);
        if (obj != null && obj instanceof AudioManager)
            ((AudioManager) obj).setMode(mode);
    }

    private void initData(JSONObject config) {
        // Only status "2" selects video; any other or missing value gives an audio-only call.
        // finalRoomIdInt must be a decimal string, or parseInt throws.
        isVideo = "2".equals(config.getString("status"));
        JSONObject data = config.getJSONObject("data");
        mUserId = data.getString("userId");
        roomId = Integer.parseInt(data.getString("finalRoomIdInt"));
    }

    private void initCore() {
        core = AnyChatCoreSDK.getInstance(getContext());
        // The event sink is registered before connecting so the connect result reaches
        // OnAnyChatConnectMessage, which starts the login.
        core.SetBaseEvent(this);
        core.InitSDK(Build.VERSION.SDK_INT, 0);
        core.mSensorHelper.InitSensor(getContext());
        AnyChatCoreSDK.SetSDKOptionString(300,
                "YOUR_ANYCHAT_APP_ID");
        core.Connect("cloud.anychat.cn", 8906);
    }

    // userId -1 denotes the local user (camera preview); others are bound to the video renderer
    private void setSurfaceVideo(SurfaceView view, int userId) {
        // For the local user, video decides whether the camera helper is attached as the surface
        // callback; a remote user gets a renderer index from bindVideo and is tied to it. Either
        // way speaking is enabled, and the camera opens only in video calls.
        if (userId == -1) {
            if (isVideo)
                view.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
            else
                view.getHolder().removeCallback(AnyChatCoreSDK.mCameraHelper);
        } else {
            int index = core.mVideoHelper.bindVideo(view.getHolder());
            core.mVideoHelper.SetVideoUser(index, userId);
        }
        core.UserSpeakControl(userId, 1);
        core.UserCameraControl(userId, isVideo ? 1 : 0);
    }

    private void setVideoOptions() {
        AnyChatCoreSDK.SetSDKOptionInt(92, 1);
        AnyChatCoreSDK.SetSDKOptionInt(98, 1);
        AnyChatCoreSDK.SetSDKOptionInt(85, 0);
        if (!muteLocal) {
            AnyChatCoreSDK.mCameraHelper.SetContext(getContext());
            AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    private void addUser(int userId) {
        // A user already in a slot is ignored; a new one takes the first null slot and is bound to
        // the surface of that index. For example, with users = [-1, null], addUser(7) fills slot 1
        // and binds surface1.
        for (Integer user : users)
            if (user != null && user == userId)
                return;

        for (int i = 0; i < users.length; i++) {
            if (users[i] == null) {
                users[i] = userId;
                if (i == 0)
                    setSurfaceVideo(surface0, userId);
                else if (i == 1)
                    setSurfaceVideo(surface1, userId);
                return;
            }
        }
    }

    private void removeUser(int userId) {
        // Only the matching slot is freed so a later user can take it; no SDK or surface call is
        // made here.
        for (int i = 0; i < users.length; i++) {
            if (users[i] != null && users[i] == userId) {
                users[i] = null;
                return;
            }
        }
    }

    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        // Each step (connect, login, enter room) starts only after the previous one succeeds; a
        // failure ends the chain with no further action.
        if (bSuccess)
            core.Login(mUserId, null);
    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        if (dwErrorCode == 0)
            core.EnterRoom(roomId, null);
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        // The local preview goes on surface0 because slot 0 holds -1 whenever the user is not
        // muted.
        if (dwErrorCode == 0 && !muteLocal)
            setSurfaceVideo(surface0, -1);
    }

    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        // addUser skips ids already placed, so repeated online lists do not fill both slots with
        // one user.
        for (int uid : core.GetOnlineUser()) {
            Log.i("RCTAnyChatView", String.format("OnAnyChatOnlineUserMessage uid %d", uid));
            addUser(uid);
        }
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        Log.i("RCTAnyChatView", String.format("OnAnyChatUserAtRoomMessage uid %d bEnter %b", dwUserId, bEnter));
        if (bEnter)
            addUser(dwUserId);
        else
            removeUser(dwUserId);
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {

    }

    private void refreshSurface() {
        layout_big.removeAllViews();
        layout_small.removeAllViews();
        // Sizes come from the last measure, so before the first layout w and h are 0. s is 40% of
        // the shorter side: for 1080x1920, s = 432 and the small pane spans 648 to 1080 across and
        // 1488 to 1920 down.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int s = (int) (Math.min(w, h) * 0.4f);
        layout_small.layout(w - s, h - s, w, h);
        if (switched) {
            // The big-pane surface gets the full size, and the small one gets s by s with z-order
            // on top reapplied so it draws above the big one.
            layout_big.addView(surface0);
            surface0.layout(0, 0, w, h);
            layout_small.addView(surface1);
            surface1.layout(0, 0, s, s);
            surface1.setZOrderOnTop(true);
        } else {
            layout_big.addView(surface1);
            surface1.layout(0, 0, w, h);
            layout_small.addView(surface0);
            surface0.layout(0, 0, s, s);
            surface0.setZOrderOnTop(true);
        }
        // Each filled slot is rebound after the surfaces move between panes.
        for (int i = 0; i < users.length; i++) {
            if (users[i] != null) {
                if (i == 0)
                    setSurfaceVideo(surface0, users[i]);
                else if (i == 1)
                    setSurfaceVideo(surface1, users[i]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Flipping switched swaps which surface sits in the big pane, and the refresh applies it
        // at once.
        switched = !switched;
        refreshSurface();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // refreshSurface calls into the SDK through core, which throws while core is still null
        // before any data prop; the exception is dropped so layout carries on.
        try {
            refreshSurface();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending delayed refreshes are removed before destroy so none runs after the view leaves
        // the window.
        handler.removeCallbacksAndMessages(null);
        destroy();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // The surfaces are rebuilt one second after the view becomes visible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The core exists once a data prop has set up the call.
                    if (core != null)
                        refreshSurface();
                }
            }, 1000);
        }
    }
}
