// Stand-in for Media3's CuesWithTiming (ExoPlayer), called members only: the cues shown together
// and for how long (microseconds; Media3's C.TIME_UNSET when not known).
package cue;

import com.google.common.collect.ImmutableList;

public final class CueEntry {
    public final ImmutableList<Object> items;
    public final long duration;

    public CueEntry(ImmutableList<Object> items, long duration) {
        this.items = items;
        this.duration = duration;
    }
}
