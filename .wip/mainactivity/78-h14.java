import android.content.Intent;
import android.os.CancellationSignal;

    // ---- Local documents (J15): an item of a local folder that the user starts is opened here
    // before the playback service starts (AsyncJob type 1, then LocalFileOpenTask), so a file
    // that is gone or no longer granted is told on the screen; the opened descriptor goes to the
    // service, whose local engine (VlcPlayer) plays it.

    /** The open of the local document now being started; null when none runs. */
    public CancellationSignal localOpenSignal;
    /** The play request that waits for that open; LocalFileOpenTask sends it. */
    public Intent localOpenIntent;

    /**
     * Opens the local document the play request intent plays, off the main thread, and keeps the
     * request until the open ends; false when intent plays no local document (send it at once).
     * The request's playRequestId and the queue's playGeneration go along: a newer request or
     * queue makes the open stale.
     */
    public boolean openLocalDocument(Intent intent) {
        if (localOpenSignal != null) localOpenSignal.cancel();
        localOpenSignal = null;
        localOpenIntent = null;
        String uri = intent.getStringExtra("url");
        if (!AudioFileHelper.isContentUri(uri)) return false;
        CancellationSignal signal = new CancellationSignal();
        localOpenSignal = signal;
        localOpenIntent = intent;
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new AsyncJob(this, uri, signal, playRequestId, playGeneration));
        return true;
    }

    /** Whether the open with this signal, request and queue is still the one the screen waits for. */
    public boolean isCurrentLocalOpen(CancellationSignal signal, int generation, int session) {
        return signal != null && signal == localOpenSignal && !signal.isCanceled()
                && generation == playRequestId && session == playGeneration && !isFinishing() && !isDestroyed();
    }
