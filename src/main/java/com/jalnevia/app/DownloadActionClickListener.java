/*
 * Runs the action picked from a download record's menu: copying or sharing a text chosen by the
 * status, or deleting the record from storage. Deletion loads every stored record from
 * DownloadStore, removes the matching ones and writes the list back. It then reloads the download
 * view for the same status and confirms with a toast.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Item 0 copies the text, item 1 shares it, and item 2 deletes the record. The status picks the
 * text: failure details, save path or general download info.
 */
public final class DownloadActionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    /**
     * Compared against "failed" and "success"; any other value, including null, selects the
     * general download info.
     */
    public final String action;

    public final MainActivity.DownloadRecord record;

    public DownloadActionClickListener(final MainActivity.DownloadRecord downloadRecord,
                                       final MainActivity mainActivity, final String status) {
        activity = mainActivity;
        action = status;
        record = downloadRecord;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            if ("failed".equals(action)) {
                activity.copyToClipboard("下载失败信息", MainActivity.describeDownloadFailure(activity, record), null);
            } else if ("success".equals(action)) {
                activity.copyToClipboard("下载保存路径", MainActivity.orDefault(record.filePath, ""), null);
            } else {
                activity.copyToClipboard("下载信息", MainActivity.describeDownload(activity, record), null);
            }
        } else if (which == 1) {
            if ("failed".equals(action)) {
                activity.shareText("下载失败信息", MainActivity.describeDownloadFailure(activity, record));
            } else if ("success".equals(action)) {
                activity.shareText("下载保存路径", MainActivity.orDefault(record.filePath, ""));
            } else {
                activity.shareText("下载信息", MainActivity.describeDownload(activity, record));
            }
        } else if (which == 2) {
            // Load, filter and save run while holding both the activity monitor and
            // DownloadStore.RECORDS_LOCK. The nested re-entry works because Java monitors are reentrant.
            String recordId = record.id;
            synchronized (activity) {
                String normalizedId = MainActivity.orDefault(recordId, "");
                // A null or empty id skips storage entirely, so no record is removed, yet the
                // reload and toast below still run.
                if (normalizedId.length() != 0) {
                    synchronized (DownloadStore.RECORDS_LOCK) {
                        ArrayList<MainActivity.DownloadRecord> records = DownloadStore.loadRecords(activity);
                        // Drop the matching record and any empty entries
                        for (int index = records.size() - 1; index >= 0; index--) {
                            MainActivity.DownloadRecord existing = records.get(index);
                            if (existing != null && !normalizedId.equals(existing.id)) {
                                continue;
                            }
                            records.remove(index);
                        }
                        synchronized (activity) {
                            synchronized (DownloadStore.RECORDS_LOCK) {
                                DownloadStore.persistRecords(activity, records);
                            }
                        }
                    }
                }
            }
            // The reload and toast run after both locks have been released.
            MainActivity.reloadDownloads(activity, action);
            activity.showToast("已删除这条下载记录。");
        }
    }
}
