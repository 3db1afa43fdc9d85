/*
 * Maps a URL to the larger of the two values stored for it in the table's scores map. The URL must
 * be present, because a missing key makes the array access throw NullPointerException.
 */
package com.jalnevia.app;

import java.util.HashMap;
import java.util.function.ToLongFunction;

public final class MaxScoreFunction implements ToLongFunction<String> {
    public final RequestScoreTable table;

    public MaxScoreFunction(RequestScoreTable table) {
        this.table = table;
    }

    @Override
    public long applyAsLong(String url) {
        HashMap scores = table.scores;
        // For example, a stored {7, 12} yields 12.
        return Math.max(((long[]) scores.get(url))[0], ((long[]) scores.get(url))[1]);
    }
}
