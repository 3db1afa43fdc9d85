/*
 * Handles the confirm button of the stop-download dialog: it asks EpisodeDownloadService to cancel
 * and only then marks the stop and closes the dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final DialogInterface dialog;

    public CancelDownloadListener(MainActivity activity, DialogInterface dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            EpisodeDownloadService.cancelDownload(activity);
        } catch (RuntimeException e) {
            activity.showMessageDialog("终止下载失败", e.getMessage());
            return;
        }
        activity.downloadStopRequested = true;
        // The dialog is null-checked, and any exception from dismissing it is ignored so the
        // confirmation message still appears.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        activity.showMessage("正在终止下载。");
    }
}
