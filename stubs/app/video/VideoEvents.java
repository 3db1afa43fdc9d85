// Stand-in for Media3's VideoRendererEventListener (ExoPlayer), called members only.
// As in Media3 the event is a default that does nothing; Dispatcher is its EventDispatcher,
// which holds the listener the video renderer's events go to.
package app.video;

import app.callback.ReuseDecision;
import app.player.TrackFormat;

public interface VideoEvents {
    /** onVideoInputFormatChanged: the video renderer took a new input format. */
    default void onVideoFormatChanged(TrackFormat format, ReuseDecision decoderReuseEvaluation) {
    }

    final class Dispatcher {
        public final VideoEvents listener;

        public Dispatcher(VideoEvents listener) {
            this.listener = listener;
        }
    }
}
