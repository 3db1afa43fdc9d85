package com.jalnevia.app;

/**
 * Tracks a 1000 ms long press and a pending tap that resolves once 450 ms
 * have passed.
 */
public final class LongPressTracker {
    public String activeLongKey;
    public int expectedDelta;
    public long downUptime;
    public boolean consumedByLongPress;
    public int pendingTapDelta;
    public long pendingTapUptime;

    public LongPressTracker(String firstKey) {
        // A key that is not a gesture mode becomes the empty string, which maps to delta 0 in poll
        // and therefore never matches a nonzero expected delta.
        activeLongKey = ClockSettingsStore.isGestureMode(firstKey) ? firstKey : "";
        expectedDelta = 0;
        downUptime = 0L;
        consumedByLongPress = false;
        pendingTapDelta = 0;
        pendingTapUptime = 0L;
    }

    /**
     * Returns 1 when the long press fires, 2 or 3 when a pending tap of delta 1 or of another
     * delta resolves, and 0 otherwise. The long press is checked first. Example: downUptime 5000
     * and now 6000 gives 1000 ms, so poll returns 1, and consumedByLongPress stops it firing
     * again.
     */
    public final int poll(long nowUptime) {
        if (expectedDelta != 0 && !consumedByLongPress) {
            int currentDelta = "long_up".equals(activeLongKey) ? 1
                    : ("long_down".equals(activeLongKey) ? -1 : 0);
            if (currentDelta == expectedDelta && nowUptime - downUptime >= 1000L) {
                consumedByLongPress = true;
                return 1;
            }
        }
        // The comparison is strict, so a tap pending for exactly 450 ms is not resolved yet;
        // resolving clears it so it is reported once.
        if (pendingTapDelta != 0 && nowUptime - pendingTapUptime > 450L) {
            int result = pendingTapDelta == 1 ? 2 : 3;
            pendingTapDelta = 0;
            pendingTapUptime = 0L;
            return result;
        }
        return 0;
    }
}
