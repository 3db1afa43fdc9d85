// Stand-in for Media3's ExoPlayerImplInternal (androidx.media3.exoplayer.ExoPlayerImplInternal),
// under the name AudioFocusManager's call site uses: the player's internal part, which builds the
// player's AudioFocusManager and hears it on its handler. Message 33 (MSG_AUDIO_FOCUS_PLAYER_COMMAND)
// carries the focus command in arg1: 1 play, 0 wait paused (a transient loss), -1 do not play (the
// focus is lost for good). Message 34 (MSG_AUDIO_FOCUS_VOLUME_MULTIPLIER) says the ducking volume
// changed. Both are applied to a PlayerHolder, the ExoPlayer stand-in.
package app.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.audio.AudioFocusManager;

public final class DelayedScrollTask implements AudioFocusManager.FocusEventListener, Handler.Callback {
    public final PlayerHolder player;
    public final Handler handler;
    public final AudioFocusManager audioFocusManager;
    // The player was paused by a transient focus loss, so regaining focus resumes it; a pause the
    // user asked for is never undone here.
    public boolean pausedByFocus;

    public DelayedScrollTask(Context context, Looper looper, PlayerHolder player) {
        this.player = player;
        this.handler = new Handler(looper, this);
        this.audioFocusManager = new AudioFocusManager(context, looper, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 33: {
                int command = message.arg1;
                if (command == 1) {
                    if (pausedByFocus) {
                        pausedByFocus = false;
                        player.play();
                    }
                } else if (player.getPlayWhenReady()) {
                    player.pause();
                    pausedByFocus = command == 0;
                } else if (command == -1) {
                    pausedByFocus = false;
                }
                return true;
            }
            case 34:
                // Ducked to 0.2 while another app speaks over us, 1 otherwise.
                player.setVolume(audioFocusManager.duckVolume);
                return true;
            default:
                return false;
        }
    }
}
