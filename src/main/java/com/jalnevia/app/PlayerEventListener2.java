/*
 * Player event listener tied to one player instance that writes decoder and error events to the
 * activity's player log. Each callback first checks three things: its playerId still equals
 * videoGeneration, the activity still holds the expected player, and playbackMode is 3. Events
 * from a replaced player or from another mode are dropped.
 */
package com.jalnevia.app;

public final class PlayerEventListener2 implements w.b_2 {
    public final MainActivity activity;
    public final int playerId;
    public final app.callback.PlayerHolder expectedPlayer;
    /**
     * forceSoftware is only reported in the video decoder log entry; it is not acted on here.
     */
    public final boolean forceSoftware;

    public PlayerEventListener2(MainActivity activity, int playerId, app.callback.PlayerHolder expectedPlayer, boolean forceSoftware) {
        this.activity = activity;
        this.playerId = playerId;
        this.expectedPlayer = expectedPlayer;
        this.forceSoftware = forceSoftware;
    }

    /**
     * j logs the decoder name, its init time, whether the stream is live and a description of the
     * current media URL under player_audio_decoder.
     */
    @Override
    public final void j(String decoderName, long initMs) {
        final int id = this.playerId;
        if (id != this.activity.videoGeneration || this.activity.player != this.expectedPlayer || this.activity.playbackMode != 3) {
            return;
        }

        MainActivity.logPlayerEvent(this.activity, "player_audio_decoder", "playerId=" + id + ", decoder=" + MainActivity.textOrDefault(decoderName, "") + ", initMs=" + initMs + ", live=" + this.activity.isLive + ", media=" + MainActivity.describeMedia(this.activity.currentMediaUrl));
    }

    /**
     * i logs the same fields under player_video_decoder, and adds the forceSoftware flag this
     * listener was built with.
     */
    @Override
    public final void i(String decoderName, long initMs) {
        final int id = this.playerId;
        if (id != this.activity.videoGeneration || this.activity.player != this.expectedPlayer || this.activity.playbackMode != 3) {
            return;
        }

        MainActivity.logPlayerEvent(this.activity, "player_video_decoder", "playerId=" + id + ", decoder=" + MainActivity.textOrDefault(decoderName, "") + ", initMs=" + initMs + ", forceSoftware=" + this.forceSoftware + ", live=" + this.activity.isLive + ", media=" + MainActivity.describeMedia(this.activity.currentMediaUrl));
    }

    /**
     * d, c and b log an error description under the video codec, audio codec and audio sink error
     * events respectively, behind the same three-part check.
     */
    @Override
    public final void d(Exception error) {
        final int id = this.playerId;
        if (id == this.activity.videoGeneration && this.activity.player == this.expectedPlayer && this.activity.playbackMode == 3) {
            MainActivity.logPlayerEvent(this.activity, "player_video_codec_error", "playerId=" + id + ", live=" + this.activity.isLive + ", error=" + MainActivity.describeError(error));
        }
    }

    @Override
    public final void c(Exception error) {
        final int id = this.playerId;
        if (id == this.activity.videoGeneration && this.activity.player == this.expectedPlayer && this.activity.playbackMode == 3) {
            MainActivity.logPlayerEvent(this.activity, "player_audio_codec_error", "playerId=" + id + ", live=" + this.activity.isLive + ", error=" + MainActivity.describeError(error));
        }
    }

    @Override
    public final void b(Exception error) {
        final int id = this.playerId;
        if (id == this.activity.videoGeneration && this.activity.player == this.expectedPlayer && this.activity.playbackMode == 3) {
            MainActivity.logPlayerEvent(this.activity, "player_audio_sink_error", "playerId=" + id + ", live=" + this.activity.isLive + ", error=" + MainActivity.describeError(error));
        }
    }
}
