/*
 * Adapts the activity to three callbacks: a download start result, a loaded song list forwarded
 * with its request id, and the overlay permission status as display text.
 */
package com.jalnevia.app;

import android.provider.Settings;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public final class DownloadCallbacks implements SongListLoader.ResultListener,
    PermissionPanel.StatusSource,
    EpisodeDownloadService.StartCallback {
    public final MainActivity activity;

    public DownloadCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    public DownloadCallbacks(MainActivity activity, int variant) {
        this.activity = activity;
    }

    public void onError(Throwable error) {
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            // The download state is refreshed for every result while the activity is alive, even a
            // cancellation that then returns without a message.
            this.activity.refreshDownloadState(this.activity.downloadViewVisible == false);
            StringBuilder message = new StringBuilder();
            // A null error means the download started.
            if (error == null) {
                message.append("下载已开始，锁屏或切到后台会继续下载。");
            } else {
                if (error instanceof CancellationException) {
                    return;
                }

                message.append(MainActivity.messageOr(error.getMessage(), "无法启动下载，请重试。"));
            }

            this.activity.showMessage(message.toString());
        }
    }

    @Override
    public void onLoaded(int requestId, ArrayList songInfoList) {
        this.activity.onSongsLoaded(songInfoList, requestId, false);
    }

    @Override
    public String get() {
        // Reads the overlay permission afresh on each call.
        return Settings.canDrawOverlays(this.activity) ? "已允许" : "未允许";
    }
}
