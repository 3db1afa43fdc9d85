package com.jalnevia.app;

import java.util.function.Consumer;

/**
 * Kind 0 requests storage access and reschedules itself as kind 1, which
 * hands the download root path to the consumer.
 */
public final class ExportPathTask implements Runnable {
    public final int kind; public final MainActivity activity; public final Consumer consumer;
    public ExportPathTask(MainActivity activity, Consumer consumer, int kind) { this.kind = kind; this.activity = activity; this.consumer = consumer; }
    @Override public final void run() {
        switch (kind) {
            // Reschedules as kind 1, so the path is looked up through withStorageAccess rather
            // than directly.
            case 0: { String tag=MainActivity.TAG; activity.withStorageAccess(new ExportPathTask(activity, consumer, 1)); break; }
            // Hands over the absolute path as a String, not the File.
            default: { String tag=MainActivity.TAG; consumer.accept(DownloadPaths.downloadRoot(activity).getAbsolutePath()); break; }
        }
    }
}
