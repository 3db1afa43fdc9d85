/*
 * The static methods read the calling thread's deadline from current. open installs a deadline and
 * returns a scope whose close tears it down. configure and applyReadTimeout cap connection
 * timeouts to the time left, and release gives a tracked connection back. runBounded runs work on
 * a two-thread pool under the caller's deadline, opening a 35-second deadline when none exists.
 * Once a deadline is expired or finished, its tracked connections are each disconnected on a
 * separate daemon thread.
 */
package com.jalnevia.app;

import android.os.SystemClock;

import media.MediaJob;
import media.MediaTask;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Per-thread deadline for media resolution. Connections opened under an active deadline are
 * tracked so they can be dropped once the deadline passes or the scope is closed.
 */
public final class NetworkUtils {
    public static final ThreadLocal<NetworkUtils> current = new ThreadLocal<>();
    public static final ScheduledThreadPoolExecutor timer;
    /**
     * When this is TRUE on the calling thread, runBounded runs the work inline instead of on the
     * pool, still checking the deadline before and after.
     */
    public static final ThreadLocal<Boolean> bypass = new ThreadLocal<>();
    private static final int RESOLVE_WORKERS = 2;
    /**
     * Holds up to eight queued tasks; once both workers are busy and eight are queued, the next
     * execute is rejected and reported as "media resolver busy".
     */
    private static final int MAX_PENDING_RESOLVES = RESOLVE_WORKERS * 4;
    private static final long RESOLVE_WORKER_TIMEOUT = 35_000L;

    public static final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(RESOLVE_WORKERS, RESOLVE_WORKERS, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(MAX_PENDING_RESOLVES),
                    new DaemonThreadFactory(6));

