// Stand-in for LibVLC Android 3.x org.videolan.libvlc.RendererItem: a discovered renderer (cast
// target), held by name. The tree only keeps these in a map.
package org.videolan.libvlc;

public final class RendererItem {
    public final String name;
    public final String displayName;

    public RendererItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
