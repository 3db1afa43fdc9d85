package com.jalnevia.app;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The voice-settings read that VoiceSettingsTask2 queues on WidgetFactory.executor: the stored
 * speech settings ("subtitle_voice") are read off the main thread (the first read of the
 * preferences file touches the disk), then VoiceSettingsTask mode 1 builds the panel from them on
 * the main thread, or reports the failure there. The shared startedFlag is cleared by that step.
 */
public final class UiUpdateTask2 implements Runnable {
    public final Button button;
    public final LinearLayout layout;
    public final TextView statusText;
    public final MainActivity activity;
    public final SpeechEngine speaker;
    public final List engines;
    public final List engineLabels;
    public final List updates;
    public final BooleanSupplier isActive;
    public final boolean[] startedFlag;

    public UiUpdateTask2(Button button, LinearLayout layout, TextView statusText, MainActivity activity, SpeechEngine speaker,
            List engines, List engineLabels, List updates, BooleanSupplier isActive, boolean[] startedFlag) {
        this.button = button;
        this.layout = layout;
        this.statusText = statusText;
        this.activity = activity;
        this.speaker = speaker;
        this.engines = engines;
        this.engineLabels = engineLabels;
        this.updates = updates;
        this.isActive = isActive;
        this.startedFlag = startedFlag;
    }

    @Override
    public final void run() {
        boolean success;
        try {
            // The whole stored set is read once (a broken file throws); a released engine fails too.
            SpeechPrefs.readSettings(speaker.prefs);
            success = !speaker.released;
        } catch (RuntimeException error) {
            success = false;
        }
        new Handler(Looper.getMainLooper()).post(new VoiceSettingsTask(startedFlag, isActive, success, statusText, button,
                layout, activity, speaker, engines, engineLabels, updates));
    }
}
