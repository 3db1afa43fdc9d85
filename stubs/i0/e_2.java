// Stand-in for Media3's DefaultTrackSelector (ExoPlayer), called members only, under its R8 name
// i0.e_2: d is its Parameters, g its TrackInfo (g.a_2 = TrackInfo.Factory), f_2 its TextTrackInfo,
// k its FORMAT_VALUE_ORDERING.
package i0;

import com.google.common.collect.Ordering;

import java.util.List;

import m.y_2;

public final class e_2 {
    // Format.NO_VALUE: a format value that is not known.
    public static final int NO_VALUE = -1;

    /**
     * Orders format values (bitrate, size, channel count...) ascending, with an unknown value
     * (NO_VALUE) below every known one.
     */
    public static final Ordering<Integer> k = Ordering.from((first, second) -> first == NO_VALUE
            ? (second == NO_VALUE ? 0 : -1)
            : (second == NO_VALUE ? 1 : Integer.compare(first, second)));

    /** Parameters: the constraints tracks are selected under. The tree only passes them on. */
    public static final class d {
    }

    /** TrackInfo: one track of a renderer's track group that selection may pick. */
    public abstract static class g {
        public final int rendererIndex;
        public final y_2 trackGroup;
        public final int trackIndex;

        protected g(int rendererIndex, y_2 trackGroup, int trackIndex) {
            this.rendererIndex = rendererIndex;
            this.trackGroup = trackGroup;
            this.trackIndex = trackIndex;
        }

        /** TrackInfo.Factory: one TrackInfo per track of a group (formatSupport per track). */
        public interface a_2 {
            List<? extends g> e(int rendererIndex, y_2 trackGroup, int[] formatSupport);
        }
    }

    /** TextTrackInfo: a text track, with what its choice is weighed against. */
    public static final class f_2 extends g {
        public final d parameters;
        public final int trackFormatSupport;
        public final String selectedAudioLanguage;
        public final String preferredCaptionLanguage;

        public f_2(int rendererIndex, y_2 trackGroup, int trackIndex, d parameters, int trackFormatSupport,
                   String selectedAudioLanguage, String preferredCaptionLanguage) {
            super(rendererIndex, trackGroup, trackIndex);
            this.parameters = parameters;
            this.trackFormatSupport = trackFormatSupport;
            this.selectedAudioLanguage = selectedAudioLanguage;
            this.preferredCaptionLanguage = preferredCaptionLanguage;
        }
    }
}
