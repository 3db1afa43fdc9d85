/*
 * Presents the video playback mode as a three-item selection. The selected index is read from the
 * stored playback mode, a pick is passed to the given consumer, and the item count is always 3.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class MainActivityIntSource implements MainActivity.SelectionCallback {
    public final MainActivity activity;
    public final IntConsumer consumer;

    public MainActivityIntSource(final MainActivity activity, final SettingsIntConsumer consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }

    @Override
    public final int getSelectedIndex() {
        return VideoPlaybackMode.getVideoPlaybackMode(this.activity);
    }

    @Override
    public final void onItemSelected(int index) {
        this.consumer.accept(index);
    }

    @Override
    public final int getItemCount() {
        return 3;
    }
}
