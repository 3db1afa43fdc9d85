package video;

import com.google.common.collect.ImmutableList;

import media.SizeGroup;

/**
 * Stand-in for the parts of Media3's DefaultTrackSelector that its video-size lambda (ActionHandler's
 * selectPreviewSizes) names: the selector parameters it reads (viewport size and whether the
 * viewport may rotate), the per-track candidate it builds, and the factory interface it serves.
 * The player here is itself a stand-in, so nothing selects tracks through it.
 */
public final class PreviewSelector {
    private PreviewSelector() {}

    /** Parameters: the viewport the video is fitted to; lockSquare = viewportOrientationMayChange. */
    public static final class PreviewSettings {
        public final int width;
        public final int height;
        public final boolean lockSquare;

        public PreviewSettings(int width, int height, boolean lockSquare) {
            this.width = width;
            this.height = height;
            this.lockSquare = lockSquare;
        }
    }

    /** VideoTrackInfo: one track of a group with what the selector rates it by. */
    public static final class SizeCandidate {
        public final int pass;
        public final SizeGroup group;
        public final int index;
        public final PreviewSettings settings;
        public final int support;
        public final String preferredType;
        public final int passSupport;
        /** Fits within the viewport (isWithinMaxConstraints for the viewport). */
        public final boolean accepted;

        public SizeCandidate(int pass, SizeGroup group, int index, PreviewSettings settings, int support,
                String preferredType, int passSupport, boolean accepted) {
            this.pass = pass;
            this.group = group;
            this.index = index;
            this.settings = settings;
            this.support = support;
            this.preferredType = preferredType;
            this.passSupport = passSupport;
            this.accepted = accepted;
        }
    }

    public static final class Selectors {
        private Selectors() {}

        /** TrackInfo.Factory: the candidates of one track group for one renderer pass. */
        public interface SizeSelector {
            ImmutableList<SizeCandidate> selectPreviewSizes(int pass, SizeGroup sizes, int[] supports);
        }
    }
}
