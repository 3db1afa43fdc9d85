/*
 * Handles completion of an AccountStore operation for the clock schedule. Any error other than
 * cancellation sets TimerController.errorMessage. On success it either enqueues a clock task that
 * carries the handler and onDone, in alarm mode, or posts a service refresh. In alarm mode it
 * returns without running onDone. On every other path, including a Throwable escaping the inner
 * block, it removes any posted onDone and runs it exactly once here.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.CancellationException;

import app.audio.TransferDoneCallback;
import tasks.HandlerRunnable;

public final class StateResultCallback implements AccountStore.FailureListener {
    public final boolean useAlarm;
    public final Context context;
    public final Handler handler;
    public final Runnable onDone;

    public StateResultCallback(boolean useAlarm, Context context, Handler handler,
                        TransferDoneCallback onDone) {
        this.useAlarm = useAlarm;
        this.context = context;
        this.handler = handler;
        this.onDone = onDone;
    }

    @Override
    public void onFailure(AccountStore store, Exception error) {
        try {
            try {
                if (error != null) {
                    // Cancellation sets no message but still finishes through onDone below.
                    if (!(error instanceof CancellationException)) {
                        TimerController.errorMessage = "报时计划读取失败，请检查存储后重试。";
                    }
                } else {
                    boolean handledByService;
                    if (useAlarm) {
                        // onDone travels inside the queued task, which is why this path returns
                        // without finishing here.
                        JalneviaClockAlarms.enqueueClockTask(context, new HandlerRunnable(handler, onDone, 19));
                        handledByService = true;
                    } else {
                        JalneviaClockService.postRefresh(context);
                        handledByService = false;
                    }
                    // 闹钟模式下结束 UI 的回调已交给排队的任务
                    if (handledByService) {
                        return;
                    }
                }
            } catch (Exception refreshError) {
                // A failure from enqueueing or refreshing sets its own message, then falls through
                // to onDone.
                TimerController.errorMessage = "报时计划更新失败，请检查权限和存储后重试。";
            }
        } catch (Throwable fatal) {
            // A Throwable still finishes the UI before it is rethrown.
            handler.removeCallbacks(onDone);
            onDone.run();
            throw fatal;
        }
        // Removing queued copies first keeps onDone from running a second time from the handler.
        handler.removeCallbacks(onDone);
        onDone.run();
    }
}
