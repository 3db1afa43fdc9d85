/*
 * Plays timer cue sounds and imports user-picked audio files for them. Playback state (player,
 * pendingAction, timeoutTask and the main-thread handler's callbacks) is tied to a generation
 * counter. cancel() bumps the counter and tears everything down, while finishGeneration() tears
 * down only for the current generation and then runs the pending action. importSound copies a
 * content URI into app-private storage under a random name, checks its size and duration, and
 * rewrites it with the bytes from AudioFiles.loadWavAudio. audioFile validates a name before
 * resolving it.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.Consumer;

import app.audio.DelayedTask;

public final class TimerSoundPlayer {
    /**
     * Display labels for the three sound slots.
     */
    public static final String[] soundNames = {"计时开始音效", "间隔提醒音效", "最后5秒音效"};
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedTask timeoutTask = new DelayedTask(13, this);
    public final Context context;
    public final SpeechEngine speech;
    public final Consumer<String> listener;
    public MediaPlayer player;
    /**
     * Incremented by cancel(). finishGeneration ignores any call that carries an older value.
     */
    public int generation;
    public Runnable pendingAction;

    public TimerSoundPlayer(Context context, Consumer<String> listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Speech runs on the application context stored above and forwards its callback strings to
        // the same listener.
        this.speech = new SpeechEngine(this.context, listener::accept, false);
    }

    public final void finishGeneration(int generation) {
        // Stale completions return here untouched. For example, a call for generation 3 that
        // arrives after cancel() has moved the counter to 4 leaves the newer playback alone.
        if (generation != this.generation) return;
        QuietModeHelper.removePendingRunnable(timeoutTask);
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // pendingAction is cleared before it runs, so a re-entrant finishGeneration call cannot
        // run it a second time.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) action.run();
    }

    public final void cancel() {
        QuietModeHelper.removePendingRunnable(timeoutTask);
        // Incrementing first means any finishGeneration call still holding the old value is
        // ignored from now on.
        generation++;
        handler.removeCallbacksAndMessages(null);
        pendingAction = null;
        if (player != null) {
            player.release();
            player = null;
        }
        speech.stopSpeech();
    }

    public static File audioFile(Context c, String name) {
        // Only names made of the fixed prefix, hex digits, hyphens and the .audio suffix pass. A
        // name with a slash or any other character is rejected before it is joined to
        // getFilesDir().
        if (!name.matches("timer-sound-[a-f0-9-]+\\.audio")) {
            throw new IllegalArgumentException("无效音效文件。");
        }
        return new File(c.getFilesDir(), name);
    }

    public static String importSound(Context c, Uri source) throws IOException {
        // A UUID's string form is lowercase hex with hyphens, so the generated name always passes
        // audioFile's pattern.
        String name = "timer-sound-" + UUID.randomUUID() + ".audio";
        File out = audioFile(c, name);
        try (InputStream in = c.getContentResolver().openInputStream(source);
             FileOutputStream fo = new FileOutputStream(out)) {
            if (in == null) throw new IOException("无法读取所选音效。");
            byte[] buffer = new byte[16 * 1024];
            int read;
            long total = 0;
            // total counts the bytes copied so far. The copy fails once it passes 20971520 bytes
            // (20 × 1024 × 1024, i.e. 20 MB).
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > 20971520L) {
                    throw new IOException("音效不能超过20MB。");
                }
                fo.write(buffer, 0, read);
            }
            // sync forces the copied bytes to storage before the file is read back for its
            // metadata.
            fo.getFD().sync();
        } catch (Exception e) {
            // Any failure, including the size limit or a null stream, deletes the partial file
            // before the exception is rethrown.
            out.delete();
            throw e;
        }
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(out.getPath());
                // If the duration metadata is missing, parseLong throws, and the catch below
                // deletes the file.
                long duration = Long.parseLong(r.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                // The duration is in milliseconds, so 120_000 is two minutes. Zero or a negative
                // value counts as unplayable.
                if (duration <= 0 || duration > 120_000) {
                    throw new IOException("音效须为可播放且不超过2分钟的音频。");
                }
            } finally {
                r.release();
            }
            // The validated file is replaced in place with the bytes loadWavAudio returns. Any
            // failure here also deletes it.
            byte[] wav = AudioFiles.loadWavAudio(out);
            LocalNovelStore.writeFileAtomically(out, wav);
        } catch (Exception e) {
            out.delete();
            throw e;
        }
        return name;
    }
}
