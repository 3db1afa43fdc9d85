package com.jalnevia.app;

import java.util.function.IntConsumer;

/**
 * Follows the engine's progress through one chunk that SpeechChunkReader handed it, so the read
 * position (what a stop or a saved record resumes from) moves with the voice. The offset the
 * engine reports counts from the chunk's start; it is kept inside the chunk and never lands on
 * the second half of a surrogate pair.
 */
public final class SurrogateSafeCaretConsumer implements IntConsumer {
    public final SpeechChunkReader reader;
    public final int sequence;
    public final int end;
    public final int start;

    public SurrogateSafeCaretConsumer(SpeechChunkReader reader, int sequence, int end, int start) {
        this.reader = reader;
        this.sequence = sequence;
        this.end = end;
        this.start = start;
    }

    @Override
    public final void accept(int offset) {
        // Progress of a chunk that was stopped or replaced is dropped.
        if (!reader.reading || sequence != reader.sequence) return;
        int position = Math.max(start, Math.min(end, start + offset));
        if (position > 0 && position < reader.text.length() && Character.isLowSurrogate(reader.text.charAt(position))) {
            position--;
        }
        reader.readPosition = position;
    }
}
