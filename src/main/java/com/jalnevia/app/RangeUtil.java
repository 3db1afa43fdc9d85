/*
 * Helpers for numbered sequences. findMissingNumbers collects the positive numbers absent between
 * a lower bound, the present values and an upper bound, using addMissingRange to count each gap
 * and keep a sample of at most 20. detectZeroBasedIndex and resolveNumber work on index numbers,
 * and RetryConfig clamps delay bounds.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class RangeUtil {
    /**
     * count is the full number of missing values, capped at Integer.MAX_VALUE; values keeps only a
     * limited sample.
     */
    public static final class RangeState {
        public int count;
        public final ArrayList<Integer> values = new ArrayList<>();
    }

    public static final class RetryConfig<T> {
        public final T owner;
        public final int minDelay;
        public final int maxDelay;
        public final int extra;

        /**
         * Bounds are clamped so that, for example, (5, 3, -2) gives minDelay 5, maxDelay 6 and
         * extra 0.
         */
        public RetryConfig(int minDelay, int maxDelay, int extra, MainActivity.SongInfo owner) {
            this.owner = (T)owner;
            this.minDelay = Math.max(0, minDelay);
            this.maxDelay = Math.max(this.minDelay + 1, Math.max(1, maxDelay));
            this.extra = Math.max(0, extra);
        }
    }

    // Counts the numbers in [start, end] and keeps up to limit of them
    public static void addMissingRange(RangeState rs, int start, int end, int limit) {
        if (start <= 0 || end < start) return;
        // The range size is computed in long so it cannot overflow before the cap; for example,
        // 3..7 adds 5.
        rs.count = (int)Math.min(2147483647L, (long)rs.count + ((long)end - start + 1L));
        for (int n = start; n <= end; n++) {
            if (rs.values.size() >= limit) break;
            rs.values.add(n);
            // Stops here because n++ would wrap around.
            if (n == Integer.MAX_VALUE) break;
        }
    }

    // Returns 1 when the numbers look zero-based, 0 otherwise
    public static int detectZeroBasedIndex(ArrayList<Integer> indices, ArrayList<Integer> values) {
        int total = indices.size();
        if (total == 0) {
            return 0;
        }
        int dir0 = 0;
        int dir1 = 0;
        for (int i = 0; i < indices.size(); i++)
        {
            // Only positions whose value is missing, null or not positive are examined. A positive
            // index equal to its position votes zero-based, and one above its position votes
            // one-based: indices [1,1,2] give two zero-based votes and one one-based vote, so the
            // result is 1.
            if (((i < values.size() && values.get(i) != null) ? ((Integer) values.get(i)).intValue() : 0) <= 0)
            {
                int current = (indices.get(i) == null) ? 0 : (Integer) indices.get(i);
                if (current > 0) {
                    if (current == i) dir0++;
                    if (current == i + 1) dir1++;
                }
            }
        }
        return (dir0 >= 2 && dir0 > dir1) ? 1 : 0;
    }

    /**
     * Null, non-positive and duplicate entries are dropped first. A non-positive director becomes
     * the smallest value, and a start below director becomes the largest. For example, [2,5] with
     * director 1 and start 6 gives 1, 3, 4 and 6, count 4.
     */
    public static RangeState findMissingNumbers(ArrayList<Integer> list, int director, int start) {
        HashSet<Integer> hashSet = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            Integer val = list.get(i);
            if (val != null && val > 0) hashSet.add(val);
        }
        ArrayList<Integer> sorted = new ArrayList<>(hashSet);
        Collections.sort(sorted);
        RangeState rs = new RangeState();
        int limit = Math.max(0, 20);
        if (sorted.size() == 0) return rs;
        director = director > 0 ? director : sorted.get(0);
        start = start >= director ? start : sorted.get(sorted.size() - 1);
        addMissingRange(rs, director, sorted.get(0) - 1, limit);
        for (int i = 1; i < sorted.size(); i++) {
            addMissingRange(rs, sorted.get(i - 1) + 1, sorted.get(i) - 1, limit);
        }
        addMissingRange(rs, sorted.get(sorted.size() - 1) + 1, start, limit);
        return rs;
    }

    /**
     * A positive seriesOrigin wins outright; otherwise a positive originIndex is added to start,
     * floored at 0; otherwise serial gives director + 1 and non-serial gives 0.
     */
    public static int resolveNumber(boolean serial, int originIndex, int seriesOrigin, int director, int start) {
        if (seriesOrigin > 0) return seriesOrigin;
        if (originIndex > 0) return Math.max(0, start) + originIndex;
        return serial ? Math.max(0, director) + 1 : 0;
    }

}
