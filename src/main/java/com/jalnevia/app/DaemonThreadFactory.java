package com.jalnevia.app;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads named after the executor that owns them, so background saves and
 * downloads never keep the process alive and show up by name in thread dumps.
 */
public final class DaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public DaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String name;
        switch (kind) {
            case 0:
                // AccountStore's debounced saves of the clock timer state.
                name = "clock-store-save";
                break;
            case 1:
                // AudioPathProvider's Dou Dizhu audio bundle downloads and checks.
                name = "doudizhu-audio-download";
                break;
            case 2:
                // IoExecutor: file work that must run one job at a time, in order.
                name = "jalnevia-io";
                break;
            case 4:
                // JalneviaClockAlarms: scheduling and cancelling the hourly announcement alarm.
                name = "clock-alarm-schedule";
                break;
            default:
                name = "jalnevia-worker";
                break;
        }
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
