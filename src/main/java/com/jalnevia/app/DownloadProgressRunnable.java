/*
 * Posts a download progress line such as 3/10 to the clock page status, but only while the same
 * download is still running and shown.
 */
package com.jalnevia.app;

public final class DownloadProgressRunnable implements Runnable {

    public final MainActivity.ItemCallbackImpl context;
    public final int current;
    public final int total;

    public DownloadProgressRunnable(MainActivity.ItemCallbackImpl callback, int current, int total) {
        this.context = callback;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        MainActivity.ItemCallbackImpl context = this.context;
        // A different download id, an inactive download, a hidden clock page or a status area that
        // cannot be shown drops the update silently.
        if (context.expectedId != context.activity.clockDownloadId || !context.activity.clockDownloadActive || !context.activity.isClockPageShown() || !MainActivity.canShowClockStatus(context.activity)) return;
        context.activity.showClockStatus("正在下载并校验好追时钟素材，" + this.current + "/" + this.total + "。");
    }
}
