/*
 * A task posted to apply a progress offset only if its token still matches the receiver's current
 * run. Kind 0 moves a SpeechChunkReader forward and speaks its next chunk. Other kinds pass the
 * offset to the SpeechEngine's progress listener.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public final int value;

    public DispatchTask(
        int token,
        int value,
        int kind,
        Object target) {
        this.kind = kind;
        this.target = target;
                this.token = token;
                this.value = value; }

    @Override public void run() {
        int kind = this.kind;
        int offset = this.value;
        int token = this.token;
        Object target = this.target;
        switch (kind) {
        case 0: {
            SpeechChunkReader reader = (SpeechChunkReader) target;
            // A reader that has stopped, or has started a new sequence since this was posted,
            // ignores the stale task.
            if (reader.reading && token == reader.sequence) {
                reader.readPosition = offset;
                reader.onComplete.run();
                reader.speakNext();
            }
            break;
        }
        default: {
            SpeechEngine speech = ((TtsProgressListener) target).owner;
            // Both token checks must pass, so a late callback from an earlier utterance is dropped
            // silently.
            if (!speech.isCurrent(token) || speech.doneGeneration != token) break;
            IntConsumer listener = speech.progressListener;
            if (listener != null) listener.accept(offset);
            break;
        }
        }
    }
}
