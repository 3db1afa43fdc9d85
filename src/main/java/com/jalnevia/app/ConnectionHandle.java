/*
 * Wraps an open HttpURLConnection as a cancel handle that an upload cancel token can hold.
 */
package com.jalnevia.app;

import java.net.HttpURLConnection;

public final class ConnectionHandle implements AudioUploads.CancelHandle {
    public final HttpURLConnection connection;

    public ConnectionHandle(HttpURLConnection connection) {
        this.connection = connection;
    }
}
