/*
 * Lets a caller force initialization of a chosen class on whichever thread runs this task. The
 * type code picks the class: 0 and 1 read from TimerPage, 2 from BackgroundExecutor, 4 from
 * MainActivity, and 5 or any value outside 0 to 4 from NovelSearchPanel.
 */
package com.jalnevia.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class TaskRunnable3 implements Runnable {
    public final int type;

    public TaskRunnable3(int type) {
        this.type = type;
    }

    // Each branch only reads a static field, which loads the owning class.
    @Override
    public final void run() {
        switch (type) {
            case 0: {
                ScheduledThreadPoolExecutor executor = TimerPage.SCHEDULER;
                return;
            }
            case 1: {
                ScheduledThreadPoolExecutor executor = TimerPage.SCHEDULER;
                return;
            }
            case 2: {
                ExecutorService executor = BackgroundExecutor.executor;
                return;
            }
            // The only branch that touches no class.
            case 3:
                break;
            case 4: {
                String tag = MainActivity.TAG;
                break;
            }
            case 5: {
                String[] strings = NovelSearchPanel.SOURCES;
                return;
            }
            default: {
                String[] strings = NovelSearchPanel.SOURCES;
                return;
            }
        }
    }
}
