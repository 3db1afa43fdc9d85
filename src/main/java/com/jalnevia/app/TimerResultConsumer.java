/*
 * Finishes a dialog's background operation. It always clears the shared running flag first. It
 * then acts only if the dialog is still active, the current user id still equals expectedKey and
 * SessionManager.generation still equals the captured value. In that case it re-enables the
 * controls and either dismisses the dialog when the result is null or shows the error in
 * messageView. Kind 0 also re-enables a ListView, and kind 1 runs an optional action after a
 * successful dismiss.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public final class TimerResultConsumer implements Consumer {
    public final int kind;

    /**
     * A one-element array shared with the code that started the work. It is cleared on every
     * result, including stale ones.
     */
    public final boolean[] running;

    public final AppDialog dialog;

    public final String expectedKey;

    public final MainActivity activity;

    /**
     * The value of SessionManager.generation captured when the work began; the second constructor
     * names it generation.
     */
    public final long expectedTime;

    public final Button confirmButton;

    public final Object actionTarget;

    public final TextView messageView;

    public TimerResultConsumer(boolean[] running, AppDialog dialog, String expectedKey, MainActivity activity, long expectedTime, ListView listView, Button confirmButton, TextView progressMessageView) {
        this.kind = 0;
        this.running = running;
        this.dialog = dialog;
        this.expectedKey = expectedKey;
        this.activity = activity;
        this.expectedTime = expectedTime;
        this.actionTarget = listView;
        this.confirmButton = confirmButton;
        this.messageView = progressMessageView;
    }

    public TimerResultConsumer(boolean[] running, AppDialog dialog, String expectedKey, MainActivity activity, long generation, Button confirmButton, Runnable action, TextView progressMessageView) {
        this.kind = 1;
        this.running = running;
        this.dialog = dialog;
        this.expectedKey = expectedKey;
        this.activity = activity;
        this.expectedTime = generation;
        this.confirmButton = confirmButton;
        this.actionTarget = action;
        this.messageView = progressMessageView;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        String message;
        switch (i) {
            case 0:
                this.running[0] = false;
                // A result that arrives after the dialog has closed, the account has changed or
                // the generation has moved on is dropped once the flag is cleared.
                if (this.dialog.isActive() && this.expectedKey.equals(AccountStore.currentUserId(this.activity)) && this.expectedTime == SessionManager.generation) {
                    ListView list = (ListView) this.actionTarget;
                    list.setEnabled(true);
                    this.confirmButton.setEnabled(true);
                    Exception exception = (Exception) obj;
                    if (exception == null) {
                        this.dialog.dismiss();
                    } else {
                        // An exception with a null message shows a fixed fallback text instead.
                        if (exception.getMessage() == null) {
                            message = "\u64cd\u4f5c\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002";
                        } else {
                            message = exception.getMessage();
                        }
                        this.messageView.setText(message);
                    }
                }
                break;
            default:
                this.running[0] = false;
                if (this.dialog.isActive() && this.expectedKey.equals(AccountStore.currentUserId(this.activity)) && this.expectedTime == SessionManager.generation) {
                    final Runnable action = (Runnable) this.actionTarget;
                    Exception exception = (Exception) obj;
                    this.confirmButton.setEnabled(true);
                    if (exception == null) {
                        this.dialog.dismiss();
                        // The action runs only on success, only after the dialog is dismissed, and
                        // is skipped when null.
                        if (action != null) {
                            action.run();
                        }
                    } else {
                        // A CancellationException gets its own message. Any other error shows a
                        // fixed prefix followed by the exception's message.
                        if (exception instanceof CancellationException) {
                            message = "\u8ba1\u65f6\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u3002";
                        } else {
                            message = "\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff0c\u8ba1\u65f6\u4ecd\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5\u3002" + exception.getMessage();
                        }
                        this.messageView.setText(message);
                    }
                }
                break;
        }
    }
}
