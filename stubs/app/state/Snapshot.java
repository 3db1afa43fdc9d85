// Stand-in for Media3's Snapshot (ExoPlayer), called members only.
// Formats taken on the playback thread for a caller on another thread: the task that computes it
// (app.callbacks.MultiCallback kind 6) fills a FormatHolder and leaves the answer in result.
package app.state;

import app.callback.FormatHolder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class Snapshot {
    public final Object[] formats;
    // How many formats the caller asked for.
    public final int count;
    // How many formats compute handed over; -1 until it has run.
    public final AtomicInteger result = new AtomicInteger(-1);

    public Snapshot(Object[] formats, int count) {
        this.formats = formats;
        this.count = count;
    }

    /**
     * Puts up to count formats, from offset on, into holder.first (an Object[]) and returns how
     * many it put; an offset past the end gives none.
     */
    public int compute(FormatHolder holder, int count, int offset) {
        int available = Math.max(0, Math.min(count, formats.length - offset));
        holder.first = Arrays.copyOfRange(formats, Math.min(offset, formats.length), Math.min(offset, formats.length) + available);
        return available;
    }
}
