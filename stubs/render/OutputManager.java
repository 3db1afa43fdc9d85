// Stand-in for Media3's renderer output holder (ExoPlayer), called members only: a held output
// resource that is released when it is let go.
package render;

public final class OutputManager {
    public interface Resource {
        void release();
    }

    public static final class Holder {
        public final Resource resource;

        public Holder(Resource resource) {
            this.resource = resource;
        }
    }

    private OutputManager() {
    }
}
