/*
 * Deferred runnable with two behaviours, chosen by the constructor that built it. Mode 0 asks a
 * timer controller to play a prompt. It does so only if the controller is still current for its
 * store and generation, and the store's running timer is the same one that was captured. Mode 1
 * logs the account out after an auth error, but only if the session generation and the stored
 * owner still match the values captured when it was queued.
 */
package com.jalnevia.app;

import android.content.Context;

public final class DeferredTaskRunnable implements Runnable {
    /**
     * Set by the constructor. With 0, host, argument and extra hold a TimerController, an
     * AccountStore and a ClockTimerData.RunningTimer. With 1, they hold a Context, a detail string and an
     * ApiException, and text holds the account.
     */
    public final int mode;
    public final long generation;
    public final String text;
    public final Object host;
    public final Object argument;
    public final Object extra;

    public DeferredTaskRunnable(long generation, String text, Context host, String argument,
            MainActivity.ApiClient.ApiException extra) {
        this.mode = 1;
        this.generation = generation;
        this.text = text;
        this.host = host;
        this.argument = argument;
        this.extra = extra;
    }

    public DeferredTaskRunnable(TimerController host, AccountStore argument, long generation, ClockTimerData.RunningTimer extra,
            String text) {
        this.mode = 0;
        this.host = host;
        this.argument = argument;
        this.generation = generation;
        this.extra = extra;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                TimerController controller = (TimerController) this.host;
                AccountStore store = (AccountStore) this.argument;
                ClockTimerData.RunningTimer expected = (ClockTimerData.RunningTimer) this.extra;
                if (controller.isCurrent(store, this.generation)) {
                    try {
                        ClockTimerData.RunningTimer current = store.getRecord();
                        // A timer counts as the same only if both id and start time match, so a
                        // timer restarted with the same id does not get the old prompt.
                        if (current != null && current.id.equals(expected.id)
                                && current.startedAt == expected.startedAt) {
                            controller.requestPlayback(this.text, null);
                        }
                    } catch (Exception e) {
                        TimerController.errorMessage = "计时状态读取失败，请重试。";
                    }
                }
                return;
            }
            default: {
                Context context = (Context) this.host;
                String detail = (String) this.argument;
                MainActivity.ApiClient.ApiException error = (MainActivity.ApiClient.ApiException) this.extra;
                // text holds the account captured at queue time. A session change, or a different
                // signed-in owner, cancels the logout.
                if (this.generation == SessionManager.generation
                        && this.text.equals(ListenProgressStore.readOwner(context))) {
                    // The logout runs while holding the session prefs lock, so it cannot run at
                    // the same time as other code that holds that lock.
                    synchronized (SessionManager.prefsLock) {
                        AccountSessions.logoutOnAuthError(context, detail, error);
                    }
                }
                return;
            }
        }
    }
}
