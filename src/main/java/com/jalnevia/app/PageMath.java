/*
 * Static integer helpers for request limits and page counts; Metrics only holds layout values.
 */
package com.jalnevia.app;

public final class PageMath {
    public static final class Metrics {
        public float scale, offset; public boolean wrap, fill, pinned;
    }
    // Adds 19 to the limit without overflowing, then caps it at pageSize when one is given.
    public static int resolveLimit(int limit, int pageSize) {
        // Math.max(1, 20) is always 20, so sum is max(1, limit) + 19; for example limit 0 gives
        // 20, and pageSize 10 then caps it to 10.
        long sum = (long) Math.max(1, limit) + Math.max(1, 20) - 1L;
        int bounded = sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
        return pageSize > 0 ? Math.min(bounded, pageSize) : bounded;
    }
    /**
     * Returns the first positive of size, remote and local, or 0.
     */
    public static int firstPositive(int size, int remote, int local, int mode) {
        if (size > 0) return size;
        if (remote > 0) return remote;
        if (mode == 1 && local > 0) return local;
        return local > 0 ? local : 0;
    }
    public static int ceilPageCount(int size, int pages) {
        if (size <= 0 || pages <= 0) return 0;
        // Rounds up, for example 25 items at 10 per page gives 3.
        return (size + pages - 1) / pages;
    }
}
