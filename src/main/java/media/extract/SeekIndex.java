/*
 * Immutable holder of a duration and an ordered list of seek points, each with an offset, size and
 * label.
 */
package media.extract;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class SeekIndex {
    public final long durationUs;
    public final List<SeekPoint> seekPoints;

    public SeekIndex(long durationUs, ImmutableList<SeekPoint> seekPoints) {
        this.durationUs = durationUs;
        this.seekPoints = seekPoints;
    }

    public static final class SeekPoint {
        public final long offset;
        public final String label;
        public final long size;

        /**
         * Arguments come as offset, size, label, unlike the field declaration order.
         */
        public SeekPoint(long offset, long size, String label) {
            this.label = label;
            this.offset = offset;
            this.size = size;
        }
    }
}
