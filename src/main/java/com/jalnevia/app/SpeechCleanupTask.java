/*
 * Performs one of three cleanup steps on a SpeechEngine, chosen by mode. Mode 1 tears down the
 * text-to-speech engine and the worker executor. Mode 2 clears cached voice files under the app's
 * no-backup directory. Any other value only stops the current speech.
 */
package com.jalnevia.app;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public final class SpeechCleanupTask implements Runnable {
    public final int mode;
    public final SpeechEngine speaker;

    public SpeechCleanupTask(SpeechEngine speaker, int mode) {
        this.mode = mode;
        this.speaker = speaker;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        SpeechEngine speaker = this.speaker;
        switch (mode) {
            case 1: {
                ExecutorService executor;
                executor = speaker.workerExecutor;
                // Dropping the ready callback and bumping initGeneration happen before the try, so
                // they take effect even if stopping the engine throws.
                speaker.pendingOnReady = null;
                speaker.initGeneration += 1;
                try {
                    TextToSpeech tts = speaker.tts;
                    if (tts != null) {
                        try {
                            tts.stop();
                        } finally {
                            // Inside a finally, so shutdown still runs when stop throws.
                            speaker.tts.shutdown();
                        }
                    }
                    break;
                } finally {
                    // This finally clears the engine reference and shuts down the executor even if
                    // stop or shutdown threw.
                    speaker.tts = null;
                    if (executor != null) {
                        executor.shutdown();
                    }
                }
            }
            case 2: {
                SpeechEngine.SpeechHost host = SpeechEngine.defaultHost;
                try {
                    // toRealPath resolves symbolic links and throws IOException when the path
                    // cannot be resolved; the catch below turns that into a warning.
                    File dir = speaker.appContext.getNoBackupFilesDir().toPath().toRealPath().toFile();
                    // A false result is only logged; the task neither throws nor repeats itself.
                    if (!VoiceFileUtils.clearSubtitleCache(dir)) {
                        Log.w("SubtitleSpeech", "Obsolete voice cleanup incomplete; will retry.");
                    }
                } catch (IOException e) {
                    Log.w("SubtitleSpeech", "Voice private directory unavailable; will retry.");
                }
                break;
            }
            default:
                speaker.stopSpeech();
        }
    }
}
