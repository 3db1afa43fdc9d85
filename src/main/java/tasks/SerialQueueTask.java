package tasks;

import android.util.Log;

import com.jalnevia.app.SpeechEngine;

/**
 * The one runner SpeechEngine.runSerially submits (kind 28): it runs the engine's latest deferred
 * task until the slot stays empty. Clearing deferredScheduled under taskLock in the same step that
 * finds the slot empty means a task handed in at that moment is either picked up here or submits
 * a new runner.
 */
public final class SerialQueueTask implements Runnable {
    public final int kind;
    public final SpeechEngine engine;

    public SerialQueueTask(int kind, SpeechEngine engine) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        SpeechEngine engine = this.engine;
        while (true) {
            Runnable task;
            synchronized (engine.taskLock) {
                task = engine.deferredTask;
                engine.deferredTask = null;
                if (task == null) {
                    engine.deferredScheduled = false;
                    return;
                }
            }
            // A failing step (a TTS call on a dead engine) must not stop the steps queued after it.
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.w("SubtitleSpeech", "Speech task failed", e);
            }
        }
    }
}
