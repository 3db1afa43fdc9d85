/*
 * Wraps the host's read with a 30 s deadline counted from construction. Either the timer scheduled
 * on the shared single-thread executor or the elapsed-time check inside read can call
 * startDisconnect. That marks the reader expired once and starts a daemon disconnect thread, after
 * which read throws SocketException. close cancels the timer and stops any later disconnect from
 * starting.
 */
package com.jalnevia.app;

import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.audio.DelayedTask;
import app.audio.TaskRunnable;

public final class DeadlineReader extends MainActivity.ReaderHost implements AutoCloseable {
    public static final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0));

    static {
        // Cancelled timeout tasks leave the queue at once, so closed readers do not accumulate in
        // the executor.
        executor.setRemoveOnCancelPolicy(true);
    }

    public final Object lock = new Object();
    public final long deadline;
    public final ScheduledFuture<?> timeoutTask;
    public volatile boolean expired;
    public boolean closed;

    public DeadlineReader() {
        // max(1, 30000) is always 30000 ms.
        long timeout = Math.max(1L, 30000L);
        deadline = SystemClock.elapsedRealtime() + timeout;
        timeoutTask = executor.schedule(new TaskRunnable(11, this),
                timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Calls pollOnce and discards any RuntimeException it throws; checked exceptions are not
     * involved.
     */
    public static void runSafely(DeadlineReader reader) {
        try {
            reader.pollOnce();
        } catch (RuntimeException ignored) {
            // 忽略运行时异常
        }
    }

    @Override
    public void read() throws IOException {
        boolean timeoutNow = expired;
        // Checks the clock too, in case the timer has not fired yet when the deadline has already
        // passed.
        if (!timeoutNow && SystemClock.elapsedRealtime() >= deadline) {
            startDisconnect();
            timeoutNow = expired;
        }
        if (timeoutNow) {
            throw new SocketException("account deadline exceeded");
        }
        super.read();
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            timeoutTask.cancel(false);
        }
    }

    public void startDisconnect() {
        synchronized (lock) {
            // Both flags are tested under the same lock as close, so a closed reader never
            // disconnects and the thread starts at most once.
            if (closed || expired) return;
            expired = true;
        }
        Thread thread = new Thread(new DelayedTask(11, this),
                "jalnevia-account-disconnect");
        thread.setDaemon(true);
        thread.start();
    }
}
