// Stand-in for Media3's merging cue resolver (ExoPlayer), called members only: the order in which
// cue groups that are shown at the same time are listed.
package cue;

import com.google.common.collect.Ordering;

public final class CueSorting {
    // C.TIME_UNSET
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    // Longer-lasting cues first; an unknown duration counts as 0.
    public static final Ordering<CueEntry> ORDER = Ordering.<Long>natural().reverse()
            .onResultOf((CueEntry entry) -> entry.duration == TIME_UNSET ? 0L : entry.duration);

    private CueSorting() {
    }
}
