// Stand-in for Media3's playback defaults (ExoPlayer), called members only: the empty cue list.
package playback;

import com.google.common.collect.ImmutableList;

public final class PlaybackDefaults {
    public static final ImmutableList<Object> EMPTY = ImmutableList.of();

    private PlaybackDefaults() {
    }
}
