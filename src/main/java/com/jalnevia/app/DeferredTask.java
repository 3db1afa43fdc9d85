/*
 * Mode 2 runs ActivityReporter's report. Modes 0 and 1 read TimerPage.SCHEDULER and all others
 * NovelSearchPanel.SOURCES, which makes Java initialize that class if it has not been initialized
 * yet.
 */
package com.jalnevia.app;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class DeferredTask implements Runnable {
    public final int mode;

    public DeferredTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ScheduledThreadPoolExecutor executor = TimerPage.SCHEDULER;
                break;
            case 1:
                executor = TimerPage.SCHEDULER;
                break;
            case 2:
                ActivityReporter.runReport();
                break;
            default:
                String[] sources = NovelSearchPanel.SOURCES;
        }
    }
}
