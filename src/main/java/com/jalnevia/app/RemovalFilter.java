/*
 * Predicate whose test depends on kind: kind 0 matches a timer project whose id equals the payload
 * string, kind 1 matches a JSON object with the same requestId as the payload object, and any
 * other kind matches chapter numbers outside the prefetcher's window.
 */
package com.jalnevia.app;

import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class RemovalFilter implements Predicate {

    public final int kind;
    public final Object payload;

    public RemovalFilter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final boolean test(Object obj) {
        boolean contains;
        boolean equals;
        int i = this.kind;
        Object payload = this.payload;
        switch (i) {
            case 0:
                equals = ((ClockTimerData.TimerProject) obj).id.equals((String) payload);
                break;
            case 1:
                // optString yields an empty string for a missing key, so two objects that both
                // lack requestId count as equal.
                equals = ((JSONObject) obj).optString("requestId").equals(((JSONObject) payload).optString("requestId"));
                break;
            default:
                ChapterPrefetcher chapterPrefetcher = (ChapterPrefetcher) payload;
                Integer num = (Integer) obj;
                ExecutorService executorService = ChapterPrefetcher.loadPool;
                // Inverted, so chapters still inside the window do not match.
                if (!chapterPrefetcher.isInWindow(num)) {
                    contains = true;
                } else {
                    contains = false;
                }
                return contains;
        }
        return equals;
    }


}
