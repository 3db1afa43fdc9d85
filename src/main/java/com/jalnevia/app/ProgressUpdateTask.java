package com.jalnevia.app;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * One progress update of the subtitle-component download, run on the dialog's handler thread.
 * ProgressPoster builds one per update, so the numbers here are a snapshot of that moment.
 */
public final class ProgressUpdateTask implements Runnable {
    public final BooleanSupplier isActive;
    public final boolean[] running;
    public final OcrModelManager.CancelToken token;
    public final OcrModelManager.CancelToken[] tokenRef;
    public final long total;
    public final long done;
    public final String label;
    public final TextView statusView;
    public final ProgressBar progressBar;

    public ProgressUpdateTask(BooleanSupplier isActive, boolean[] running, OcrModelManager.CancelToken token,
            OcrModelManager.CancelToken[] tokenRef, long total, long done, String label,
            TextView statusView, ProgressBar progressBar) {
        this.isActive = isActive;
        this.running = running;
        this.token = token;
        this.tokenRef = tokenRef;
        this.total = total;
        this.done = done;
        this.label = label;
        this.statusView = statusView;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        // Same guard as the final update (VoiceSettingsTask mode 0): only the run still held in
        // tokenRef[0], still running and not cancelled may touch the dialog, so a late update of
        // a replaced or finished run cannot overwrite the newer state.
        if (!isActive.getAsBoolean() || token != tokenRef[0] || !running[0] || token.cancelled.get()) return;
        // The bar stays below 100 until the final update confirms the files: 100 means ready.
        int percent = total > 0L ? (int) Math.min(99L, Math.max(0L, done) * 100L / total) : 0;
        progressBar.setProgress(percent);
        String text = total > 0L
                ? String.format(Locale.ROOT, "%s %d%%（%.1f/%.1f MB）", label, percent,
                        done / 1048576.0, total / 1048576.0)
                : label;
        // Plain setText, not the announcing setter: progress changes many times a second and a
        // screen reader would otherwise read every step.
        if (!text.contentEquals(statusView.getText())) statusView.setText(text);
    }
}
