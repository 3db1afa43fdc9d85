/*
 * Bounded queue of PCM byte chunks between a speech producer and a background consumer. The
 * constructor hands this writer, a callback object and the sample rate to a BackgroundTask5 on a
 * shared single-thread executor. Producers call write, which queues copied slices of at most 16384
 * bytes and blocks while the buffer is full, then call finish, which marks the end and waits until
 * finishing is set or the stream stops being open. All fields are guarded by this object's
 * monitor, with wait and notifyAll signalling between the two sides; cancel or close empties the
 * queue and wakes every waiter.
 */
package com.jalnevia.app;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class PcmStreamWriter implements SpeechEngine.AudioStream {
    // Writers wait once this many PCM bytes are queued.
    private static final int MAX_BUFFER_BYTES = 262144;
    /**
     * Shared by every instance: its one thread runs tasks in turn, so a writer's task starts only
     * after earlier tasks return.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory2(4));
    /**
     * Called on every isOpen check; once it returns false the writer acts as closed even though
     * cancel was never called.
     */
    public final BooleanSupplier isAlive;
    public final ArrayDeque<byte[]> chunks = new ArrayDeque();
    /**
     * Total length of the queued chunks; write adds each slice's length and cancel resets it to
     * zero.
     */
    public int bufferedBytes;
    /**
     * Set by finish; afterwards write returns false instead of queueing more audio.
     */
    public boolean ended;
    /**
     * While true, write stops waiting for room and returns false, and finish stops waiting.
     */
    public boolean finishing;
    public boolean closed;
    /**
     * Failure rethrown to producers by write and, while the stream is still open, by finish.
     */
    public Exception error;

    public PcmStreamWriter(int sampleRate, BooleanSupplier isAlive) {
        ai.onnxruntime.providers.a_2 callback = new ai.onnxruntime.providers.a_2(13);
        this.isAlive = isAlive;
        executor.execute(new BackgroundTask5(this, callback, sampleRate, 3));
    }

    public final synchronized boolean isOpen() {
        // Open means not cancelled and the isAlive supplier still true; the supplier runs while
        // this lock is held.
        return !this.closed && this.isAlive.getAsBoolean();
    }

    // AudioStream declares no checked exceptions; the queue's own (a failed consumer, an
    // interrupted wait) reach the speech worker unchanged, which catches every Throwable.
    @Override
    public final boolean write(byte[] audio) {
        try {
            return writeQueued(audio);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public final boolean writeQueued(byte[] audio) throws Exception {
        // Null, empty and odd-length buffers are rejected; an even length keeps each two-byte
        // sample whole.
        if (audio == null || audio.length == 0 || (audio.length & 1) != 0) {
            throw new IllegalArgumentException("Invalid speech PCM");
        }
        int offset = 0;
        while (offset < audio.length) {
            // Example: a 40000-byte buffer is queued as slices of 16384, 16384 and 7232 bytes.
            int count = Math.min(16384, audio.length - offset);
            synchronized (this) {
                // Waits in 5 ms steps while this slice would push the total past 262144 bytes; the
                // timeout rechecks isOpen, whose supplier can change without a notify. No slice
                // exceeds the cap, so an empty queue always has room.
                while (isOpen() && !this.finishing && this.bufferedBytes + count > MAX_BUFFER_BYTES) {
                    wait(5L);
                }
                // A stored error is checked before the open and end flags, so the producer gets
                // the failure rather than a plain false.
                if (this.error != null) {
                    throw this.error;
                }
                // false tells the caller the rest of the audio was dropped; slices queued before
                // this point stay in the queue.
                if (!isOpen() || this.finishing || this.ended) {
                    return false;
                }
                // Each slice is copied, so later changes to the caller's array cannot alter queued
                // audio.
                this.chunks.add(Arrays.copyOfRange(audio, offset, offset + count));
                this.bufferedBytes += count;
                // Wakes every thread waiting on this monitor, including any that wait for new
                // data.
                notifyAll();
                offset += count;
            }
        }
        return true;
    }

    @Override
    public final void finish() {
        try {
            finishQueued();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public final void finishQueued() throws Exception {
        synchronized (this) {
            // ended is set before waiting, so a write arriving during or after finish returns
            // false instead of queueing past the end.
            this.ended = true;
            notifyAll();
            // Polls every 10 ms because isOpen can turn false through the supplier without any
            // notify.
            while (!this.finishing && isOpen()) {
                wait(10L);
            }
            // An error is rethrown only while the stream is still open; after cancel, finish
            // returns quietly.
            if (this.error != null && isOpen()) {
                throw this.error;
            }
        }
    }

    @Override
    public final synchronized void cancel() {
        // Drops queued audio at once and wakes blocked writers and finish, which then see the
        // stream closed and return.
        this.closed = true;
        this.chunks.clear();
        this.bufferedBytes = 0;
        notifyAll();
    }

    @Override
    public final void close() {
        cancel();
    }

    // Rethrows a checked exception without declaring it (as PcmAudioSink does).
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast checks nothing and the original exception is thrown
        // unchanged; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
