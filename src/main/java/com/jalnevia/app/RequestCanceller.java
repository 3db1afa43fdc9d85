/*
 * Tracks open HTTP connections so that one cancelAll call disconnects them and marks the work
 * cancelled. throwIfCancelled lets worker code stop at its own check points.
 */
package com.jalnevia.app;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CancellationException;

public final class RequestCanceller {
  public final HashSet<HttpURLConnection> connections = new HashSet<>();
  public volatile boolean cancelled;

  public final void cancelAll() {
    ArrayList<HttpURLConnection> pending;
    synchronized (this) {
      cancelled = true;
      // Copying and clearing the set under the lock lets the disconnects run outside it, so a slow
      // disconnect does not hold the monitor.
      pending = new ArrayList<>(connections);
      connections.clear();
    }
    for (HttpURLConnection connection : pending) {
      try {
        connection.disconnect();
      } catch (RuntimeException ignored) {}
    }
  }

  public final void throwIfCancelled() {
    // An interrupted thread counts as cancelled too.
    if (cancelled || Thread.currentThread().isInterrupted()) throw new CancellationException();
  }
}
