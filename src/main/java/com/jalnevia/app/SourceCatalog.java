package com.jalnevia.app;

/**
 * The sources of the live catalog by name, for requests that send a body to a source
 * (RequestCallable -> ApiClient.executeRequest): such a request also says what it sends.
 */
public final class SourceCatalog {

    /** A catalog source: its headers (as Sources.Source) and the type of the bodies it accepts. */
    public static final class Source extends Sources.Source {
        public final String name;
        public final String contentType;

        public Source(String name, String referer, String origin, String userAgent, String contentType) {
            super(referer, origin, userAgent);
            this.name = name == null ? "" : name;
            // A source that names no body type is sent JSON, as the live service is.
            this.contentType = contentType == null || contentType.trim().isEmpty()
                    ? "application/json; charset=utf-8" : contentType.trim();
        }
    }
}
