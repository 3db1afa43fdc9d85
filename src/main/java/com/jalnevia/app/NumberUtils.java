/*
 * Integer range helpers: clamping that tolerates reversed bounds, snapping to a 500 grid counted
 * from a non-negative minimum, saturating addition on that grid, and percent scaling.
 */
package com.jalnevia.app;

public final class NumberUtils {
    public static final class RangeSpec {
        public final int min;
        public final int max;
        public final boolean circular;
        public final int step;
        public final boolean enabled;

        public RangeSpec(int min, int max, int step, boolean circular, boolean enabled) {
            this.min = min;
            this.max = max;
            this.circular = circular;
            this.step = step;
            this.enabled = enabled;
        }
    }

    /**
     * When max is below min, min wins: clamp(5, 10, 3) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        int safeMax = Math.max(min, max);
        return Math.max(min, Math.min(safeMax, value));
    }

    public static int snapToStep(int value, int rangeMin, int rangeMax) {
        int min = Math.max(0, rangeMin);
        int max = Math.max(min, rangeMax);
        int clamped = clamp(value, min, max);
        // Snap to the nearest 500 step counted from the minimum.
        long offset = (long) clamped - min;
        // Rounds half up and then clamps again, so the top may land off-grid: in 0..1900, 1900
        // rounds to 2000 and returns 1900.
        long steps = (offset + 250) / 500;
        long result = min + steps * 500;
        if (result > Integer.MAX_VALUE) result = Integer.MAX_VALUE;
        return clamp((int) result, min, max);
    }

    /**
     * Snaps before and after the saturated add: current 1000 plus 500 in 0..2000 gives 1500.
     */
    public static int addClamped(int current, int delta, int rangeMin, int rangeMax) {
        int base = snapToStep(current, rangeMin, rangeMax);
        long value = (long) base + delta;
        if (value > Integer.MAX_VALUE) value = Integer.MAX_VALUE;
        else if (value < Integer.MIN_VALUE) value = Integer.MIN_VALUE;
        return snapToStep((int) value, rangeMin, rangeMax);
    }

    public static int percentOf(int value, int percent) {
        // Negative inputs count as zero, and the product is taken in long.
        long result = (long) Math.max(0, value) * Math.max(0, percent) / 100;
        return (int) result;
    }

    public static int quantizeTo500(int value) {
        // Example: 4000 gives 1200, floored to 1000.
        return Math.max(0, percentOf(value, 30)) / 500 * 500;
    }
}
