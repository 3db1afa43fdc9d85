// Stand-in for Media3's JpegMotionPhotoExtractor, under its R8 name media.extract.b_2: takes the
// JPEG files that carry Exif or XMP metadata in an APP1 segment (where motion photos say where
// their video is). The player here decodes nothing, so the embedded video is not split out: the
// JPEG is output whole as one image sample.
package media.extract;

import java.io.IOException;

import o0.f0_2;
import o0.i0_2;
import o0.p_2;
import o0.q_2;

public final class b_2 implements o0.o_2 {
    public static final int MARKER_SOI = 0xFFD8;
    public static final int MARKER_APP0 = 0xFFE0;
    public static final int MARKER_APP1 = 0xFFE1;

    public final i0_2 image = new i0_2(MARKER_SOI, 2, "image/jpeg");
    public final byte[] scratch = new byte[2];

    @Override
    public boolean e(p_2 input) throws IOException {
        if (peekUnsignedShort(input) != MARKER_SOI) return false;
        int marker = peekUnsignedShort(input);
        // A JFIF APP0 segment may come before the APP1 one.
        if (marker == MARKER_APP0) {
            int segmentLength = peekUnsignedShort(input);
            if (segmentLength < 2) return false;
            input.o(segmentLength - 2);
            marker = peekUnsignedShort(input);
        }
        return marker == MARKER_APP1;
    }

    public int peekUnsignedShort(p_2 input) throws IOException {
        if (!input.k(scratch, 0, 2, true)) return -1;
        return ((scratch[0] & 0xFF) << 8) | (scratch[1] & 0xFF);
    }

    @Override
    public void b(q_2 output) {
        image.b(output);
    }

    @Override
    public int f(p_2 input, f0_2 seekPosition) throws IOException {
        return image.f(input, seekPosition);
    }

    @Override
    public void c(long position, long timeUs) {
        image.c(position, timeUs);
    }

    @Override
    public void release() {
        image.release();
    }
}
