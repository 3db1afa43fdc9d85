/*
 * Runs one request through MainActivity.ApiClient.request with a path, a page listener and a
 * reader host. If that call throws, it posts a SearchTimeoutTask to the activity's main handler,
 * carrying the attempt number, flags, index, delay and path. The request runs on whichever thread
 * executes this task, while the follow-up goes through mainHandler.
 */
package com.jalnevia.app;

public final class RetryUploadTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final SearchResponseParser.PageListener request;
    public final MainActivity.ReaderHost listener;
    public final int attempt;
    /**
     * The array is handed on by reference, so the follow-up task receives the same array object.
     */
    public final boolean[] flags;
    public final int index;
    public final long delay;

    public RetryUploadTask(MainActivity activity, String path, PostResultCallback request,
            MainActivity.ReaderHost listener, int attempt, boolean[] flags, int index, long delay) {
        this.activity = activity;
        this.path = path;
        this.request = request;
        this.listener = listener;
        this.attempt = attempt;
        this.flags = flags;
        this.index = index;
        this.delay = delay;
    }

    @Override
    public void run() {
        String path = this.path;
        SearchResponseParser.PageListener request = this.request;
        MainActivity.ReaderHost listener = this.listener;
        int attempt = this.attempt;
        boolean[] flags = this.flags;
        int index = this.index;
        long delay = this.delay;
        MainActivity activity = this.activity;
        try {
            MainActivity.ApiClient.request(path, request, listener);
        }
        catch (Exception ex) {
            activity.mainHandler.post(
                    new SearchTimeoutTask(
                            activity, attempt, listener,
                            flags, index, delay, path
                    )
            );
        }
    }
}
