/*
 * Shows an Agora call inside a React Native view, with two renderer surfaces placed in a large
 * layout and a small one; tapping the small layout swaps them. initAgora tears down any earlier
 * engine, then creates one, applies options, builds the surfaces and joins the channel. Engine
 * callbacks then place remote users into a two-slot users array, where uid 0 stands for the local
 * preview. Surface positions are recomputed on every layout pass, on each tap, and one second
 * after the view becomes visible.
 */
package com.teltenia.agora.views;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.teltenia.agora.R;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class RCTAgoraView extends RelativeLayout implements View.OnClickListener
{
	private RtcEngine engine;
	private RelativeLayout layout_small, layout_big;
	private SurfaceView surface0, surface1;
	private boolean muteLocal, isVideo, switched;
	/**
	 * Slot i is bound to surface i; null means free, 0 is the local preview, and any other value
	 * is a remote uid.
	 */
	private Integer[] users = new Integer[2];
	/**
	 * Used only for the delayed refresh; its pending callbacks are cleared on detach.
	 */
	private Handler handler;
	
	public RCTAgoraView(Context context)
	{
		super(context);
		initView(context);

		handler = new Handler();
	}

	public void initView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.layout_agora, this);
		layout_big = (RelativeLayout) findViewById(R.id.layout_big);
		layout_small = (RelativeLayout) findViewById(R.id.layout_small);
		layout_small.setOnClickListener(this);
	}

	public void setMuteLocal(boolean muteLocal)
	{
		this.muteLocal = muteLocal;
		if (!muteLocal)
		{
			// Unmuting claims slot 0 for the preview. Example: users [42, null] becomes [0, null],
			// the preview goes on surface0, and addUser(42) moves 42 to slot 1 on surface1. When
			// slot 0 already held 0, nothing is rebound.
			Integer remote = users[0];
			users[0] = 0;
			// In a call the preview takes surface0 again, and a remote user who held slot 0 moves
			// to a free slot.
			if (engine != null && (remote == null || remote != 0))
			{
				setSurfaceVideo(surface0, 0);
				if (remote != null)
					addUser(remote);
			}
		}
		if (engine != null)
		{
			engine.muteLocalAudioStream(muteLocal);
			engine.muteLocalVideoStream(muteLocal);
		}
	}

	public void initAgora(JSONObject data)
	{
		// Tearing down first means a new data prop never leaves the previous channel joined.
		destroy();
		initEngine(data);
	}

	public void destroy()
	{
		if (engine != null)
			engine.leaveChannel();
		RtcEngine.destroy();
		engine = null;

		// Slots are cleared, but slot 0 stays reserved for the preview unless local media is
		// muted.
		users = new Integer[2];
		if (!muteLocal)
			users[0] = 0;

		setAudioMode(AudioManager.MODE_NORMAL);
	}

	private void setAudioMode(int mode)
	{
		Object obj = getContext().getSystemService(Context.AUDIO_SERVICE);
		if (obj == null || !(obj instanceof AudioManager))
			return;
		AudioManager audioManager = (AudioManager) obj;
		audioManager.setMode(mode);
	}

	private void initEngine(JSONObject data)
	{
		try
		{
			// Status "2" selects a video call; any other value, or a missing one, gives audio
			// only.
			isVideo = "2".equals(data.getString("status"));

            JSONObject object = data.getJSONObject("data");
			engine = RtcEngine.create(getContext(), "YOUR_AGORA_APP_ID", mRtcEventHandler);
			setVideoOptions();
			initVideoView();
			engine.joinChannel(object.getString("uuid"), object.getString("finalRoomId"), null, 0);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setVideoOptions()
	{
		if (isVideo)
			engine.enableVideo();
		else
			engine.disableVideo();
		engine.setDefaultAudioRoutetoSpeakerphone(true);
		engine.setVideoProfile(30, false);

		engine.muteLocalAudioStream(muteLocal);
		engine.muteLocalVideoStream(muteLocal);

		// The communication audio mode is set only when local audio is sent; destroy restores
		// normal mode.
		if (!muteLocal)
			setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	private void initVideoView()
	{
		surface0 = RtcEngine.CreateRendererView(getContext());
		surface0.setZOrderOnTop(true);
		surface1 = RtcEngine.CreateRendererView(getContext());
		surface1.setZOrderOnTop(true);

		// In audio calls the surfaces stay hidden, but refreshSurface still lays them out.
		if (!isVideo)
		{
			surface0.setVisibility(View.GONE);
			surface1.setVisibility(View.GONE);
		}

		if (!muteLocal)
			setSurfaceVideo(surface0, 0);
		refreshSurface();
	}

	private void setSurfaceVideo(SurfaceView surface, int uid)
	{
		VideoCanvas canvas = new VideoCanvas(surface, 1, uid);
		// uid 0 binds the local camera and starts the preview; any other uid binds that remote
		// stream.
		if (uid == 0)
		{
			engine.setupLocalVideo(canvas);
			engine.startPreview();
		} else
			engine.setupRemoteVideo(canvas);
	}

	private void addUser(int uid)
	{
		// Duplicates are ignored, so the several callbacks that report the same user take only one
		// slot.
		for (Integer user : users)
		{
			if (user != null && user == uid)
				return;
		}

		// The first free slot wins; when both slots are full, the uid is dropped.
		for (int i = 0; i < users.length; i++)
		{
			if (users[i] == null)
			{
				users[i] = uid;
				if (0 == i)
					setSurfaceVideo(surface0, uid);
				else if (1 == i)
					setSurfaceVideo(surface1, uid);
				return;
			}
		}
	}

	private void removeUser(int uid)
	{
		for (int i = 0; i < users.length; i++)
		{
			if (users[i] != null && users[i] == uid)
			{
				// Only the slot is freed, so a later addUser may bind that surface to another uid.
				users[i] = null;
				return;
			}
		}
	}

	private void refreshSurface()
	{
		layout_big.removeAllViews();
		layout_small.removeAllViews();
		int width = getMeasuredWidth(), height = getMeasuredHeight();
		// The small window is 40% of the shorter side, anchored bottom-right. Example: 1080x1920
		// gives size 432 and bounds (648,1488)-(1080,1920).
		int size = (int) (Math.min(width, height) * 0.4F);
		layout_small.layout(width - size, height - size, width, height);

		// Unswitched, surface1 (the remote) fills the view and surface0 (the preview) is small.
		if (switched)
		{
			layout_big.addView(surface0);
			surface0.layout(0, 0, width, height);
			layout_small.addView(surface1);
			surface1.layout(0, 0, size, size);
			// Z-order is reapplied so the small surface draws above the large one after swapping.
			surface1.setZOrderOnTop(true);
		} else
		{
			layout_big.addView(surface1);
			surface1.layout(0, 0, width, height);
			layout_small.addView(surface0);
			surface0.layout(0, 0, size, size);
			surface0.setZOrderOnTop(true);
		}
	}

	@Override
	public void onClick(View v)
	{
		switched = !switched;
		refreshSurface();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Before the first data prop the surfaces are null and addView throws; that exception is
		// ignored here.
		try
		{
			refreshSurface();
		} catch (Exception e)
		{
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Pending delayed refreshes are dropped before the engine is torn down.
		handler.removeCallbacksAndMessages(null);
		destroy();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE)
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The surfaces exist once a data prop has set up the call.
					if (surface0 != null)
						refreshSurface();
				}
			}, 1000);
	}

	private IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler()
	{
		// The first decoded frame also adds the user; the duplicate check in addUser keeps this to
		// one slot.
		@Override
		public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed)
		{
			Log.i("RCTAgoraView", String.format("onFirstRemoteVideoDecoded uid %d", uid));
			addUser(uid);
		}

		// A remote user joined the channel; give them a free surface.
		@Override
		public void onUserJoined(int uid, int elapsed)
		{
			Log.i("RCTAgoraView", String.format("onUserJoined uid %d", uid));
			addUser(uid);
		}

		// A remote user left the channel or timed out; free their slot.
		@Override
		public void onUserOffline(final int uid, int reason)
		{
			Log.i("RCTAgoraView", String.format("onUserOffline uid %d", uid));
			removeUser(uid);
		}

		@Override
		public void onUserEnableVideo(final int uid, boolean enabled)
		{
			Log.i("RCTAgoraView", String.format("onUserEnableVideo uid %d enabled %b", uid, enabled));
			// Video turning off frees the slot, and turning on claims one again.
			if (enabled)
				addUser(uid);
			else
				removeUser(uid);
		}

		@Override
		public void onUserMuteVideo(final int uid, boolean muted)
		{
			Log.i("RCTAgoraView", String.format("onUserMuteVideo uid %d muted %b", uid, muted));
			// Muted video frees the slot, and unmuted video claims one again.
			if (muted)
				removeUser(uid);
			else
				addUser(uid);
		}
	};
}
