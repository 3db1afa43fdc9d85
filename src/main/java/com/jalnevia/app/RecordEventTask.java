/*
 * The screen mode, user id, session generation and token are captured when this is created. run()
 * compares each with the activity's live value and does nothing on any mismatch, so a runnable
 * made for an older screen, user or session has no effect.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

/** Schedules alarm 4 for now if the activity is still on the screen, account, token and page this task was made for. */
public final class RecordEventTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String accountId;
    public final long version;
    public final String token;
    public final LinearLayout anchorView;
    public RecordEventTask(
            final MainActivity activity,
            final int mode,
            final String accountId,
            final long version,
            final String token,
            final LinearLayout anchorView) {
        this.activity = activity;
        this.mode = mode;
        this.accountId = accountId;
        this.version = version;
        this.token = token;
        this.anchorView = anchorView;
    }

    @Override
    public final void run() {
        final View anchor = anchorView;
        // By && precedence, a null anchor passes. A non-null anchor must be the content root and
        // still sit under the window's decor view.
        if (!activity.isFinishing()
                && !activity.isDestroyed()
                && mode == activity.screenMode
                && accountId.equals(AccountStore.currentUserId(activity))
                && version == SessionManager.generation
                && token.equals(activity.activeToken)
                && (anchor == null || anchor == activity.contentRoot
                && anchor.getRootView() == activity.getWindow().getDecorView())) {
            final long now = System.currentTimeMillis();
            ClockScheduler.scheduleAlarm(activity, 4, now);
        }
    }
}
