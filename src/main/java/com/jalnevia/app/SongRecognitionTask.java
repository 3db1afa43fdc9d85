/*
 * Ends recording for one recognition request, unless the activity is no longer resumed, the
 * session state is 0, or a newer request or recorder has replaced this one. Otherwise it stops
 * recording and clears the recorder. A non-empty query goes straight to onRecognitionResult. An
 * empty one starts a RecognizeTask on the activity's executor, with its request and Future stored
 * on the activity.
 */
package com.jalnevia.app;

public final class SongRecognitionTask implements Runnable {
    public final SongRecognitionActivity activity;
    public final int requestId;
    public final SongRecognitionActivity.AudioCapture session;
    public final short[] samples;
    public final String query;

    public SongRecognitionTask(SongRecognitionActivity activity, int requestId,
                        SongRecognitionActivity.AudioCapture session, short[] samples,
                        String query) {
        this.activity = activity;
        this.requestId = requestId;
        this.session = session;
        this.samples = samples;
        this.query = query;
    }

    @Override
    public void run() {
        int expectedRequest = requestId;
        SongRecognitionActivity.AudioCapture expectedSession = session;
        short[] expectedSamples = samples;
        SongRecognitionActivity owner = activity;
        if (!owner.resumed || owner.recognitionSession.state == 0
                || owner.recognitionSession.requestId != expectedRequest
                || owner.recorder != expectedSession) return;
        owner.finishRecording();
        // Clearing recorder makes any other task still holding this session fail the recorder
        // check above.
        owner.recorder = null;
        String query = this.query;
        if (!query.isEmpty()) {
            owner.onRecognitionResult(expectedRequest, query, null);
            return;
        }
        MainActivity.ReaderHost request = new MainActivity.ReaderHost();
        owner.pendingRequest = request;
        RecognizeTask recognition = new RecognizeTask(owner, request,
                expectedSamples, expectedSession, expectedRequest);
        owner.recognitionTask = owner.executor.submit(recognition);
    }
}
