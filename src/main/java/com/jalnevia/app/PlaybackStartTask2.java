package com.jalnevia.app;

import android.content.Intent;
import android.os.Handler;

// Prepares the playback intent off the main thread, then posts the start action (or a failure) back to the service handler.
public final class PlaybackStartTask2 implements Runnable { public final PlaybackKeepAliveService service; public final Intent intent; public final String url; public final int startId; public final boolean foreground;
    public PlaybackStartTask2(PlaybackKeepAliveService s, Intent i, String u, int id, boolean f) { service=s; intent=i; url=u; startId=id; foreground=f; }
    /**
     * The usage span is closed by try-with-resources on both paths. Any failure while building the
     * intent or resolving the URL posts a timeout task with code 1 instead of the start command.
     */
    @Override public final void run() { Handler h = service.handler; try (AudioDownloader.TraceSpan span = AudioDownloader.beginUsage(service, "play", PlaybackKeepAliveService.usageKeyOf(intent), PlaybackKeepAliveService.usageLabelOf(intent), "")) { Intent n = service.buildPlayIntent(intent);
        // The song's own address takes the quality remembered for its source (rememberedQualityUrl).
        n.putExtra("url", MainActivity.ApiClient.resolveUrl(service.rememberedQualityUrl(url), "", false)); h.post(new ServiceCommandRunnable(service, startId, n, foreground)); } catch (Exception e) { h.post(new PlaybackTimeoutTask(service, startId, 1)); } }
}
