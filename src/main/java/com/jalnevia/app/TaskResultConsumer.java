/*
 * Handles the result of a TimerPage operation tracked by the page's saving flag. The result is
 * dropped unless the activity is still alive, the same user is signed in and the session
 * generation still equals startedAt. After that the page data is refreshed. The error is shown, or
 * the follow-up job run, only if the original container is still the page root in the current
 * window and any given dialog is still active.
 */
package com.jalnevia.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

public final class TaskResultConsumer implements Consumer {

    public final TimerPage host;

    public final String text;

    public final long startedAt;

    public final LinearLayout container;

    public final AppDialog helper;

    public final TextView label;

    public final TimerPage.Job callback;

    public TaskResultConsumer(TimerPage host, String userId, long startedAt,
            LinearLayout container, AppDialog dialogRunnable, TextView statusText,
            TimerPage.Job callback) {
        this.host = host;
        this.text = userId;
        this.startedAt = startedAt;
        this.container = container;
        this.helper = dialogRunnable;
        this.label = statusText;
        this.callback = callback;
    }

    @Override
    public void accept(Object result) {
        TimerPage host = this.host;
        String text = this.text;
        long startedAt = this.startedAt;
        LinearLayout container = this.container;
        AppDialog helper = this.helper;
        TextView label = this.label;
        TimerPage.Job callback = this.callback;
        // The result is either null for success or the exception that ended the operation.
        Exception ex = (Exception) result;
        // Cleared before any early return, so the flag never stays set when the result is dropped.
        host.saving = false;
        boolean active = !host.activity.isFinishing()
                && !host.activity.isDestroyed()
                && text.equals(AccountStore.currentUserId(host.activity))
                && startedAt == SessionManager.generation;
        if (!active) {
            return;
        }
        if (host.store != null && host.data != null) {
            host.refreshUi();
        }
        // These are identity comparisons: a rebuilt root layout or a container in another window
        // means the UI this result belongs to is gone.
        if (host.rootLayout != container
                || container.getRootView() != host.activity.getWindow().getDecorView()) {
            return;
        }
        // A null helper skips this check; a dialog that is no longer active drops the result.
        if (helper != null && !helper.isActive()) {
            return;
        }
        try {
            // Rethrowing sends both the operation's own failure and any failure from
            // callback.run() to the same label update. An exception without a message shows the
            // generic text instead.
            if (ex != null) throw ex;
            label.setText("");
            callback.run();
        } catch (Exception failure) {
            label.setText(failure.getMessage() == null
                    ? "操作已失效，请重新操作。" : failure.getMessage());
        }
    }
}
