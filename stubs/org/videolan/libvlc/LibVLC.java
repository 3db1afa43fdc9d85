// Stand-in for LibVLC Android 3.x org.videolan.libvlc.LibVLC: the libvlc instance that players and
// media are created from. The real one loads Android native libraries, which the JVM host cannot.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class LibVLC {
    public final Context context;
    // Command-line options as libvlc takes them ("--no-video", ...); players read them.
    public final List<String> options;
    public volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context == null ? null : context.getApplicationContext();
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    public boolean hasOption(String option) {
        return options.contains(option);
    }

    public void release() {
        released = true;
    }
}
