package com.easefun.polyvsdk.video;

/**
 * 播放类型：
 * 1. 未开启播放源
 * 2. 播放uri视频源
 * 3. 播放本地视频
 * 4. 播放在线视频
 *
 */
enum PolyvPlayType {
    /**
     * 未开启播放
     */
    IDLE,
    /**
     * 播放uri视频源
     */
    URI_PLAY,
    /**
     * 本地播放
     */
    LOCAL_PLAY,
    /**
     * 在线播放
     */
    ONLINE_PLAY,;

}
