package com.jalnevia.app;

import android.content.Intent;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/**
 * The end of a local document's open (AsyncJob type 1) on the main thread. An open the screen no
 * longer waits for (cancelled, another play request or queue since, the activity gone) only has
 * its descriptor closed. A failed open is told on the screen and nothing is started; an opened
 * document goes to the playback service with the play request that waited for it, and the
 * service's local engine (VlcPlayer) plays it and closes it with the player.
 */
public final class LocalFileOpenTask implements Runnable {
    public final MainActivity activity;
    public final CancellationSignal signal;
    /** The play request (MainActivity.playRequestId) the open was made for. */
    public final int generation;
    public final String uri;
    /** The opened document, or null when the open failed. */
    public final ParcelFileDescriptor descriptor;
    /** The queue (MainActivity.playGeneration) the open was made for. */
    public final int session;

    public LocalFileOpenTask(MainActivity activity, CancellationSignal signal, int generation, String uri,
            ParcelFileDescriptor descriptor, int session) {
        this.activity = activity;
        this.signal = signal;
        this.generation = generation;
        this.uri = uri;
        this.descriptor = descriptor;
        this.session = session;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (!a.isCurrentLocalOpen(signal, generation, session)) {
            VlcPlayer.closeQuietly(descriptor);
            return;
        }
        Intent request = a.localOpenIntent;
        a.localOpenSignal = null;
        a.localOpenIntent = null;
        if (descriptor == null || request == null) {
            VlcPlayer.closeQuietly(descriptor);
            a.pendingPlay = false;
            a.pendingUrl = "";
            MainActivity.logEvent(a, "local_open_failed", MainActivity.describeMedia(uri));
            a.showToast("无法打开本地文件，请确认文件仍在，并已授权读取它所在的文件夹。");
            a.updatePlayer();
            return;
        }
        PlaybackKeepAliveService.offerDescriptor(uri, descriptor);
        try {
            a.startForegroundService(request);
        } catch (RuntimeException e) {
            // Nothing will take the document now.
            VlcPlayer.closeQuietly(PlaybackKeepAliveService.takeDescriptor(uri));
            a.pendingPlay = false;
            a.pendingUrl = "";
            MainActivity.logEvent(a, "audio_start_failed", String.valueOf(e));
            a.showToast("无法启动播放：" + MainActivity.describeError(e));
        }
        a.updatePlayer();
    }
}
