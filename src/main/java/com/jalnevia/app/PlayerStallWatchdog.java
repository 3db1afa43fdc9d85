package com.jalnevia.app;

import app.callback.DelayedTask;
import app.callback.PlayerHolder;

/**
 * A self-rescheduling check for one player. It stops once the token, holder or playState 3 no
 * longer match, or once the activity is released.
 */
public final class PlayerStallWatchdog implements Runnable {

    public final MainActivity activity;

    public final int token;

    public final DelayedTask task;

    public PlayerStallWatchdog(int token,
                               DelayedTask task,
                               MainActivity activity) {
        this.activity = activity;
        this.token = token;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.token == this.activity.activeToken
                && this.activity.playerHolder == this.task
                && this.activity.playState == 3) {
            try {
                MainActivity.runWatchdogCheck(this.token, this.task, this.activity);
                // Rechecked after runWatchdogCheck so a state change during the check ends the
                // loop instead of reposting.
                if (this.token != this.activity.activeToken
                        || this.activity.playerHolder != this.task
                        || this.activity.playState != 3
                        || this.activity.released) {
                    return;
                }
                // Polls every 1000 ms while the holder's status is 2, otherwise every 6000 ms.
                this.activity.handler.postDelayed(this,
                        ((PlayerHolder) this.task).getStatus() == 2
                                ? 1000L
                                : 6000L);
            } catch (Exception error) {
                // An exception is logged and not reposted, which ends the watchdog.
                MainActivity.logEvent(this.activity,
                        "player_stall_watchdog_failed",
                        "playerId=" + this.token + ", error="
                                + MainActivity.formatError(error));
            }
        }
    }
}
