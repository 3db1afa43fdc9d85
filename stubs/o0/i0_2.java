// Stand-in for Media3's SingleSampleExtractor, under its R8 name o0.i0_2: a file that is one sample
// (an image), recognised by its leading signature bytes, output whole as one key frame.
package o0;

import java.io.IOException;

public final class i0_2 implements o_2 {
    // C.TRACK_TYPE_IMAGE
    public static final int TRACK_TYPE_IMAGE = 4;
    public static final int FIXED_READ_LENGTH = 1024;

    public final int fileSignature;
    public final int fileSignatureLength;
    public final String containerMimeType;
    public q_2 output;
    public n0_2 trackOutput;
    public int size;
    public boolean tracksDeclared;
    public boolean ended;

    public i0_2(int fileSignature, int fileSignatureLength, String containerMimeType) {
        this.fileSignature = fileSignature;
        this.fileSignatureLength = fileSignatureLength;
        this.containerMimeType = containerMimeType;
    }

    @Override
    public boolean e(p_2 input) throws IOException {
        byte[] signature = new byte[fileSignatureLength];
        if (!input.k(signature, 0, fileSignatureLength, true)) return false;
        int value = 0;
        for (byte b : signature) value = (value << 8) | (b & 0xFF);
        return value == fileSignature;
    }

    @Override
    public void b(q_2 output) {
        this.output = output;
    }

    @Override
    public int f(p_2 input, f0_2 seekPosition) throws IOException {
        if (ended) return RESULT_END_OF_INPUT;
        if (!tracksDeclared) {
            tracksDeclared = true;
            trackOutput = output.n(0, TRACK_TYPE_IMAGE);
            trackOutput.format(new m.k_2(containerMimeType));
            output.f();
            output.v(new g0_2.Unseekable(g0_2.TIME_UNSET));
        }
        int read = trackOutput.sampleData(input, FIXED_READ_LENGTH, true);
        if (read != -1) {
            size += read;
            return RESULT_CONTINUE;
        }
        // The whole input was the sample.
        trackOutput.sampleMetadata(0L, n0_2.FLAG_KEY_FRAME, size, 0);
        ended = true;
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void c(long position, long timeUs) {
        // Only a seek to the start is possible: the sample is read again from its first byte.
        if (position == 0L) {
            size = 0;
            ended = false;
        }
    }

    @Override
    public void release() {
        trackOutput = null;
        output = null;
    }
}
