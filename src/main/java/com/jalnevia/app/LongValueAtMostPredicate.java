/*
 * Matches map entries whose Long value is at most limit, so with limit 100 an entry valued 100
 * passes and one valued 101 does not.
 */
package com.jalnevia.app;

import java.util.Map;
import java.util.function.Predicate;

public final class LongValueAtMostPredicate implements Predicate {
    public final long limit;

    public LongValueAtMostPredicate(long limit) {
        this.limit = limit;
    }

    @Override
    public final boolean test(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        // A non-Entry argument throws ClassCastException, and a null value throws
        // NullPointerException on unboxing.
        return ((Long) entry.getValue()).longValue() <= limit;
    }
}
