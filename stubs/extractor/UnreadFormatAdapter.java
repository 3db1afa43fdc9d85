// Stand-in for the Media3 extractors whose format's parser is not in this app (ExoPlayer), called
// members only: the stand-in never claims an input. Sniffing answers false and the next extractor in
// the list gets the stream, as Media3 does with an extractor whose format does not match. Reading is
// therefore never reached and reports that the format is unread. The six such extractors the app
// lists (container, stream, frame, packet, sample, source) extend it under their own names.
package extractor;

import java.io.IOException;

import o0.f0_2;
import o0.o_2;
import o0.p_2;
import o0.q_2;

public abstract class UnreadFormatAdapter implements o_2 {
    public q_2 output;
    public boolean released;

    @Override
    public void b(q_2 output) {
        this.output = output;
    }

    @Override
    public void c(long position, long timeUs) {
        // Nothing was read (sniffing never accepts), so there is no parsing state to reset.
    }

    @Override
    public boolean e(p_2 input) throws IOException {
        return false;
    }

    @Override
    public int f(p_2 input, f0_2 seekPosition) throws IOException {
        throw new IOException(getClass().getSimpleName() + ": this format's parser is not in this app");
    }

    @Override
    public void release() {
        released = true;
        output = null;
    }
}
