/*
 * Runs on a background thread. It downloads every model file and reports progress through a
 * ProgressPoster, activates the model directory, and checks that an OcrEngine can be built from
 * it. The shared CancelToken is checked between steps, and the shouldContinue supplier can cancel
 * it mid-run. Except for an early return, the outcome is always posted as one VoiceSettingsTask on
 * the handler.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Downloads and loads the subtitle-recognition model off the main thread, then
 * posts the outcome back through the handler.
 */
public final class SubtitleComponentInstaller implements Runnable {
    public final OcrModelManager.CancelToken download;
    public final BooleanSupplier shouldContinue; public final Activity activity; public final Handler handler;
    public final boolean[] cancelled; public final OcrModelManager.CancelToken[] downloads;
    public final TextView statusText; public final ProgressBar progressBar;
    public final Button actionButton, secondaryButton;
    public final Runnable onDone;
    public SubtitleComponentInstaller(OcrModelManager.CancelToken dl, BooleanSupplier c, Activity a, Handler h,
                      boolean[] cancelled, OcrModelManager.CancelToken[] downloads, TextView status, ProgressBar pb,
                      Button secondary, Button action, Runnable done) {
        download = dl; shouldContinue = c; activity = a; handler = h; this.cancelled = cancelled;
        this.downloads = downloads; statusText = status; progressBar = pb;
        secondaryButton = secondary; actionButton = action; onDone = done;
    }

    @Override public final void run() {
        boolean ok; String message;
        try {
            download.throwIfCancelled();
            // If shouldContinue is false before the download starts, the method returns without
            // posting any result.
            if (!shouldContinue.getAsBoolean()) return;
            OcrModelManager manager = OcrModelManager.getInstance(activity);
            manager.downloadAll(download, new ProgressPoster(handler, shouldContinue, cancelled,
                    download, downloads, statusText, progressBar));
            // If shouldContinue turned false during the download, the token is marked cancelled
            // and any open request is cancelled. The throwIfCancelled call that follows then sends
            // control to the catch with the cancelled message.
            if (!shouldContinue.getAsBoolean()) {
                download.cancelled.set(true);
                var request = download.call;
                if (request != null) {
                    request.cancel();
                }
            }
            download.throwIfCancelled();
            // The engine is built and closed right away, which only checks that the activated
            // model loads.
            OcrEngine e = new OcrEngine(manager.activateModelDir(download)); e.close();
            download.throwIfCancelled();
            ok = true;
            message = "字幕识别组件已就绪，可在视频菜单中开启字幕识别。";
        } catch (Throwable t) {
            ok = false;
            message = download.cancelled.get()
                    ? "下载已取消，已完成文件会保留，稍后可继续下载。"
                    : "下载或加载失败，请重试；如果仍失败，请重启好追。";
        }
        handler.post(new VoiceSettingsTask(shouldContinue, download, downloads, ok,
                message, cancelled, statusText, secondaryButton, actionButton, progressBar, onDone));
    }
}
