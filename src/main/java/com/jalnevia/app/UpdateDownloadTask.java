/*
 * Downloads an app update in the background while a dialog shows progress, then installs it. The
 * first attempt uses updateInfo; if it fails with HTTP 404 or 410, the cached update is
 * invalidated, a progress of -1 switches the status text, and the latest config is fetched. If
 * that config is complete and newer than the installed version it is saved, becomes currentUpdate
 * and is downloaded instead. Failures are kept in error and reported by onPostExecute, which
 * otherwise stores the file and update info on the activity and starts installation.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class UpdateDownloadTask extends AsyncTask<Void, Integer, File> {
    public final MainActivity activity;
    public final MainActivity.ConfigParser updateInfo;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    public Exception error;
    public MainActivity.ConfigParser currentUpdate;
    /**
     * allowRetry is always true, so the retry depends only on the expiry check.
     */
    public final boolean allowRetry = true;
    public UpdateDownloadTask(MainActivity activity, MainActivity.ConfigParser updateInfo, TextView statusView, ProgressBar progressBar, AlertDialog dialog) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.dialog = dialog;
        // currentUpdate starts as updateInfo and is replaced only when a retry fetches a newer
        // config.
        currentUpdate = updateInfo;
    }

    // Lets the progress listeners outside this class report progress.
    public static void publishDownloadProgress(UpdateDownloadTask task, Integer[] values) {
        task.publishProgress(values);
    }

    public static void publishRetryProgress(UpdateDownloadTask task, Integer[] values) {
        task.publishProgress(values);
    }

    @Override
    public final File doInBackground(Void[] unused) {
        final MainActivity owner = activity;
        // A finishing or destroyed activity makes the task return null without setting error.
        if (owner.isFinishing() || owner.isDestroyed()) return null;
        try {
            return MainActivity.ApiClient.downloadUpdate(updateInfo, prepareUpdatesDirectory(), new ProgressForwarder(this));
        } catch (Exception first) {
            if (owner.isFinishing() || owner.isDestroyed()) return null;
            if (allowRetry && isRemoteExpired(first)) {
                owner.invalidateUpdateCache();
                MainActivity.logEvent(owner, "update_download", "更新安装包地址已失效，重新获取最新更新配置：" + MainActivity.textOrDefault(first.getMessage(), ""));
                publishProgress(-1);
                try {
                    MainActivity.UpdateResult result = MainActivity.fetchLatestUpdate(15000, MainActivity.updateConfigUrl);
                    // A null result is replaced by a new ConfigParser, so it goes through the same
                    // completeness check as a fetched one.
                    MainActivity.ConfigParser latest = result == null ? new MainActivity.ConfigParser() : result.config;
                    if (owner.isFinishing() || owner.isDestroyed()) return null;
                    if (latest == null || !latest.isComplete()) {
                        error = new RuntimeException("旧更新包已失效，重新获取最新版本失败：更新配置不完整");
                        return null;
                    }
                    // The refetched version must be strictly newer; an equal versionCode counts as
                    // already up to date.
                    if (latest.versionCode <= owner.currentVersionCode()) {
                        error = new RuntimeException("旧更新包已失效，重新获取后当前已是最新版本");
                        return null;
                    }
                    currentUpdate = latest;
                    owner.saveUpdateInfo(latest);
                    MainActivity.logEvent(owner, "update_download", "已重新获取最新版本：" + latest.versionName + "，versionCode=" + latest.versionCode);
                    // A second failure is stored as the error with no further retry.
                    return MainActivity.ApiClient.downloadUpdate(latest, prepareUpdatesDirectory(), new ProgressForwarder2(this));
                } catch (Exception second) {
                    error = second;
                    return null;
                }
            }
            error = first;
            return null;
        }
    }
    private File prepareUpdatesDirectory() {
        File directory = new File(activity.getFilesDir(), "updates");
        if (!directory.exists()) {
            // Any failure to create the directory is ignored and the path is returned anyway.
            try { directory.mkdirs(); } catch (Exception ignored) {}
        }
        return directory;
    }
    // An HTTP status exception decides on its own; otherwise the messages along the cause chain are searched.
    private static boolean isRemoteExpired(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof MainActivity.ApiClient.HttpException) {
                int status = ((MainActivity.ApiClient.HttpException) current).statusCode;
                // The first HttpException in the chain decides alone: a 500 whose cause message
                // contains HTTP 404 returns false.
                return status == 404 || status == 410;
            }
            String message = current.getMessage();
            if (message != null && (message.contains("HTTP 404") || message.contains("HTTP 410"))) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }
    @Override
    public final void onProgressUpdate(Integer[] values) {
        final MainActivity owner = activity;
        if (owner.isFinishing() || owner.isDestroyed()) return;
        // The value is clamped to 0..100, for example 150 shows 100%; a negative value instead
        // shows the refetch notice and leaves the bar unchanged.
        int progress = values == null || values.length == 0 ? 0 : Math.max(0, Math.min(100, values[0]));
        String message;
        if (values != null && values.length > 0 && values[0] < 0) {
            message = "正在重新获取最新版本";
        } else {
            progressBar.setProgress(progress);
            message = "正在下载更新 " + progress + "%";
        }
        statusView.setText(message);
    }
    @Override
    public final void onPostExecute(File file) {
        final MainActivity owner = activity;
        // updateDownloading is cleared before the activity check, so it resets even when no UI
        // follows.
        owner.updateDownloading = false;
        if (owner.isFinishing() || owner.isDestroyed()) return;
        if (dialog.isShowing()) dialog.dismiss();
        if (file == null || error != null) {
            // A null file with no stored error, such as when the activity was closing during the
            // download, gets the generic failure text.
            String message = error == null ? "下载失败" : error.getMessage();
            // The failure is reported against the original updateInfo, even when a retry had
            // switched to a newer config.
            owner.showUpdateDownloadFailed(updateInfo, message);
            return;
        }
        owner.downloadedUpdateFile = file;
        owner.downloadedUpdateInfo = currentUpdate;
        owner.installDownloadedUpdate();
    }
}
