/*
 * The constructor's argument order chooses the role. The (Context, CompletableFuture) form records
 * a download cancellation and completes the future, normally or with the exception. If recording
 * threw, it posts the other form to the main handler. The other form works under
 * EpisodeDownloadService.LOCK, and only while this future is still the pending task and the state
 * is cancelling: it swaps in a copy of the state that carries a message, then broadcasts the
 * state-change intent.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CompletableFuture;

public final class DownloadStateRunnable implements Runnable {
    public final int mode;
    public final Context context;
    public final CompletableFuture future;
    public DownloadStateRunnable(Context context, CompletableFuture future) {
        mode = 0;
        this.context = context;
        this.future = future;
    }
    public DownloadStateRunnable(CompletableFuture future, Context context) {
        mode = 1;
        this.future = future;
        this.context = context;
    }
    @Override
    public final void run() {
        switch (mode) {
case 0: {
Context context = this.context;
RuntimeException exception;
try {
DownloadStore.recordCancellation(context);
exception = null;
}
catch (RuntimeException runtimeException) {
exception = runtimeException;
}
CompletableFuture completableFuture = future;
// The future is completed before the follow-up is posted, so anyone waiting on it sees the failure
// at once.
if (exception == null) {
completableFuture.complete(null);
} else {
completableFuture.completeExceptionally(exception);
}
if (exception == null) return;
EpisodeDownloadService.mainHandler.post(new DownloadStateRunnable(completableFuture, context));
return;
}
default: {
CompletableFuture future = this.future;
Context context = this.context;
synchronized (EpisodeDownloadService.LOCK) {
// This check keeps the run from overwriting state that belongs to a newer task or to a download
// that is no longer cancelling.
if (EpisodeDownloadService.pendingTask != future || !EpisodeDownloadService.currentState.cancelling) {
    return;
}
EpisodeDownloadService.DownloadState state = EpisodeDownloadService.currentState;
// The new state copies every field of the old one and sets the message.
EpisodeDownloadService.currentState = new EpisodeDownloadService.DownloadState(state.active, true, state.progress, state.completedCount, state.totalCount, state.albumName, state.currentItem, "\u65e0\u6cd5\u4fdd\u5b58\u4e0b\u8f7d\u7ec8\u6b62\u72b6\u6001\uff0c\u8bf7\u91cd\u8bd5\u3002");
}
try {
    // setPackage limits the broadcast to receivers inside this app.
    context.sendBroadcast(new Intent("com.jalnevia.app.action.EPISODE_DOWNLOAD_STATE").setPackage(context.getPackageName()));
}
catch (RuntimeException runtimeException) {
    // a failed broadcast is ignored
}
}
        }
    }
}
