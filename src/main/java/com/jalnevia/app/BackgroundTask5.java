/*
 * Runs one of four background jobs chosen by kind: speaking text, recording audio for song
 * recognition, forwarding a recognition result, or, for any other kind, pumping queued PCM chunks
 * from a PcmStreamWriter into a speech stream. The fields are untyped and cast per kind, and
 * sessionId serves as the sample rate in the PCM case. The pump shares the writer's queue,
 * counters and flags with other threads through the writer's monitor, using wait and notifyAll.
 */
package com.jalnevia.app;

public final class BackgroundTask5 implements Runnable {
    public final int kind;
    public final Object target;
    public final int sessionId;
    public final Object payload;

    /**
     * The two constructors differ only in parameter order and whether the payload is typed as
     * String.
     */
    public BackgroundTask5(Object target, int sessionId, String payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    public BackgroundTask5(Object target, Object payload, int sessionId, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TimerSoundPlayer player = (TimerSoundPlayer) this.target;
                String text = (String) this.payload;
                // Text is spoken only while the stored id still equals the player's generation and
                // the text is non-empty.
                if (sessionId == player.generation && !text.isEmpty()) {
                    player.speech.speak(text, null, null);
                }
                return;
            }
            case 1: {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.target;
                SongRecognitionActivity.AudioCapture capture = (SongRecognitionActivity.AudioCapture) this.payload;
                int sessionId = this.sessionId;
                short[] audio = null;
                // This default covers any non-permission failure; it becomes empty only when
                // recording succeeds, and audio stays null on failure.
                String error = "无法录音，请检查麦克风是否被其他应用占用后重试。";
                try {
                    audio = capture.record(activity.getApplicationContext());
                    error = "";
                } catch (SecurityException e) {
                    error = "麦克风权限已被关闭，请允许好追使用麦克风后重试。";
                } catch (Exception ignored) {
                }
                // The outcome is posted to the main thread whether recording succeeded or not.
                activity.mainHandler.post(new SongRecognitionTask(activity, sessionId, capture, audio, error));
                return;
            }
            case 2: {
                ((SongRecognitionActivity) this.target).onRecognitionResult(this.sessionId, (String) this.payload, null);
                return;
            }
            default: {
                PcmStreamWriter writer = (PcmStreamWriter) this.target;
                SpeechEngine.StreamFactory factory = (SpeechEngine.StreamFactory) this.payload;
                int sampleRate = this.sessionId;
                try {
                    if (!writer.isOpen()) {
                        return;
                    }
                    try (SpeechEngine.AudioStream stream = factory.createStream(sampleRate, new BooleanCheckSupplier(1, writer))) {
                        byte[] chunk;
                        do {
                            if (!writer.isOpen()) {
                                return;
                            }
                            synchronized (writer) {
                                // Wait for queued PCM, the end of input, or shutdown.
                                while (writer.isOpen() && writer.chunks.isEmpty() && !writer.ended) {
                                    // The timed wait rechecks the state every 10 ms even without a
                                    // notify.
                                    writer.wait(10L);
                                }
                                if (!writer.isOpen()) {
                                    return;
                                }
                                chunk = writer.chunks.poll();
                                if (chunk != null) {
                                    // Lowering bufferedBytes and calling notifyAll wakes any
                                    // thread waiting on the writer's monitor.
                                    writer.bufferedBytes -= chunk.length;
                                    writer.notifyAll();
                                }
                            }
                            // A null poll means the queue is empty and input has ended, so the
                            // stream is finished normally.
                            if (chunk == null) {
                                stream.finish();
                                return;
                            }
                        } while (stream.write(chunk));
                        // The loop also ends when write returns false; that counts as an error
                        // only while the writer is still open.
                        if (writer.isOpen()) {
                            throw new IllegalStateException("Speech output rejected PCM");
                        }
                    }
                } catch (Exception e) {
                    synchronized (writer) {
                        writer.error = e;
                    }
                } finally {
                    synchronized (writer) {
                        // Runs on every exit, including the early returns, so the writer always
                        // ends up finishing with an empty queue and a zero byte count.
                        writer.finishing = true;
                        writer.chunks.clear();
                        writer.bufferedBytes = 0;
                        writer.notifyAll();
                    }
                }
                return;
            }
        }
    }
}
