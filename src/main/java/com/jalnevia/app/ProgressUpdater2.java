/*
 * Applies a download percentage to the label and progress bar on the UI thread, but only if every
 * guard still holds. The one-element arrays are shared holders, so changes other code makes after
 * posting are seen when this runs. The session is compared by identity, so an update from a
 * replaced session is dropped.
 */
package com.jalnevia.app;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdater2 implements Runnable
{
    public final AudioPathProvider.DownloadSession[] tasks;
    public final boolean[] valid;
    public final int percent;
    public final TextView label;
    public final AudioPathProvider.DownloadSession expectedTask;
    public final boolean[] active;
    public final ProgressBar progressBar;
    public ProgressUpdater2(boolean[] active, AudioPathProvider.DownloadSession[] tasks, AudioPathProvider.DownloadSession expectedTask,
                     boolean[] valid, int percent, TextView label, ProgressBar progressBar)
    {
        this.active = active; this.tasks = tasks; this.expectedTask = expectedTask; this.valid = valid;
        this.percent = percent; this.label = label; this.progressBar = progressBar;
    }

    @Override public final void run()
    {
        if (active[0] && tasks[0] == expectedTask && !expectedTask.cancelled.get() && valid[0]) {
            String message = "正在下载所需资源，" + percent + "%。"; TextSetter.setTextIfChanged(label, message);
            // Switching to determinate mode first makes the bar show the percent instead of an
            // animation.
            progressBar.setIndeterminate(false); progressBar.setProgress(percent);
        }
    }
}
