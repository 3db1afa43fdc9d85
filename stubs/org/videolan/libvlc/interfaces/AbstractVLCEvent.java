// Stand-in for LibVLC Android 3.x org.videolan.libvlc.interfaces.AbstractVLCEvent: the base of the
// events a libvlc object sends to its listener (its native library cannot load on the JVM host).
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;
    // The event's arguments as libvlc passes them: a count, a time or a percentage.
    public final long arg1;
    public final float argf1;

    public AbstractVLCEvent(int type, long arg1, float argf1) {
        this.type = type;
        this.arg1 = arg1;
        this.argf1 = argf1;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
