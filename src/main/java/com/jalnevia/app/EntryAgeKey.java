package com.jalnevia.app;

import java.util.function.ToLongFunction;

/**
 * The age key RequestScoreTable evicts by when it holds too many entries: the entry's latest
 * timestamp, success or failure, the same time StaleEntryFilter measures staleness from. The
 * smallest key is the entry seen longest ago.
 */
public final class EntryAgeKey implements ToLongFunction<Object> {
    public final RequestScoreTable table;

    public EntryAgeKey(RequestScoreTable table) {
        this.table = table;
    }

    @Override
    public final long applyAsLong(Object key) {
        long[] stats = (long[]) table.scores.get(key);
        return Math.max(stats[0], stats[1]);
    }
}
