/*
 * Calls ClockScheduler.releaseSession for the held alarm session with flags chosen by mode. Mode 1
 * passes (true, false); mode 0 and every other mode pass (false, true).
 */
package com.jalnevia.app;

public final class DelegatedActionRunnable implements Runnable {

    public final int mode;

    public final ClockScheduler.AlarmSession holder;

    public DelegatedActionRunnable(ClockScheduler.AlarmSession holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ClockScheduler.releaseSession(holder, false, true);
                break;
            case 1:
                ClockScheduler.releaseSession(holder, true, false);
                break;
            default:
                // getClass() here only forces a NullPointerException if holder is null, before the
                // release call is made.
                holder.getClass();
                ClockScheduler.releaseSession(holder, false, true);
                break;
        }
    }
}
