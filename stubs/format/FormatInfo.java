// Stand-in for Media3's Format (ExoPlayer), called members only: a track's label and id.
package format;

public final class FormatInfo {
    // The label may be null; the id names the track when there is none.
    public final String label;
    public final String id;

    public FormatInfo(String id, String label) {
        this.id = id;
        this.label = label;
    }
}
