/*
 * Creates a LibVLC instance off the main thread, then decides on the main thread whether it is
 * still wanted. A stale result is handed to a TaskRunnable, and the pending markers are cleared if
 * they still name this request. A failed creation marks playback as failed and shows an error.
 * Otherwise the instance is kept and VLC playback starts.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.videolan.libvlc.LibVLC;

import app.audio.TaskRunnable;

public final class VlcLoadTask extends AsyncTask {

    public final MainActivity activity;
    public final String url;
    public final int requestId;
    public final int generation;
    public final int index;
    public final String title;

    public VlcLoadTask(MainActivity activity, String url, String title, int index, int generation, int requestId) {
        this.activity = activity;
        this.url = url;
        this.title = title;
        this.index = index;
        this.generation = generation;
        this.requestId = requestId;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        LibVLC player = null;
        try {
            MainActivity activity = this.activity;
            String url = this.url;
            // Any Throwable during creation yields null, which onPostExecute treats as failure.
            player = activity.createLibVlc(url);
        } catch (Throwable throwable) {
        }
        return player;
    }

    @Override
    public final void onPostExecute(Object result) {
        LibVLC player = (LibVLC) result;
        MainActivity activity = this.activity;
        String title = this.title;
        int index = this.index;
        int panePosition = this.generation;
        // The result is stale if the generation, episode or media address has moved on, or if the
        // mode, pause, failure, lifecycle, live, picture-in-picture, first-frame or VLC preference
        // state rules VLC out.
        boolean stateChanged = panePosition != activity.videoGeneration || index != activity.episodeIndex || !activity.isValidMediaUrl(title) || !title.equals(activity.currentMediaUrl) || activity.playbackMode != 3 || activity.videoPaused || activity.playbackFailed || !activity.resumed || activity.isLive || activity.isInPictureInPictureMode() || activity.firstFrameShown || !activity.shouldUseVlc();
        if (stateChanged) {
            // The pending markers are cleared only when they still point at this index and
            // address, so a newer pending load is left intact.
            if (this.activity.pendingVlcIndex == this.index && this.activity.pendingVlcUrl.equals(this.title)) {
                this.activity.pendingVlcIndex = -1;
                this.activity.pendingVlcUrl = "";
            }
            if (player != null) THREAD_POOL_EXECUTOR.execute(new TaskRunnable(16, player));
        } else if (player == null) {
            this.activity.pendingVlcIndex = -1;
            this.activity.pendingVlcUrl = "";
            this.activity.playbackFailed = true;
            this.activity.refreshPlayerUi();
            this.activity.showPlayerError("兼容解码器准备失败，请稍后重新打开当前剧集。");
        } else {
            // If activity.libVlc is already set, it is kept and the new instance is handed off
            // instead.
            if (this.activity.libVlc == null) this.activity.libVlc = player;
            else THREAD_POOL_EXECUTOR.execute(new TaskRunnable(16, player));
            this.activity.startVlcPlayback(this.requestId, this.title);
        }
    }
}
