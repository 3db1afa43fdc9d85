/*
 * A posted UI step that, when its condition holds, shows a final download state on the status
 * text, progress bar and button.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class DownloadStateUpdater implements Runnable {
    public final BooleanSupplier condition; public final TextView statusView; public final ProgressBar progressBar; public final Button button; public final String message; public final Runnable onComplete; public final boolean done;
    public DownloadStateUpdater(BooleanSupplier c, TextView s, String m, ProgressBar g, boolean d, Button b, Runnable r) { condition = c; statusView = s; message = m; progressBar = g; done = d; button = b; onComplete = r; }
    /**
     * Nothing changes if the condition is false. A not-done state re-enables the button and clicks
     * it from code so the download starts again. A done state disables the button and runs
     * onComplete.
     */
    @Override public final void run() { if (condition.getAsBoolean()) { TextSetter.setTextIfChanged(statusView, message); progressBar.setIndeterminate(false); progressBar.setProgress(done ? 100 : 0); button.setEnabled(!done); button.setText(done ? "已下载" : "开始下载"); if (!done) button.performClick(); else onComplete.run(); } }
}
