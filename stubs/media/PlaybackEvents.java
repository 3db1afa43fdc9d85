// Stand-in for Media3's Player interface (androidx.media3.common.Player): the playback states and
// the listener a player reports to (Player.Listener: onPlaybackStateChanged, onRenderedFirstFrame,
// onVideoSizeChanged, onPlayerError).
package media;

public interface PlaybackEvents {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    // C.TIME_UNSET: a duration or position that is not known (a live stream's duration).
    long TIME_UNSET = Long.MIN_VALUE + 1;

    interface Listener {
        void onStateChanged(int state);

        void onFirstFrame();

        void onVideoSize(FrameSize size);

        void onError(CodeException error);
    }

    int getPlaybackState();

    boolean getPlayWhenReady();

    long getCurrentPosition();

    long getDuration();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
