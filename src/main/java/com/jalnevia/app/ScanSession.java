package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.text.Normalizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subtitle read-aloud for the playing video: while recognition is on (the remembered
 * "subtitle_recognition" setting), a frame of the video is taken at intervals, its bottom part
 * is recognized off the main thread (ErrorReportTask kind 1, OcrEngine) and new subtitle text is
 * spoken (SubtitleResultRunnable). The setting is read (TaskRunnable kind 22 -> PrefsReadTask) and
 * saved (PrefsSaveTask -> SettingsCallbackTask) on the session's executor.
 *
 * Callers use several names for one state; the session keeps them equal: closed = destroyed =
 * released (release()), callback = host, mainHandler = handler, scanToken = generation (resetScan()),
 * and ready = prefsLoaded, subtitleEnabled = enabled (refreshState(), which the loader and the saver
 * call right after writing prefsLoaded / enabled).
 */
public final class ScanSession {
    /** One worker: settings I/O and recognition run one at a time, in order. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Time between two frames while subtitles keep coming. */
    public static final long SCAN_INTERVAL_MS = 800L;
    /** Frames without new text lengthen the interval, up to this. */
    public static final long MAX_SCAN_INTERVAL_MS = 3000L;

    /** Where the session takes the current video frame from (the video screen). */
    public interface FrameSource {
        /** A copy of the frame now shown (the session recycles it), or null when none is available. */
        Bitmap captureFrame();
    }

    public final Context context;
    public final MainActivity.SubtitleHost callback;
    public final Object host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler handler = mainHandler;
    public final SpeechEngine speaker;
    public final FrameSource frames;
    public final SubtitleFilter textFilter = new SubtitleFilter();

    public volatile boolean closed;
    public volatile boolean destroyed;
    public volatile boolean released;

    public SharedPreferences prefs;
    public boolean loading;
    public boolean saving;
    public boolean prefsLoaded;
    public boolean ready;
    public boolean enabled;
    public boolean subtitleEnabled;
    /** A setting change that is not saved yet; a successful save clears it. */
    public boolean pendingChange;

    /** Paused by the screen (video paused, dialog on top); resume() goes on. */
    public boolean suspended;
    public boolean capturing;
    /** A frame is being recognized; no second one is taken meanwhile. */
    public boolean recognizing;
    /** Frames in a row that gave nothing new to say (they slow the scan down). */
    public int retryCount;

    /** Bumped by resetScan(): results of an older scan are dropped on arrival. */
    public int generation;
    public int scanToken;
    /** The video (its key) the last frame was taken from. */
    public String currentText = "";

    /** The recognition components were missing for this video: no more frames for it. */
    public boolean modelMissing;
    public String missingModelSource = "";
    public OcrEngine ocrEngine;

    public final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            scanOnce();
        }
    };

    public ScanSession(Context context, MainActivity.SubtitleHost callback, SpeechEngine speaker, FrameSource frames) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.host = callback;
        this.speaker = speaker;
        this.frames = frames;
    }

    /** Reads the remembered setting (again, after a failed read); the result arrives on the main thread. */
    public final void start() {
        if (released || loading) return;
        loading = true;
        executor.execute(new app.audio.TaskRunnable(22, this));
    }

    /** Brings the derived names in line and starts or stops taking frames to match. */
    public final void refreshState() {
        ready = prefsLoaded;
        subtitleEnabled = enabled;
        if (!released && ready && enabled && !suspended) startCapture();
        else stopCapture();
    }

    /** Taking frames, for a session that is not released or paused. */
    public final boolean isActive() {
        return !released && capturing && !suspended;
    }

    public final void startCapture() {
        if (capturing) return;
        capturing = true;
        handler.removeCallbacks(scanTick);
        handler.post(scanTick);
    }

    public final void stopCapture() {
        capturing = false;
        handler.removeCallbacks(scanTick);
    }

    /** Starts over: an in-flight result is dropped and the last spoken text forgotten. */
    public final void resetScan() {
        generation++;
        scanToken = generation;
        retryCount = 0;
        textFilter.reset();
    }

    /** A new video (or a retry after the components were installed): nothing of the old one counts. */
    public final void resetState() {
        modelMissing = false;
        missingModelSource = "";
        resetScan();
    }

    public final void pause() {
        suspended = true;
        stopCapture();
        speaker.stopSpeech();
    }

    public final void resume() {
        if (released) return;
        suspended = false;
        refreshState();
    }

    /** Ends the session: no frames, no speech, and pending results are dropped. */
    public final void release() {
        closed = true;
        destroyed = true;
        released = true;
        stopCapture();
        generation++;
        scanToken = generation;
        speaker.stopSpeech();
        final OcrEngine engine = ocrEngine;
        // The engine is used on the executor, so it is closed there, after any running scan.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (engine != null) engine.close();
                ocrEngine = null;
            }
        });
    }

    /** One tick: takes the current frame unless one is still being recognized, then plans the next. */
    public final void scanOnce() {
        if (!isActive() || !enabled) {
            capturing = false;
            return;
        }
        String key = callback.currentKey();
        key = key == null ? "" : key;
        boolean skip = recognizing || key.isEmpty() || (modelMissing && key.equals(missingModelSource));
        if (!skip) {
            if (!key.equals(currentText)) {
                // Another video: its first subtitle is new even if it repeats the last one said.
                currentText = key;
                textFilter.reset();
            }
            Bitmap frame = null;
            try {
                frame = frames.captureFrame();
            } catch (RuntimeException ignored) {
                // No frame this time (surface gone); the next tick tries again.
            }
            if (frame != null) {
                recognizing = true;
                retryCount++;
                executor.execute(new ErrorReportTask(this, frame, generation, key));
            }
        }
        long delay = Math.min(MAX_SCAN_INTERVAL_MS, SCAN_INTERVAL_MS + Math.max(0, retryCount - 3) * 400L);
        handler.postDelayed(scanTick, delay);
    }

    /**
     * Turns recognized text into what is worth saying: whitespace and OCR noise trimmed, nothing
     * without a letter or digit, and a subtitle that stays on screen across frames said once.
     */
    public static final class SubtitleFilter {
        public String lastText = "";

        public synchronized String normalize(String text) {
            if (text == null) return "";
            String cleaned = Normalizer.normalize(text, Normalizer.Form.NFKC).replaceAll("\\s+", " ").trim();
            boolean meaningful = false;
            for (int i = 0; i < cleaned.length(); ) {
                int cp = cleaned.codePointAt(i);
                if (Character.isLetterOrDigit(cp)) {
                    meaningful = true;
                    break;
                }
                i += Character.charCount(cp);
            }
            if (!meaningful) return "";
            String compact = cleaned.replace(" ", "");
            if (compact.equals(lastText)) return "";
            lastText = compact;
            return cleaned;
        }

        public synchronized void reset() {
            lastText = "";
        }
    }
}
