/*
 * One Runnable with two jobs, chosen by the constructor's parameter order. (service, intent, id,
 * restart) sets mode 0; (service, id, intent, restart) sets mode 1. Mode 0 opens a "play" trace,
 * posts an IntentDispatchTask to the service's main handler, and posts an error task instead if
 * that throws. Mode 1 runs the intent only when startId still equals the service's currentStartId,
 * so an older start request is ignored.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.os.Handler;

/**
 * Mode 0 traces a "play" command and posts its dispatch to the service handler;
 * mode 1 forwards the intent only while {@code startId} is still the service's current one.
 */
public final class ServiceCommandRunnable implements Runnable {
    public final int mode;
    public final PlaybackKeepAliveService service; public final int startId; public final Intent intent; public final boolean restart;
    public ServiceCommandRunnable(PlaybackKeepAliveService s, Intent i, int id, boolean r){
        mode=0; service=s; intent=i; startId=id; restart=r; }
    public ServiceCommandRunnable(PlaybackKeepAliveService s, int id, Intent i, boolean r){
        mode=1; service=s; startId=id; intent=i; restart=r; }
    @Override public final void run(){
        if (mode == 0) {
            final Intent i = intent;
            final int id = startId;
            final boolean r = restart;
            final PlaybackKeepAliveService a = service;
            final Handler h = a.mainHandler;
            try {
                // The trace span closes right after the post, and post only enqueues the task, so
                // the span covers setting up and posting rather than the dispatch itself.
                try (AudioDownloader.TraceSpan ignored = AudioDownloader.beginTrace(a,
                        "play",
                        PlaybackKeepAliveService.traceTitle(i),
                        PlaybackKeepAliveService.traceDetail(i),
                        "")) {
                    h.post(new IntentDispatchTask(a, id, i, r));
                }
            } catch (Exception e) {
                // An exception from opening the trace or from posting is handed, with the start
                // id, to a task posted on the same handler.
                h.post(new app.core.ActionRunnable(a, id, e, 8));
            }
        } else if (startId==service.currentStartId) service.handleIntent(intent,restart); }
}
