/*
 * Wraps a request so it runs only while the page it was made for is still current. cache.isCurrent
 * is checked against the captured pageId and version, and only on a match is the delegate called
 * and its JSON returned.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class StalePageCheckedRequest implements AiChatPage.RequestWork {
                    public final AiChatPage cache;
                    public final long pageId;
                    public final long version;
                    public final AiChatPage.RequestWork delegate;

                    public StalePageCheckedRequest(AiChatPage cache, long pageId, long version,
                            AiChatPage.RequestWork delegate) {
                        this.cache = cache;
                        this.pageId = pageId;
                        this.version = version;
                        this.delegate = delegate;
                    }

                    @Override
                    public final JSONObject run()
                            throws MainActivity.ApiException, IOException, NoSuchAlgorithmException, JSONException {
                        if (!cache.isCurrent(pageId, version)) {
                            // IllegalStateException is unchecked, so it can leave run without a
                            // throws entry; for a stale page the delegate is never called.
                            throw new IllegalStateException("stale_page");
                        }
                        return delegate.run();
                    }
                }
