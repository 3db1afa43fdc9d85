/*
 * Runs one of two background jobs, chosen by a type code that the constructor sets: a playlist
 * request for a FavoritesPanel, or opening a local audio file for MainActivity. Each job does its
 * blocking work on the thread that calls run. It then posts a result task to the owner's main
 * handler, passing on the generation and session generation captured at construction. Failures are
 * never thrown out of run; they reach the main thread as an exception object or as a null
 * descriptor.
 */
package com.jalnevia.app;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

public final class AsyncJob implements Runnable {
    /**
     * Selects the branch in run. The constructors set it only to 0 (panel request) or 1 (file
     * open), and run treats any value other than 0 as the file open.
     */
    public final int type;
    public final Object owner;
    public final String path;
    /**
     * For type 0 this is the request body JSONObject, where null means GET; for type 1 it is the
     * CancellationSignal. run casts it back according to type.
     */
    public final Object payload;
    public final int generation;
    public final int sessionGeneration;

    public AsyncJob(FavoritesPanel panel, JSONObject data, String path, int generation, int sessionGeneration) {
        type = 0;
        owner = panel;
        payload = data;
        this.path = path;
        this.generation = generation;
        this.sessionGeneration = sessionGeneration;
    }

    public AsyncJob(MainActivity activity, String uri, CancellationSignal cancellationSignal, int generation, int sessionGeneration) {
        type = 1;
        owner = activity;
        path = uri;
        payload = cancellationSignal;
        this.generation = generation;
        this.sessionGeneration = sessionGeneration;
    }

    @Override
    public final void run() {
        ParcelFileDescriptor descriptor = null;
        Object holder = payload;
        Object target = owner;
        switch (type) {
            case 0: {
                FavoritesPanel panel = (FavoritesPanel) target;
                JSONObject data = (JSONObject) holder;
                String path = this.path;
                int gen = generation;
                int session = sessionGeneration;
                PlaylistApi.Host host = panel.host;
                JSONObject response;
                Exception exception;
                try {
                    // When the host reports that it is not available, the job ends without posting
                    // anything, so the panel gets no result task for this request.
                    if (!((MainActivity.ActivityGate) host).isAvailable()) {
                        return;
                    }
                    // Only a null body selects GET; any body, even an empty JSONObject, is sent as
                    // POST.
                    String method = data == null ? "GET" : "POST";
                    response = ((MainActivity.ActivityGate) host).request(method, path, data);
                    exception = null;
                } catch (Exception error) {
                    exception = error;
                    response = null;
                }
                // Posted after both success and failure, with the exception null on success and
                // the response null on failure.
                panel.mainHandler.post(new DispatchTask3(panel, gen, session, exception, response, data));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                String uri = path;
                CancellationSignal signal = (CancellationSignal) holder;
                int gen = generation;
                int session = sessionGeneration;
                String tag = MainActivity.TAG;
                try {
                    descriptor = new AudioFileHelper(activity).openDescriptor(uri, signal);
                } catch (Exception ignored) {
                    // descriptor stays null and is handed on as such
                }
                activity.mainHandler.post(new LocalFileOpenTask(activity, signal, gen, uri, descriptor, session));
                return;
            }
        }
    }
}
