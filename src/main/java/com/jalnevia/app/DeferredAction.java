/*
 * A multi-purpose Runnable whose kind selects one of three jobs, with the six untyped slots cast
 * differently per kind, so the constructor argument order must match the casts in run. Kind 0
 * finishes starting a download batch under the download service lock, then either reports success
 * to the callback or hands the error to a background task. Kind 1 closes out a batch playlist add
 * by re-enabling the UI and showing a result dialog. Any other kind bumps a shared counter and
 * disables three option pickers and two buttons.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    public DeferredAction(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Throwable error = (Throwable) this.first;
                DownloadStore.DownloadBatch batch = (DownloadStore.DownloadBatch) this.third;
                // All reads and writes of the service's static download state happen while holding
                // LOCK, so the checks and the state change cannot interleave with other code that
                // also synchronizes on it.
                synchronized (EpisodeDownloadService.LOCK) {
                    // An error passed in takes precedence; only when there is none is the
                    // service's recorded notification error adopted.
                    if (error == null) {
                        error = EpisodeDownloadService.notificationError;
                    }
                    try {
                        // With no error yet, a stop request or a false answer from the supplier
                        // turns the start into a cancellation; if the supplier itself throws, that
                        // throwable becomes the error.
                        if (error == null && (EpisodeDownloadService.stopRequested || !((BooleanSupplier) this.second).getAsBoolean())) {
                            error = new CancellationException("下载已取消或登录权限已失效");
                        }
                    } catch (Throwable e) {
                        error = e;
                    }
                    if (error == null) {
                        // The batch is stored as the task to resume and the published state is
                        // built from it. If a service instance exists, it takes the batch at once,
                        // clears the pending resume task and its cancel flag, and broadcasts the
                        // new state.
                        EpisodeDownloadService.resumeTask = batch;
                        EpisodeDownloadService.setState(EpisodeDownloadService.DownloadState.fromTask(batch), Boolean.TRUE);
                        EpisodeDownloadService episodeDownloadService = EpisodeDownloadService.instance;
                        if (episodeDownloadService != null) {
                            EpisodeDownloadService.resumeTask = null;
                            episodeDownloadService.cancelRequested = false;
                            episodeDownloadService.broadcastState();
                            // Only the caller that flips finishing from false to true queues the
                            // worker, so a start while a worker is already running does not queue
                            // a second one.
                            if (episodeDownloadService.finishing.compareAndSet(false, true)) {
                                episodeDownloadService.worker.execute(new EpisodeDownloadRunnable(episodeDownloadService));
                            }
                        }
                    }
                    if (error == null) {
                        EpisodeDownloadService.taskActive = false;
                    }
                }
                // Outside the lock, success calls the callback with a null error; a failure goes
                // to a pool thread together with the batch, error, context, handler and callback.
                if (error == null) {
                    ((DownloadCallbacks) this.fourth).onError(null);
                    return;
                } else {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new DeferredUiRunnable(batch, error, (Context) this.fifth, (Handler) this.sixth, (EpisodeDownloadService.StartCallback) this.fourth, 1));
                    return;
                }
            }
            case 1: {
                PlaylistApi playlistApi = (PlaylistApi) this.first;
                AppDialog dialog = (AppDialog) this.second;
                // The dialog is removed from the busy set first, so it is dropped even when the
                // host or the dialog is no longer usable.
                playlistApi.busyDialogs.remove(dialog);
                MainActivity.ActivityGate host = (MainActivity.ActivityGate) playlistApi.host;
                // The UI is touched only while the host is alive and the dialog is still active;
                // otherwise the result text is dropped.
                if (host.isAlive() && dialog.isActive()) {
                    ((Button) this.third).setEnabled(true);
                    TextSetter.setTextIfChanged((TextView) this.fourth, (String) this.fifth);
                    AppDialog.Builder builder = host.createBuilder();
                    builder.title = "批量加入歌单结果";
                    builder.message = (String) this.sixth;
                    playlistApi.registerDialog(ai.onnxruntime.a_2.e(builder, -2, "返回", null, builder));
                    return;
                }
                return;
            }
            default: {
                // This one-element array is a mutable counter shared with the code that built the
                // action; each run adds one before the controls are disabled.
                int[] counter = (int[]) this.first;
                ExecutorService executorService = WidgetFactory.executor;
                counter[0] = counter[0] + 1;
                WidgetFactory.OptionPicker optionPicker = (WidgetFactory.OptionPicker) this.second;
                optionPicker.enabled = false;
                optionPicker.button.setEnabled(false);
                WidgetFactory.OptionPicker optionPicker2 = (WidgetFactory.OptionPicker) this.third;
                optionPicker2.enabled = false;
                optionPicker2.button.setEnabled(false);
                WidgetFactory.OptionPicker optionPicker3 = (WidgetFactory.OptionPicker) this.fourth;
                optionPicker3.enabled = false;
                optionPicker3.button.setEnabled(false);
                ((Button) this.fifth).setEnabled(false);
                ((Button) this.sixth).setEnabled(false);
                return;
            }
        }
    }
}
