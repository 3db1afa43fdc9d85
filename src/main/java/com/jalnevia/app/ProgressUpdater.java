/*
 * Takes a progress percentage and posts a new ProgressUpdater2 to the given handler. That runnable
 * carries the shared flags, sessions, checked array, label and bar. Each call posts its own
 * runnable, and a Handler runs posts in order, so updates are applied in the order they arrive, on
 * the handler's thread.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class ProgressUpdater implements IntConsumer {
    public final Handler handler;
    public final boolean[] flags;
    public final AudioPathProvider.DownloadSession[] items;
    public final AudioPathProvider.DownloadSession item;
    public final boolean[] checked;
    public final TextView label;
    public final ProgressBar progress;

    public ProgressUpdater(Handler handler, boolean[] flags, AudioPathProvider.DownloadSession[] items,
                          AudioPathProvider.DownloadSession item, boolean[] checked, TextView label, ProgressBar progress) {
        this.handler = handler;
        this.flags = flags;
        this.items = items;
        this.item = item;
        this.checked = checked;
        this.label = label;
        this.progress = progress;
    }

    @Override
    public final void accept(int percent) {
        handler.post(new ProgressUpdater2(flags, items, item, checked, percent, label, progress));
    }
}
