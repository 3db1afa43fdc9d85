/*
 * Pairs the activity with a dialog state object so that both can be reached through the
 * AudioUploads progress listener interface.
 */
package com.jalnevia.app;

public final class ListenerBinding implements AudioUploads.ProgressListener {

    public final MainActivity activity;
    public final MainActivity.DialogState callback;

    public ListenerBinding(MainActivity activity, MainActivity.DialogState callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
