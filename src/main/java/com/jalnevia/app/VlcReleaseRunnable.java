/*
 * Releases a LibVLC instance when run and swallows any Exception thrown by release.
 */
package com.jalnevia.app;

import org.videolan.libvlc.LibVLC;

public final class VlcReleaseRunnable implements Runnable {
    public final LibVLC vlc;

    public VlcReleaseRunnable(LibVLC vlc) {
        this.vlc = vlc;
    }

    @Override
    public void run() {
        try {
            vlc.release();
        } catch (Exception ignored) {
        }
    }
}
