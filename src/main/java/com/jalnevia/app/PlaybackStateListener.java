package com.jalnevia.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.MediaPlayer;

/**
 * VLC event listener that stores 1 for event type 265 or -1 for event type 266,
 * whichever comes first while the state is still 0, and then releases the latch.
 */
public final class PlaybackStateListener implements MediaPlayer.EventListener {

    public final AtomicInteger resultState;
    public final CountDownLatch latch;

    public PlaybackStateListener(AtomicInteger resultState, CountDownLatch latch) {
        this.resultState = resultState;
        this.latch = latch;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event == null) {
            return;
        }
        // compareAndSet from 0 lets only the first of the two events set the result and count
        // down, so the latch drops once and later events are ignored.
        if (event.type == 265) {
            if (resultState.compareAndSet(0, 1)) {
                latch.countDown();
            }
        } else if (event.type == 266) {
            if (resultState.compareAndSet(0, -1)) {
                latch.countDown();
            }
        }
    }
}
