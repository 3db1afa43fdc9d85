/*
 * Plays a list of audio files one after another for an alarm, keeping the CPU awake with a partial
 * wake lock and arming a 60-second timeout task. start copies the list, advances a generation
 * counter and calls playNext. playNext frees the previous MediaPlayer and hands the next file to a
 * background task on a shared two-thread pool. Each step carries the generation it was started
 * under, so once stop or a new start has advanced the counter, isCurrent and playNext reject that
 * work. stop tears down all state and reports the result to the listener on the main thread.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.audio.DelayedTask;
import app.callback.CallbackDispatcher;

public final class AlarmPlaylistPlayer {

    public interface PlaybackListener {
    }

    public static final ExecutorService executor =
            Executors.newFixedThreadPool(2, new NamedThreadFactory(5));
    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedTask timeoutTask = new DelayedTask(18, this);
    public Context context;
    public ArrayList<File> playlist;
    public int index;
    /**
     * Incremented by both start and stop; work for a run compares against the value captured when
     * it began.
     */
    public long generation;
    public MediaPlayer player;
    public PowerManager.WakeLock wakeLock;
    public PlaybackListener listener;

    public final void stop(boolean completed) {
        // Advancing the generation first makes any pending playNext or isCurrent check from this
        // run fail before resources are released.
        generation++;
        MediaPlayer current = player;
        player = null;
        if (current != null) {
            try {
                // reset and release each have their own try, so a failure in reset still lets
                // release run.
                current.reset();
            } catch (Exception ignored) {
            }
            try {
                current.release();
            } catch (Exception ignored) {
            }
        }
        handler.removeCallbacks(timeoutTask);
        // The timed acquire may already have expired, so isHeld is checked before releasing.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        playlist = null;
        index = 0;
        context = null;
        // The listener is taken and cleared before posting, so a second stop in the same run finds
        // null and does not notify again.
        PlaybackListener playbackListener = listener;
        listener = null;
        if (playbackListener != null) {
            new Handler(Looper.getMainLooper()).post(
                    new PostResultTask(playbackListener, completed));
        }
    }

    public final boolean start(Context context, ArrayList<File> files, CallbackDispatcher listener) {
        long generation;
        synchronized (lock) {
            // Returns false while a run is active, meaning a player or playlist is still set, or
            // when there is nothing to play.
            if (player != null || playlist != null || files == null || files.isEmpty())
                return false;
            generation = ++this.generation;
            playlist = new ArrayList<>(files);
            index = 0;
            this.listener = listener;
            this.context = context.getApplicationContext();
            PowerManager power =
                    (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                wakeLock =
                        power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnevia:clock-playback");
                // With reference counting off, the single release in stop frees the lock.
                wakeLock.setReferenceCounted(false);
                // The 60000 ms limit matches the timeoutTask delay below, so one run keeps the
                // device awake at most one minute.
                wakeLock.acquire(60000L);
            }
            handler.postDelayed(timeoutTask, 60000L);
        }
        // Called outside the synchronized block; playNext takes the lock itself.
        playNext(generation);
        return true;
    }

    public final void playNext(long generation) {
        File file;
        Context context;
        synchronized (lock) {
            // A different generation means stop or another start has happened since this call was
            // queued.
            if (generation != this.generation || playlist == null) return;
            MediaPlayer stale = player;
            player = null;
            if (stale != null) {
                try {
                    stale.reset();
                } catch (Exception ignored) {
                }
                try {
                    stale.release();
                } catch (Exception ignored) {
                }
            }
            // Past the last file the run ends as completed; with two files, the third call sees
            // index 2 >= size 2 and calls stop(true).
            if (index >= playlist.size()) {
                stop(true);
                return;
            }
            file = playlist.get(index++);
            context = this.context;
        }
        // The file and context were read under the lock, so the background task does not depend on
        // fields that stop may null.
        executor.execute(new BackgroundTask4(this, generation, file, context, 3));
    }

    public final boolean isCurrent(long generation) {
        synchronized (lock) {
            return generation == this.generation && playlist != null;
        }
    }

}
