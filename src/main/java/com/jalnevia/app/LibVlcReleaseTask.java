/*
 * Releases a LibVLC instance when run and ignores any exception from release, so a failing release
 * does not propagate to whatever runs this task.
 */
package com.jalnevia.app;

import org.videolan.libvlc.LibVLC;

public final class LibVlcReleaseTask implements Runnable {
    public final LibVLC vlc;

    public LibVlcReleaseTask(LibVLC libvlc) {
        this.vlc = libvlc;
    }

    @Override
    public final void run() {
        try {
            vlc.release();
        } catch (Exception ignored) {
        }
    }
}
