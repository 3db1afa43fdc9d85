/*
 * Holds a text prefix used two ways: as an I/O action that prepares a download root for it, and as
 * a function that appends a request value to it.
 */
package com.jalnevia.app;

import java.io.IOException;

public final class SaveTextTask implements IoExecutor.IoAction, t.g {
    public final String text;

    public SaveTextTask(String text) {
        this.text = text;
    }

    @Override
    public final String f(s.j_2 request) {
        String uri;
        Object lock = MediaCache.lock;
        // The request's h is used when non-null, otherwise a's string form; for example, text "x/"
        // with h "y" gives "x/y".
        uri = this.text + (request.h != null ? request.h : request.a.toString());
        return uri;
    }

    @Override
    public final void run() throws IOException {
        DownloadPaths.prepareRoot(this.text);
    }
}
