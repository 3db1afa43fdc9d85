package com.jalnevia.app;

/**
 * A local player engine the playback service can drive besides PlayerHolder (VlcPlayer, for files
 * the default player cannot open).
 */
public interface PlaybackEngine {
    /** The item's length in ms; 0 while unknown. */
    long getDuration();

    void pause();
}
