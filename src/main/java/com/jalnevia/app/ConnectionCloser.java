/*
 * Runnable that disconnects one HttpURLConnection and swallows any RuntimeException raised while
 * doing so.
 */
package com.jalnevia.app;

import java.net.HttpURLConnection;

public final class ConnectionCloser implements Runnable {
    public final HttpURLConnection connection;

    public ConnectionCloser(HttpURLConnection connection) { this.connection = connection; }

    @Override
    public void run() {
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) { }
    }
}
