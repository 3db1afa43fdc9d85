package com.jalnevia.app;

/**
 * Hands one compatible-decoder (VLC) event, taken on LibVLC's event thread, to the main thread:
 * VlcPlayerListener changes the activity's player state only there.
 */
public final class ApplyValuesTask implements Runnable {
    public final VlcPlayerListener listener;
    public final int type;
    public final int vout;
    public final float buffering;

    public ApplyValuesTask(VlcPlayerListener listener, int type, int vout, float buffering) {
        this.listener = listener;
        this.type = type;
        this.vout = vout;
        this.buffering = buffering;
    }

    @Override
    public void run() {
        listener.handleVlcEvent(buffering, type, vout);
    }
}
