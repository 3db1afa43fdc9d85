// Stand-in for Media3's AudioRendererEventListener (ExoPlayer), called members only.
// As in Media3 the event is a default that does nothing; Dispatcher is its EventDispatcher,
// which holds the listener the audio renderer's events go to.
package app.audio;

import app.callback.ReuseDecision;
import app.player.TrackFormat;

public interface AudioEvents {
    /** onAudioInputFormatChanged: the audio renderer took a new input format. */
    default void onAudioFormatChanged(TrackFormat format, ReuseDecision decoderReuseEvaluation) {
    }

    final class Dispatcher {
        public final AudioEvents listener;

        public Dispatcher(AudioEvents listener) {
            this.listener = listener;
        }
    }
}
