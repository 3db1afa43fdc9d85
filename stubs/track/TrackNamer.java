// Stand-in for Media3's TrackNameProvider (ExoPlayer), called members only.
package track;

import format.FormatInfo;

public interface TrackNamer {
    /** The name a track is shown under. */
    String describe(FormatInfo info);
}
