// Stand-in for Media3's TrackGroup (ExoPlayer), called members only, under its R8 name m.y_2: the
// formats of one group of tracks that carry the same content; a is its length.
package m;

public final class y_2 {
    public final int a;
    public final k_2[] formats;

    public y_2(k_2... formats) {
        this.formats = formats;
        this.a = formats.length;
    }
}
