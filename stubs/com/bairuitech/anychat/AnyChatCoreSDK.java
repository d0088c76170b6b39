/*
 * Stand-in for the AnyChat call SDK and its call server (no registry serves them; nothing here
 * reaches a network). The one core keeps what the app asks of it as its state and answers connect,
 * login and enter-room on the main thread, as the server's answers arrive there. The static
 * userEnterRoom and userLeaveRoom play the server's part, so that a run or a test makes other users
 * come and go in a room.
 */
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnyChatCoreSDK {
    private static AnyChatCoreSDK instance;
    private static final Map<Integer, Set<Integer>> ROOMS = new HashMap<>();
    private static int lastUserId = 1000;

    public static final Map<Integer, Object> sdkOptions = new HashMap<>();
    public static final CameraHelper mCameraHelper = new CameraHelper();

    public final VideoHelper mVideoHelper = new VideoHelper();
    public final SensorHelper mSensorHelper = new SensorHelper();

    private final Handler mainHandler = Handler.createAsync(Looper.getMainLooper());
    private AnyChatBaseEvent event;
    private boolean released;

    // What the core holds now.
    public String host;
    public int port;
    public String loginName;
    public int userId = -1;
    public int roomId = -1;
    /**
     * Per user (-1 is the local one): 1 when their speech, or camera, is on, 0 when off.
     */
    public final Map<Integer, Integer> speakControl = new HashMap<>();
    public final Map<Integer, Integer> cameraControl = new HashMap<>();

    public static AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        return instance;
    }

    public static void SetSDKOptionString(int optname, String value) {
        sdkOptions.put(optname, value);
    }

    public static void SetSDKOptionInt(int optname, int value) {
        sdkOptions.put(optname, value);
    }

    public void SetBaseEvent(AnyChatBaseEvent event) {
        this.event = event;
    }

    public void InitSDK(int osVersion, int flags) {
    }

    public void Connect(String host, int port) {
        this.host = host;
        this.port = port;
        answer(new Runnable() {
            @Override
            public void run() {
                event.OnAnyChatConnectMessage(true);
            }
        });
    }

    public void Login(String name, String password) {
        loginName = name;
        userId = ++lastUserId;
        answer(new Runnable() {
            @Override
            public void run() {
                event.OnAnyChatLoginMessage(userId, 0);
            }
        });
    }

    public void EnterRoom(final int roomId, String password) {
        this.roomId = roomId;
        room(roomId).add(userId);
        answer(new Runnable() {
            @Override
            public void run() {
                event.OnAnyChatEnterRoomMessage(roomId, 0);
                event.OnAnyChatOnlineUserMessage(GetOnlineUser().length, roomId);
            }
        });
    }

    /**
     * The other users in the room.
     */
    public int[] GetOnlineUser() {
        return room(roomId).stream().filter(user -> user != userId).mapToInt(Integer::intValue).toArray();
    }

    public void UserSpeakControl(int userId, int open) {
        speakControl.put(userId, open);
    }

    public void UserCameraControl(int userId, int open) {
        cameraControl.put(userId, open);
    }

    public void LeaveRoom(int roomId) {
        room(this.roomId).remove(userId);
        this.roomId = -1;
    }

    public void Logout() {
        loginName = null;
        userId = -1;
    }

    /**
     * Ends the core; no answer reaches the app after it, and getInstance makes a new one.
     */
    public void Release() {
        released = true;
        if (instance == this) {
            instance = null;
        }
    }

    public static void userEnterRoom(int roomId, int userId) {
        room(roomId).add(userId);
        tellRoom(roomId, userId, true);
    }

    public static void userLeaveRoom(int roomId, int userId) {
        room(roomId).remove(userId);
        tellRoom(roomId, userId, false);
    }

    private static void tellRoom(int roomId, final int userId, final boolean enter) {
        final AnyChatCoreSDK core = instance;
        if (core != null && core.roomId == roomId) {
            core.answer(new Runnable() {
                @Override
                public void run() {
                    core.event.OnAnyChatUserAtRoomMessage(userId, enter);
                }
            });
        }
    }

    private static Set<Integer> room(int roomId) {
        return ROOMS.computeIfAbsent(roomId, id -> new LinkedHashSet<>());
    }

    private void answer(final Runnable message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && event != null) {
                    message.run();
                }
            }
        });
    }

    /**
     * Shows remote users' video on the surfaces bound to it.
     */
    public static class VideoHelper {
        private final List<SurfaceHolder> holders = new ArrayList<>();
        /**
         * The user shown on each bound surface.
         */
        public final Map<SurfaceHolder, Integer> users = new LinkedHashMap<>();

        /**
         * The index of the surface, bound now or before.
         */
        public int bindVideo(SurfaceHolder holder) {
            int index = holders.indexOf(holder);
            if (index < 0) {
                holders.add(holder);
                index = holders.size() - 1;
            }
            return index;
        }

        public void SetVideoUser(int index, int userId) {
            users.put(holders.get(index), userId);
        }
    }

    /**
     * Shows the local camera on the surfaces it is added to as their callback.
     */
    public static class CameraHelper implements SurfaceHolder.Callback {
        public Context context;
        public int videoCapture = -1;
        /**
         * The surface the camera shows on now, or null.
         */
        public SurfaceHolder preview;

        public void SetContext(Context context) {
            this.context = context;
        }

        public void SelectVideoCapture(int capture) {
            videoCapture = capture;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            preview = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (preview == holder) {
                preview = null;
            }
        }
    }

    public static class SensorHelper {
        public boolean initialized;

        public void InitSensor(Context context) {
            initialized = true;
        }
    }
}
