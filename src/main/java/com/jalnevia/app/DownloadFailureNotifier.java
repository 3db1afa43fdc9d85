package com.jalnevia.app;

public final class DownloadFailureNotifier implements Runnable {
            public final MainActivity.ItemCallbackImpl task;
            public final String message;

            public DownloadFailureNotifier(MainActivity.ItemCallbackImpl task, String message) {
                this.task = task;
                this.message = message;
            }

            @Override
            public final void run() {
                // Acts only if this download still matches the current token and is still pending.
                // A failure from a superseded download is ignored.
                if (task.expected == task.activity.downloadToken && task.activity.clockDownloadPending) {
                    task.activity.clockDownloadPending = false;
                    boolean alarmWanted = task.activity.isClockWanted();
                    task.activity.clockDownloadTask = null;
                    task.activity.clockDownloading = false;
                    // A null message falls back to a generic text. The line is kept for the
                    // settings page in place of the last progress line, so a page built later
                    // shows that preparation failed.
                    String notice = "好追时钟未启用：" + MainActivity.orDefault(message, "素材下载失败。");
                    if (alarmWanted) task.activity.statusSource = notice;
                    // A notice is shown only when the alarm was wanted and notices are allowed.
                    if (alarmWanted && MainActivity.canShowNotice(task.activity)) {
                        task.activity.showNotice(notice);
                    }
                }
            }
        }
