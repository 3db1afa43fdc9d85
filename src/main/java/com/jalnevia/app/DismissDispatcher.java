/*
 * A single dialog dismiss listener whose kind picks one of five cleanups, with both untyped fields
 * cast per kind. The kinds post an update for a still-visible view, count dismissals and clear the
 * activity's showing flag, clear a timer page's pending task, return focus to a view, or cancel an
 * OCR model operation.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object first;
    public final Object second;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ((AiChatPage) this.first).getClass();
                if (((View) this.second).isShown()) {
                    AiChatPage.postUpdate((View) this.second);
                    return;
                }
                return;
            case 1:
                int[] counter = (int[]) this.first;
                counter[0] = counter[0] + 1;
                ((MainActivity) this.second).dialogShowing = false;
                return;
            case 2:
                TimerPage timerPage = (TimerPage) this.first;
                // The pending task is cleared only if it is still the one this listener was
                // created with, so a newer task set afterwards survives the dismiss.
                if (timerPage.pendingTask == ((Runnable) this.second)) {
                    timerPage.pendingTask = null;
                    return;
                }
                return;
            case 3:
                ((MainActivity) this.first).getClass();
                // Focus is moved back only to a view that exists and is still on screen.
                if (((View) this.second) != null && ((View) this.second).isShown()) {
                    ((MainActivity) this.first).requestFocusFor((View) this.second);
                    return;
                }
                return;
            default:
                OcrModelManager.CancelToken[] tokens = (OcrModelManager.CancelToken[]) this.second;
                ExecutorService executorService = BackgroundExecutor.executor;
                ((AtomicBoolean) this.first).set(false);
                OcrModelManager.CancelToken cancelToken = tokens[0];
                if (cancelToken != null) {
                    cancelToken.cancelled.set(true);
                    okhttp3.Call handle = cancelToken.call;
                    if (handle != null) {
                        handle.cancel();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public DismissDispatcher(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }
}
