/*
 * Reads text aloud in short chunks through the engine. Each chunk's completion is expected to call
 * speakNext again until readPosition reaches the end, and then onDone runs. sequence is increased
 * on each chunk, on stop and at the end. The tagged callbacks can then compare it with the value
 * they were given.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class SpeechChunkReader {
    public final com.jalnevia.app.SpeechEngine engine;
    public final Runnable onDone;
    public String text = "";
    public Runnable onComplete = new TaskRunnable3(4);
    public Consumer<String> onError = new StringConsumer(1);
    public int readPosition;
    public int sequence;
    public boolean reading;

    public interface SpeechEngine {
    }

    public SpeechChunkReader(com.jalnevia.app.SpeechEngine engine, ChapterReadRunnable onDone) {
        this.engine = engine;
        this.onDone = onDone;
    }

    public void speakNext() {
        if (!reading) {
            return;
        }
        // At the end of the text the sequence is increased before onDone runs. Callbacks tagged
        // with an older value then no longer match.
        if (readPosition >= text.length()) {
            sequence += 1;
            onDone.run();
            return;
        }
        com.jalnevia.app.SpeechEngine speechEngine = this.engine;
        // This always works out to 40 characters, and separatorMinimum to readPosition + 13.
        int length = Math.max(8, Math.min(400, 40));
        int separatorMinimum = readPosition + Math.min(120, length / 3);
        int end = Math.min(text.length(), readPosition + length);
        if (end < text.length()) {
            String separators = "。！？.!?；;，,\n";
            // The scan goes back from the hard cut to the last separator past the minimum. For
            // example, with readPosition 0 and a "，" at index 30 of 100 characters, end becomes 31
            // instead of 40. Without a separator, the cut stays at 40.
            for (int offset = end - 1; offset > separatorMinimum; offset -= 1) {
                if (separators.indexOf(text.charAt(offset)) >= 0) {
                    end = offset + 1;
                    break;
                }
            }
        }
        // A cut before a low surrogate is moved back one so a surrogate pair is never split across
        // chunks.
        if (end < text.length() && Character.isLowSurrogate(text.charAt(end))) {
            end -= 1;
        }
        int start = readPosition;
        sequence += 1;
        // The sequence and bounds are captured for this chunk's callbacks. The done task and the
        // caret consumer can then tell which chunk and range they belong to.
        int activeSequence = sequence;
        try {
            speechEngine.speak(text.substring(start, end), new DispatchTask(activeSequence, end, 0, this), new SurrogateSafeCaretConsumer(this, activeSequence, end, start));
        } catch (RuntimeException exception) {
            // The reader is stopped but readPosition is left unchanged, so a retry resumes at the
            // same chunk.
            stopSpeaking();
            onError.accept("语音引擎暂时无法朗读，位置已保留，请重试或检查语音设置。");
        }
    }

    /**
     * Besides clearing reading, the sequence is increased so values held by in-flight chunks no
     * longer match. Errors from the engine's stop are ignored.
     */
    public void stopSpeaking() {
        reading = false;
        sequence += 1;
        try {
            engine.stopSpeech();
        } catch (RuntimeException exception) {
        }
    }

}
