/*
 * Keeps a set of HTTP connections and two flags; disconnectAll sets cancelled and then disconnects
 * each connection in the set while holding this object's lock.
 */
package com.jalnevia.app;

import java.net.HttpURLConnection;
import java.util.HashSet;

public final class ConnectionCanceller {
    public boolean finished;
    public boolean cancelled;
    /**
     * Raw set: disconnectAll casts each element to HttpURLConnection, so anything else stored here
     * fails there with ClassCastException.
     */
    public final HashSet connections = new HashSet<>();

    public ConnectionCanceller() {
    }

    public final synchronized void disconnectAll() {
        this.cancelled = true;
        for (HttpURLConnection connection : (HashSet<HttpURLConnection>) this.connections) {
            connection.disconnect();
        }
    }
}
