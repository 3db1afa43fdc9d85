// Stand-in for Media3's ReorderingSeiMessageQueue (ExoPlayer), called members only.
// Only its SeiConsumer is named: it receives each SEI message with its presentation time.
package extractor;

import app.core.ParsableByteArray;

public final class CaptionQueue {
    private CaptionQueue() {
    }

    public interface SampleConsumer {
        void consume(long timeUs, ParsableByteArray data);
    }
}
