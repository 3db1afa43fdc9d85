/*
 * Runs off the main thread and prepares a captured recording for song recognition. It converts the
 * samples with SongRecognizer using the capture's sample rate, checks the result, and posts one of
 * three follow-ups to the main handler, each tagged with requestId. These are an error message,
 * the PCM with its session for the next step, or a failure notice. session.ensureActive is called
 * before and after the conversion, and any exception, including one from it, ends in the failure
 * post.
 */
package com.jalnevia.app;

/**
 * Checks the recorded samples in the background and posts the outcome to the activity's handler.
 */
public final class RecognizeTask implements java.lang.Runnable {
    public final SongRecognitionActivity activity;
    public final MainActivity.ReaderHost session;
    public final short[] samples;
    public final SongRecognitionActivity.AudioCapture request;
    public final int requestId;

    public RecognizeTask(SongRecognitionActivity activity, MainActivity.ReaderHost session, short[] samples, SongRecognitionActivity.AudioCapture request, int requestId) {
        this.activity = activity;
        this.session = session;
        this.samples = samples;
        this.request = request;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        MainActivity.ReaderHost session = this.session;
        short[] samples = this.samples;
        SongRecognitionActivity.AudioCapture request = this.request;
        int requestId = this.requestId;
        SongRecognitionActivity activity = this.activity;
        android.os.Handler mainHandler = activity.mainHandler;
        try {
            session.ensureActive();
            byte[] pcm = SongRecognizer.resampleToPcm8k(samples, request.sampleRate);
            session.ensureActive();
            String error = SongRecognizer.checkRecording(pcm);
            // An empty string means the recording passed; otherwise it is the message shown for
            // the error.
            if (!error.isEmpty()) {
                mainHandler.post(new BackgroundTask5(activity, requestId, error, 2));
                return;
            }
            mainHandler.post(new BackgroundTask3(activity, requestId, pcm, session, 1));
        } catch (Exception exception) {
            mainHandler.post(new RecognitionTask(activity, requestId, 1));
        }
    }
}
