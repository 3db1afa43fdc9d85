package media;

/**
 * Stand-in for Media3's Format as the track selector's size filter reads it (ActionHandler's
 * selectPreviewSizes): a video track's width and height in pixels, -1 when unknown.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