    static {
        timer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(7));
        // Cancelled timeout tasks leave the timer queue at once instead of waiting out their
        // delay.
        timer.setRemoveOnCancelPolicy(true);
    }

    /**
     * Guards connections and closed. expired is also set under this lock, but it is volatile so
     * checkpoint can read it without locking.
     */
    public final Object lock = new Object();
    /**
     * Tracks connections by instance rather than by equals; the value is always TRUE.
     */
    public final IdentityHashMap<HttpURLConnection, Boolean> connections = new IdentityHashMap<>();
    public final long deadline;
    public final ScheduledFuture<?> timeoutTask;
    public volatile boolean expired;
    public boolean closed;

    public NetworkUtils(long timeoutMs) {
        // Clamps the timeout to the range 1 to Integer.MAX_VALUE ms, so 0 or -5 becomes 1 ms.
        long bounded = Math.max(1L, Math.min(Integer.MAX_VALUE, timeoutMs));
        deadline = SystemClock.elapsedRealtime() + bounded;
        timeoutTask = timer.schedule(new MediaTask(22, this), bounded, TimeUnit.MILLISECONDS);
    }

    /**
     * The connection list is copied and cleared under the lock, and the disconnects start only
     * after the lock is released.
     */
    public static void finish(NetworkUtils active) {
        ArrayList<HttpURLConnection> pending;
        synchronized (active.lock) {
            active.closed = true;
            active.timeoutTask.cancel(false);
            pending = new ArrayList<>(active.connections.keySet());
            active.connections.clear();
        }
        for (HttpURLConnection connection : pending) disconnectInBackground(connection);
    }

    /**
     * With no active deadline, the given timeouts are applied unchanged. Otherwise the call fails
     * if the deadline is over. It then registers the connection so that expiry or finish can drop
     * it, and caps both timeouts to the time left.
     */
    public static void configure(HttpURLConnection connection, int connectTimeout, int readTimeout)
            throws SocketException {
        NetworkUtils active = current.get();
        if (active == null) {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            return;
        }
        active.checkpoint();
        synchronized (active.lock) {
            // A connection that arrives after close or expiry is never registered; it is
            // disconnected and the caller gets a SocketException.
            if (active.closed || active.expired) {
                disconnectInBackground(connection);
                throw new SocketException("media resolve deadline exceeded");
            }
            active.connections.put(connection, Boolean.TRUE);
        }
        connection.setConnectTimeout(active.clampTimeout(connectTimeout));
        connection.setReadTimeout(active.clampTimeout(readTimeout));
    }

    /**
     * Under a deadline, only a connection that the deadline still tracks is disconnected here; for
     * any other connection the call does nothing.
     */
    public static void release(HttpURLConnection connection) {
        if (connection == null) return;
        NetworkUtils active = current.get();
        if (active == null) {
            connection.disconnect();
            return;
        }
        boolean owned;
        synchronized (active.lock) {
            owned = active.connections.remove(connection) != null;
        }
        if (owned) disconnectInBackground(connection);
    }

    public static void disconnectInBackground(HttpURLConnection connection) {
        // Starts a new daemon thread per call, so the caller never waits here for the teardown.
        Thread thread = new Thread(new MediaJob(18, connection), "readerapp-media-disconnect");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Caps the read timeout that is already set. A timeout of 0 with 4,000 ms left becomes 4,000,
     * because clampTimeout treats 0 as unlimited.
     */
    public static void applyReadTimeout(HttpURLConnection connection) throws SocketException {
        NetworkUtils active = current.get();
        if (active != null) {
            connection.setReadTimeout(active.clampTimeout(connection.getReadTimeout()));
        }
    }

    public static void checkCurrent() {
        NetworkUtils active = current.get();
        if (active != null) active.checkpoint();
    }

    /**
     * A nested open reuses the outer deadline. It only checks that deadline and returns a scope
     * with no deadline, so only the outermost close ends it.
     */
    public static DeadlineScope open(long timeoutMs) {
        NetworkUtils existing = current.get();
        if (existing != null) {
            existing.checkpoint();
            return new DeadlineScope(null);
        }
        NetworkUtils created = new NetworkUtils(timeoutMs);
        current.set(created);
        return new DeadlineScope(created);
    }

    /**
     * Any exception, checked ones included, is rethrown unchanged through sneakyThrow even though
     * the method declares none.
     */
    public static <T> T runBounded(final Callable<T> work) {
        try {
            NetworkUtils active = current.get();
            if (active == null) {
                // Opens a 35-second scope and recurses once; the scope finishes when the inner
                // call returns or throws.
                try (DeadlineScope ignored = open(RESOLVE_WORKER_TIMEOUT)) {
                    return runBounded(work);
                }
            }
            active.checkpoint();
            if (Boolean.TRUE.equals(bypass.get())) {
                T result = work.call();
                active.checkpoint();
                return result;
            }
            final NetworkUtils owner = active;
            // The deadline and the caller's operation name (empty when unset) go to the callable
            // wrapper along with the work.
            final String operation = AudioDownloader.currentOperation.get();
            final FutureTask<T> task = new FutureTask<T>(
                    (Callable<T>) new ThreadLocalBoundCallable(owner, operation == null ? "" : operation, work, 1));
            try {
                worker.execute(task);
                // clampTimeout(Integer.MAX_VALUE) returns the remaining milliseconds, or throws if
                // none remain.
                T result = task.get(owner.clampTimeout(Integer.MAX_VALUE), TimeUnit.MILLISECONDS);
                owner.checkpoint();
                return result;
            } catch (TimeoutException e) {
                // Expiring drops the tracked connections before the worker is interrupted.
                owner.expire();
                task.cancel(true);
                throw new SocketException("media resolve deadline exceeded");
            } catch (InterruptedException e) {
                owner.expire();
                task.cancel(true);
                // The interrupt flag is restored so that callers higher up still see it.
                Thread.currentThread().interrupt();
                throw e;
            } catch (RejectedExecutionException e) {
                // Nothing ran, so the deadline is left as it was.
                task.cancel(false);
                throw new SocketException("media resolver busy");
            } catch (ExecutionException e) {
                // Unwraps the worker's failure so callers see the original exception rather than
                // ExecutionException.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } finally {
                // A task that is still running is interrupted, and a queued task is removed so it
                // never starts.
                if (!task.isDone()) task.cancel(true);
                worker.remove(task);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Throws when the deadline has passed (expiring it first), when it was already expired, or
     * when the thread is interrupted. The interrupt flag is not cleared.
     */
    public final void checkpoint() {
        try {
            if (SystemClock.elapsedRealtime() >= deadline) expire();
            if (expired) throw new SocketException("media resolve deadline exceeded");
            if (Thread.currentThread().isInterrupted()) throw new SocketException("cancelled");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void expire() {
        ArrayList<HttpURLConnection> pending;
        synchronized (lock) {
            // Runs at most once, and never after finish.
            if (closed || expired) return;
            expired = true;
            pending = new ArrayList<>(connections.keySet());
            connections.clear();
        }
        for (HttpURLConnection connection : pending) disconnectInBackground(connection);
    }

    /**
     * Returns the smaller of configured (where a value of 0 or less means unlimited) and the time
     * left, with a floor of 1. For example, 10,000 with 2,500 ms left gives 2,500.
     */
    public final int clampTimeout(int configured) throws SocketException {
        checkpoint();
        long remaining = deadline - SystemClock.elapsedRealtime();
        // Time can pass between checkpoint and the subtraction, so the deadline is checked again
        // here.
        if (remaining <= 0L) {
            expire();
            throw new SocketException("media resolve deadline exceeded");
        }
        return (int) Math.max(1L, Math.min(configured > 0 ? configured : Integer.MAX_VALUE,
                remaining));
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    public static final class DeadlineScope implements AutoCloseable {
        public final NetworkUtils deadline;

        public DeadlineScope(NetworkUtils deadline) { this.deadline = deadline; }

        @Override
        public void close() {
            // A null deadline marks a nested scope, and closing that scope does nothing.
            if (deadline == null) return;
            try {
                NetworkUtils.finish(deadline);
            } finally {
                // Runs in finally, so the ThreadLocal is cleared even if finish throws.
                if (current.get() == deadline) current.remove();
            }
        }
    }
}
