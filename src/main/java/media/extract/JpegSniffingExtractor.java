/*
 * Chooses on the first read between a b_2 instance and an i0_2 instance set up for "image/jpeg",
 * then forwards every read to the chosen one. The b_2 instance is picked when its e accepts the
 * input, otherwise the i0_2 one is. The output passed to b and any seek received before the choice
 * are held in fields and replayed onto the delegate once it is picked, so b must be called before
 * the first f.
 */
package media.extract;

import util.memoize.Assertions;

import android.util.Pair;

import java.io.IOException;

import o0.f0_2;
import o0.i0_2;
import o0.o_2;
import o0.p_2;
import o0.q_2;

import media.extract.b_2;

public final class JpegSniffingExtractor implements o_2 {
    public q_2 output;
    public o_2 delegate;
    public Pair<Long, Long> pendingSeek;
    public final i0_2 jpegExtractor;
    public final b_2 headerSniffer;

    public JpegSniffingExtractor() {
        this.jpegExtractor = new i0_2(65496, 2, "image/jpeg");
        this.headerSniffer = new b_2();
    }

    @Override
    public final void b(q_2 output) {
        this.output = output;
        if (this.headerSniffer == null) {
            this.delegate = this.jpegExtractor;
            this.jpegExtractor.b(output);
        }
    }

    @Override
    public final void c(long time, long position) {
        if (this.delegate != null) {
            this.delegate.c(time, position);
        } else {
            // Only the latest early seek is kept, since each call overwrites the pair.
            this.pendingSeek = Pair.create(time, position);
        }
    }

    @Override
    public final boolean e(p_2 extractorInput) throws IOException {
        if (headerSniffer != null && headerSniffer.e(extractorInput)) {
            // Short-circuits, so the i0_2 probe runs only when the b_2 probe declines.
            return true;
        }
        extractorInput.g();
        return this.jpegExtractor.e(extractorInput);
    }

    @Override
    public final int f(p_2 extractorInput, f0_2 position) throws IOException {
        if (delegate == null) {
            // Runs once: after this block delegate is non-null and later calls go straight to its
            // f.
            Assertions.checkState(delegate == null);
            b_2 headerSnifferRef = headerSniffer;
            headerSnifferRef.getClass();
            // The probe is repeated here rather than reusing an earlier e result, so the choice
            // reflects the input as f sees it.
            delegate = !headerSniffer.e(extractorInput) ? jpegExtractor : (o_2) headerSnifferRef;
            extractorInput.g();
            if (pendingSeek != null) {
                // The stored seek is applied before output is attached and then cleared, so it is
                // replayed exactly once.
                delegate.c(pendingSeek.first, pendingSeek.second);
                pendingSeek = null;
            }
            // Fails when b was never called, because output is still null.
            output.getClass();
            delegate.b(output);
        }
        return delegate.f(extractorInput, position);
    }

    @Override
    public final void release() {
        if (headerSniffer != null) {
            headerSniffer.release();
        }
        jpegExtractor.getClass();
    }
}
