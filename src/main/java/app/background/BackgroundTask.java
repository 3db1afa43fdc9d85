/*
 * Runs one background job chosen by the task id, each using the stored context. Id 0 queues a
 * delayed gesture task on a one-thread pool, id 1 starts timer sound sync, id 2 loads and verifies
 * the audio manifest, and id 3 renews playback access while a user token is stored. Any other id
 * reports recent exits of the app's main process. Renewal coordinates through
 * PlaybackAccess.renewalThread under a lock on the PlaybackAccess class, and the exit report keeps
 * its progress in the exit diagnostics preferences.
 */
package app.background;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;


import app.audio.DelayedGestureTask;

import com.jalnevia.app.AppUtils;
import com.jalnevia.app.AtomicFlags;
import com.jalnevia.app.AudioPathProvider;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PlaybackAccess;
import com.jalnevia.app.TimerSoundSync;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    public final Context context;
    /**
     * Values 0 to 3 pick a job in run; every other value, negatives included, falls to the exit
     * report.
     */
    public final int taskId;

    public BackgroundTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                // With core size 0 and an unbounded queue, one worker thread is created for the
                // task, and with zero keep-alive it ends once the queue is empty.
                ThreadPoolExecutor executor2 = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                executor2.execute(new DelayedGestureTask(11, context));
                return;
            case 1:
                Context ctx = context;
                TimerSoundSync.startSync(ctx);
                return;
            case 2:
                Context context4 = context;
                java.util.concurrent.atomic.AtomicBoolean atomicBoolean = AudioPathProvider.verifying;
                try {
                    AudioPathProvider manifest = AudioPathProvider.loadManifest(context4);
                    manifest.verify(new AudioPathProvider.DownloadSession());
                } catch (Exception ignored) {
                } finally {
                    // Leaves the verifying flag false whether loading or verification succeeds or
                    // throws; the exception itself is discarded.
                    atomicBoolean.set(false);
                }
                return;
            case 3:
                Context context2 = context;
                // Keeps renewing playback access while a user token is present; failures retry after the longer delay.
                try {
                    while (true) {
                        // Either exit condition leaves the loop normally, so the finally block
                        // below still runs.
                        if (Thread.currentThread().isInterrupted()) break;
                        final SharedPreferences prefs = context2.getSharedPreferences("jalnevia_settings", 0);
                        if (prefs.getString("user_token", "").isEmpty()) break;

                        long sleepMs;
                        try {
                            PlaybackAccess.ensurePlaybackAccess(context2, false);
                            String token = context2.getSharedPreferences("jalnevia_settings", 0).getString("user_token", "");
                            // Rereads the token after the access call; a token that passes
                            // verifyToken waits 15000 ms before the next round, one that fails
                            // waits 5000 ms.
                            sleepMs = AppUtils.verifyToken(token) ? 15000L : 5000L;
                        } catch (Exception e) {
                            if (e instanceof InterruptedException) {
                                // Restores the interrupt status and returns without sleeping; the
                                // finally block still releases the slot.
                                Thread.currentThread().interrupt();
                                return;
                            }
                            sleepMs = 15000L;
                        }

                        Thread.sleep(sleepMs);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Release the renewal slot and restart renewal if the user is still signed in.
                    synchronized (PlaybackAccess.class) {
                        // Only the registered thread clears the slot, so a different thread
                        // already stored there is left in place.
                        if (PlaybackAccess.renewalThread == Thread.currentThread()) {
                            PlaybackAccess.renewalThread = null;
                        }
                        if (!context2.getSharedPreferences("jalnevia_settings", 0).getString("user_token", "").isEmpty()) {
                            // Runs even after an interrupt, so renewal restarts whenever a token
                            // is still stored.
                            PlaybackAccess.startRenewal(context2);
                        }
                    }
                }
                return;
            default:
                Context ctx2 = context;
                AtomicBoolean flag = AtomicFlags.flag;
                try {
                    ActivityManager am = (ActivityManager) ctx2.getSystemService("activity");
                    if (am != null) {
                        SharedPreferences prefs = ctx2.getSharedPreferences("process_exit_diagnostics", 0);
                        long lastSeen = prefs.getLong("lastTimestamp", 0L);
                        long now = System.currentTimeMillis();
                        long newest = lastSeen;
                        // Passing 0 for both pid and maximum count asks for all recorded exits of
                        // this package.
                        Iterator iterator = am.getHistoricalProcessExitReasons(ctx2.getPackageName(), 0, 0).iterator();
                        while (iterator.hasNext()) {
                            ApplicationExitInfo info = (ApplicationExitInfo) iterator.next();
                            if (ctx2.getPackageName().equals(info.getProcessName())) {
                                long time = info.getTimestamp();
                                // Only report exits newer than the last reported one and at most a week old.
                                if (time > lastSeen && time <= now && now - time <= 86400000L * 7) {
                                    String detail = "atMs=" + info.getTimestamp() +
                                            ", reason=" + info.getReason() +
                                            ", status=" + info.getStatus() +
                                            ", importance=" + info.getImportance() +
                                            ", pssKb=" + info.getPss() +
                                            ", rssKb=" + info.getRss();
                                    MainActivity.reportEvent(ctx2, "process_exit", detail);
                                    // Keeps the largest reported timestamp so stored progress only
                                    // moves forward.
                                    newest = Math.max(newest, info.getTimestamp());
                                }
                            }
                        }
                        if (newest > lastSeen) {
                            // Saved only when something newer was reported, so the next run skips
                            // exits already sent.
                            prefs.edit().putLong("lastTimestamp", newest).apply();
                        }
                    }
                } catch (Exception ignored) {
                }
        }
    }
}
