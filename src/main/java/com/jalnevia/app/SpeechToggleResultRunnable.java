package com.jalnevia.app;

import android.widget.Button;

import java.util.function.BooleanSupplier;

/**
 * The main-thread end of a 开启/关闭语音 toggle (SpeechToggleRunnable wrote the setting on the IO
 * thread): the toggle is free again, and while the voice settings page is still shown its button
 * comes back and onDone (the page's DispatchRunnable updater) sets both buttons from the stored
 * value, which a failed save has put back; the failure is also told.
 */
public final class SpeechToggleResultRunnable implements Runnable {
    public final boolean[] running;
    public final BooleanSupplier condition;
    public final boolean committed;
    public final SpeechEngine settings;
    public final MainActivity activity;
    public final Runnable onDone;
    public final Button button;

    public SpeechToggleResultRunnable(boolean[] running, BooleanSupplier condition, boolean committed,
            SpeechEngine settings, MainActivity activity, Runnable onDone, Button button) {
        this.running = running;
        this.condition = condition;
        this.committed = committed;
        this.settings = settings;
        this.activity = activity;
        this.onDone = onDone;
        this.button = button;
    }

    @Override
    public final void run() {
        // Cleared first: whatever happens below, the next click may toggle again.
        running[0] = false;
        boolean shown;
        try {
            shown = condition.getAsBoolean();
        } catch (RuntimeException e) {
            shown = false;
        }
        if (!shown) return;
        button.setEnabled(true);
        onDone.run();
        if (!committed) {
            activity.showMessage("语音设置保存失败，请重试。");
        }
    }
}
