/*
 * Decides a wait value for a key within a session. acquireDelay first resets all state when the
 * passed second differs from sessionId, then returns how far delaySeconds falls short of count, -1
 * for a repeated key within 30000 of lastTime, or 0 otherwise.
 */
package com.jalnevia.app;

public final class CooldownTracker {
    public long windowStart;
    public int attempts;
    public long sessionId;
    public long count;
    public long lastTime;
    public String lastKey;
    public CooldownTracker() {
        sessionId = Long.MIN_VALUE;
        lastKey = "";
    }
    public final long acquireDelay(long currentSecond, long delaySeconds, String key) {
        if (sessionId != currentSecond) {
            sessionId = currentSecond;
            count = 0L;
            lastTime = 0L;
            attempts = 0;
            lastKey = "";
        }
        // Example: with count 5 and delaySeconds 2 this returns 3.
        if (delaySeconds < count) {
            return count - delaySeconds;
        }
        if (key.equals(lastKey) && delaySeconds - lastTime < 30000L) {
            return -1L;
        }
        return 0L;
    }
}
