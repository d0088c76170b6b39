/*
 * Keeps the subtitle tracks of the current video and, once started, checks every second whether
 * subtitles are switched on and the view is playing; if so, it looks up the cue for the playback
 * position and posts it to the listener on the main thread. Tracks are read on a single background
 * thread, either from downloaded files or from URLs, into a map keyed by track key, and the first
 * key the map yields becomes the active track. changeSRT switches tracks later. A load call sets
 * the video that start needs, and destroy stops the timer, clears state and shuts down the loader
 * thread.
 */
package com.easefun.polyvsdk.srt;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoSRTListener;
import com.easefun.polyvsdk.vo.PolyvVideoVO;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PolyvSRT {
    /**
     * Read by the timer thread for playback state and position; cleared by destroy.
     */
    private PolyvVideoView polyvVideoView;

    /**
     * Checked on each tick; when false the timer keeps running but posts nothing.
     */
    private boolean isOpenSRT = false;

    /**
     * A single thread, so load tasks run one at a time in the order they were queued.
     */
    private ExecutorService executorService;
    /**
     * Video whose tracks are wanted; loaders compare its vid with their own to drop results for a
     * video that has since been replaced.
     */
    private PolyvVideoVO videoVO = null;

    private IPolyvOnVideoSRTListener onVideoSRTListener = null;

    /**
     * Active track; while null, each tick posts a null cue to the listener.
     */
    private PolyvSRTVO srtVO = null;
    /**
     * Every loaded track, keyed by the keys of videoVO.getVideoSRT(); null until a loader
     * finishes.
     */
    private Map<String, PolyvSRTItemList> srtListMap = null;

    private Timer timer = null;

    /**
     * Bound to the main looper so the listener runs on the UI thread, although the timer runs on
     * its own thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PolyvSRT(PolyvVideoView polyvVideoView) {
        this.polyvVideoView = polyvVideoView;
        executorService = Executors.newSingleThreadExecutor();
    }

    public void start() {
        // Cancelling first means a repeated start never leaves two timers running; with no video
        // or no declared tracks, no timer is created.
        stop();
        if (videoVO == null || videoVO.getVideoSRT().isEmpty())
            return;

        timer = new Timer();

        // Fires at once and then every 1000 ms; while loading is still running or after
        // changeSRT(""), srtVO is null and the listener receives null.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isOpenSRT)
                    return;

                if (!polyvVideoView.isInPlaybackState() || !polyvVideoView.isPlaying()) {
                    return;
                }

                if (srtVO == null || srtVO.getSRTItemList() == null) {
                    callOnVideoSRTListener(null);
                } else {
                    PolyvSRTItemVO srtItemVO = PolyvSRTUtil.binarySearch(srtVO.getSRTItemList(), polyvVideoView.getCurrentPosition());
                    callOnVideoSRTListener(srtItemVO);
                }
            }
        }, 0, 1000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void loadLocalSRT(PolyvVideoVO videoVO) {//加载本地srt
        if (videoVO == null)
            return;

        // Reset happens before queuing, so the old video's tracks stop showing at once and any
        // loader still working on the old vid returns without publishing.
        resetProperty(videoVO);

        if (!videoVO.getVideoSRT().isEmpty()) {
            executorService.execute(new LoadLocalSRTRunnable(videoVO));
        }
    }

    public void loadNetSRT(PolyvVideoVO videoVO) {//加载网络srt
        resetProperty(videoVO);

        if (!videoVO.getVideoSRT().isEmpty()) {
            executorService.execute(new LoadNetSRTRunnable(videoVO));
        }
    }

    /**
     * An empty key turns subtitles off and counts as success; an unknown key, or a call made
     * before any loader has finished, clears the track and returns false.
     */
    public boolean changeSRT(String key) {//切换srt
        if (TextUtils.isEmpty(key)) {
            srtVO = null;
            return true;
        }

        if (srtListMap == null || srtListMap.isEmpty() || !srtListMap.containsKey(key)) {
            srtVO = null;
            return false;
        }

        srtVO = new PolyvSRTVO();
        srtVO.setKey(key);
        srtVO.setSRTItemList(srtListMap.get(key));
        return true;
    }

    public String getCurrSRTKey() {
        return srtVO == null ? "" : srtVO.getKey();
    }

    /**
     * Clearing both the active track and the map makes changeSRT fail for every key until a loader
     * publishes a new map.
     */
    public void resetProperty(PolyvVideoVO videoVO) {
        this.videoVO = videoVO;
        this.srtVO = null;
        this.srtListMap = null;
    }

    public void setOpenSRT(boolean openSRT) {
        this.isOpenSRT = openSRT;
    }

    public void setOnVideoSRTListener(IPolyvOnVideoSRTListener onVideoSRTListener) {
        this.onVideoSRTListener = onVideoSRTListener;
    }

    /**
     * destroy stops the timer first so no tick runs against cleared state; shutdown still lets
     * already-queued loads run.
     */
    public void destroy() {
        stop();
        resetProperty(null);
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
        onVideoSRTListener = null;
        polyvVideoView = null;
    }

    //---------- private method ----------    

    private void callOnVideoSRTListener(final PolyvSRTItemVO subTitleItem) {
        if (onVideoSRTListener != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be cleared between post and run, for
                    // example by destroy.
                    if (onVideoSRTListener != null) {
                        onVideoSRTListener.onVideoSRT(subTitleItem);
                    }
                }
            });

        }
    }

    private class LoadLocalSRTRunnable implements Runnable {
        private final PolyvVideoVO videoVO;

        LoadLocalSRTRunnable(PolyvVideoVO videoVO) {
            this.videoVO = videoVO;
        }

        @Override
        public void run() {
            Map<String, PolyvSRTItemList> srtListMap = new HashMap<>();
            File downloadExtraResourceDir = PolyvSDKClient.getInstance().getVideoDownloadExtraResourceDir(videoVO.getVid());

            for (Map.Entry<String, String> entry : videoVO.getVideoSRT().entrySet()) {
                String url = entry.getValue();
                if (TextUtils.isEmpty(url))
                    continue;

                // The name keeps its leading slash, e.g. ".../a/en.srt" gives "/en.srt", and it is
                // resolved under the vid's resource directory.
                String fileName = url.substring(url.lastIndexOf("/"));
                File file = new File(downloadExtraResourceDir, fileName);
                // Tracks that were not downloaded, or that fail to parse, are skipped, so the map
                // may hold fewer tracks than were declared.
                if (!file.exists())
                    continue;

                PolyvSRTItemList srtItemList;
                try {
                    srtItemList = PolyvSRTReader.readFromFile(file.getAbsolutePath());
                } catch (Exception e) {
                    continue;
                }

                // stop if the current video changed while loading
                if (PolyvSRT.this.videoVO == null || !PolyvSRT.this.videoVO.getVid().equals(videoVO.getVid())) {
                    // Returning here leaves srtVO and srtListMap untouched, so the newer video's
                    // state is not overwritten.
                    return;
                }
                srtListMap.put(entry.getKey(), srtItemList);
            }

            if (!srtListMap.isEmpty()) {
                // HashMap defines no key order, so the default track is whichever key the map
                // iterates first.
                Object key = srtListMap.keySet().toArray()[0];
                srtVO = new PolyvSRTVO();
                srtVO.setKey(key.toString());
                srtVO.setSRTItemList(srtListMap.get(key));
            }
            // Published last; if nothing loaded, this is an empty map and changeSRT fails for
            // every non-empty key.
            PolyvSRT.this.srtListMap = srtListMap;
        }
    }

    private class LoadNetSRTRunnable implements Runnable {
        private final PolyvVideoVO videoVO;

        LoadNetSRTRunnable(PolyvVideoVO videoVO) {
            this.videoVO = videoVO;
        }

        @Override
        public void run() {
            Map<String, PolyvSRTItemList> srtListMap = new HashMap<>();

            for (Map.Entry<String, String> entry : videoVO.getVideoSRT().entrySet()) {
                if (TextUtils.isEmpty(entry.getValue()))
                    continue;

                PolyvSRTItemList srtItemList;
                try {
                    // URLs are fetched one after another on the loader thread; a failed fetch
                    // skips only that track.
                    srtItemList = PolyvSRTReader.readFromUrl(entry.getValue());
                } catch (Exception e) {
                    continue;
                }

                // stop if the current video changed while loading
                if (PolyvSRT.this.videoVO == null || !PolyvSRT.this.videoVO.getVid().equals(videoVO.getVid())) {
                    return;
                }
                srtListMap.put(entry.getKey(), srtItemList);
            }

            if (!srtListMap.isEmpty()) {
                Object key = srtListMap.keySet().toArray()[0];
                srtVO = new PolyvSRTVO();
                srtVO.setKey(key.toString());
                srtVO.setSRTItemList(srtListMap.get(key));
            }
            PolyvSRT.this.srtListMap = srtListMap;
        }
    }
}
