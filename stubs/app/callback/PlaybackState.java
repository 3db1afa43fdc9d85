// Stand-in for Media3's PlaybackInfo (androidx.media3.exoplayer.PlaybackInfo): the player state its
// listeners are told about (ListenerDispatcher): the playback state (media.PlaybackEvents
// STATE_*), whether play was asked for, why playback may be held back, and the selected tracks.
package app.callback;

import java.util.List;

public final class PlaybackState {
    public final int playbackState;
    public final boolean playWhenReady;
    // Player.PLAYBACK_SUPPRESSION_REASON_*: 0 none (for example 1 while audio focus is lost).
    public final int playbackSuppressionReason;
    public final TrackSelection trackSelection;

    /** TrackSelectorResult: only its tracks are read. */
    public static final class TrackSelection {
        public final Tracks tracks;

        public TrackSelection(Tracks tracks) {
            this.tracks = tracks;
        }
    }

    /** Media3's Tracks: the formats of the tracks the player plays. */
    public static final class Tracks {
        public final List<m.k_2> formats;

        public Tracks(List<m.k_2> formats) {
            this.formats = formats;
        }
    }

    public PlaybackState(int playbackState, boolean playWhenReady, int playbackSuppressionReason,
                         TrackSelection trackSelection) {
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        this.playbackSuppressionReason = playbackSuppressionReason;
        this.trackSelection = trackSelection;
    }

    /** Playing means ready, asked to play and not held back, as Media3 defines it. */
    public boolean isPlaying() {
        return playbackState == media.PlaybackEvents.STATE_READY && playWhenReady && playbackSuppressionReason == 0;
    }
}
