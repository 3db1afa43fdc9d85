package com.jalnevia.app;

import java.net.HttpURLConnection;

/**
 * The media sources a download talks to, as far as its requests are concerned: a source hands out
 * its files only to requests that name it as referer (and often origin and player agent), so each
 * request of a download carries its source's headers (FetchTask2 -> ApiClient.fetchBytes).
 */
public final class Sources {

    /** The request headers one source wants; empty fields are not sent. */
    public static class Source {
        public final String referer;
        public final String origin;
        public final String userAgent;

        public Source(String referer, String origin, String userAgent) {
            this.referer = referer == null ? "" : referer.trim();
            this.origin = origin == null ? "" : origin.trim();
            this.userAgent = userAgent == null ? "" : userAgent.trim();
        }

        /** Sets the source's headers on conn (before it connects). */
        public void applyTo(HttpURLConnection conn) {
            if (!referer.isEmpty()) conn.setRequestProperty("Referer", referer);
            if (!origin.isEmpty()) conn.setRequestProperty("Origin", origin);
            if (!userAgent.isEmpty()) conn.setRequestProperty("User-Agent", userAgent);
        }
    }
}
