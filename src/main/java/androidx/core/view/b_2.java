package androidx.core.view;

/**
 * Holds the two callback shapes that the app's merged lambda groups implement under this name:
 * a_2 is the frame-id test of ai.onnxruntime.providers.c_2, b_3 is the plain task of
 * ai.onnxruntime.providers.a_2.
 */
public final class b_2 {
    /**
     * Tests one ID3 frame id: the tag's major version and the id's four characters.
     */
    public interface a_2 {
        boolean a(int majorVersion, int id0, int id1, int id2, int id3);
    }

    /**
     * A task run once with no argument and no result.
     */
    public interface b_3 {
        void run();
    }
}
