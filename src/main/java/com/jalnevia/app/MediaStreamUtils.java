package com.jalnevia.app;

import java.net.URI;

public final class MediaStreamUtils {
    /**
     * Accepts only the exact HLS manifest address: http or https, the fixed
     * host with the default port, no user info or fragment, the fixed raw path
     * and a raw query containing the parameter t=bili_hls.
     */
    public static boolean isBiliHlsUrl(String videoUrl) {
        try {
            URI u = new URI(videoUrl);
            return ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) &&
                   "203.0.113.10".equals(u.getHost()) && u.getRawUserInfo() == null &&
                   u.getPort() == -1 && u.getRawFragment() == null &&
                   "/jalnevia_media/index.php/video.m3u8".equals(u.getRawPath()) &&
                   u.getRawQuery() != null &&
                   ("&" + u.getRawQuery() + "&").contains("&t=bili_hls&");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A quarter of the file length, clamped to 8 MiB..96 MiB and rounded down to a 64 KiB
     * multiple. For example, 100,000,000 bytes gives 25,000,000, which becomes 24,969,216. Zero or
     * negative lengths give 8 MiB, and the result always fits in an int.
     */
    public static int bufferSizeFor(long fileLength) {
        return (int)(Math.max(8_388_608L, Math.min(100_663_296L, fileLength / 4L)) / 65_536L * 65_536L);
    }

    /**
     * A negative base is passed through unchanged, a negative delta counts as 0, and the sum stops
     * at Long.MAX_VALUE instead of wrapping.
     */
    public static long saturatedAdd(long base, long delta) {
        if (base < 0L) return base;
        long safeDelta = Math.max(0L, delta);
        return base > Long.MAX_VALUE - safeDelta ? Long.MAX_VALUE : base + safeDelta;
    }

    /**
     * Reports a stuck position once consecutive samples, no more than 8 s apart, have stayed
     * within 100 ms of one anchor for 15 s.
     */
    public static final class SeekTracker {
        public long anchorPosition = -1L;
        public long anchorTime = -1L;
        public long lastTime = -1L;

        public boolean isPositionStuck(long nowMillis, long positionMillis, boolean numericalPlaybackState) {
            // Restart observation when there is no usable position, when the
            // clock went backwards or when more than 8 seconds passed since the
            // previous sample.
            if (!numericalPlaybackState || positionMillis < 0L ||
                    nowMillis < lastTime || nowMillis - lastTime > 8_000L) {
                reset();
            }
            if (!numericalPlaybackState || positionMillis < 0L) return false;
            // Drift under 100 ms keeps the old anchor, so jitter does not restart the 15 s count.
            if (anchorTime < 0L || Math.abs(positionMillis - anchorPosition) >= 100L) {
                anchorPosition = positionMillis;
                anchorTime = nowMillis;
            }
            lastTime = nowMillis;
            return nowMillis - anchorTime >= 15_000L;
        }

        public void reset() {
            anchorPosition = -1L;
            anchorTime = -1L;
            lastTime = -1L;
        }
    }

    /**
     * Reports a stall when neither the position nor the buffered end advanced
     * within the timeout, or when the position has not advanced for 45 seconds.
     */
    public static final class ProgressWatchdog {
        public long lastProgressMs = -1L;
        public long stallStartMs = -1L;
        public long lastBuffered = -1L;
        public long lastPosition = -1L;
        public final int timeoutMs;

        public ProgressWatchdog() { this(12_000); }

        public ProgressWatchdog(int timeoutMs) { this.timeoutMs = timeoutMs; }

        public boolean check(long nowMs, boolean playing, long positionMs, long bufferedMs) {
            return checkWithOffset(nowMs, playing, positionMs, bufferedMs, 0L);
        }

        /** Same as check, with the offset added to both position and buffered end. */
        public boolean checkWithOffset(long nowMs, boolean playing, long positionMs,
                long bufferedMs, long offsetMs) {
            positionMs = saturatedAdd(positionMs, offsetMs);
            bufferedMs = saturatedAdd(bufferedMs, offsetMs);
            // Pausing clears all state, so resumed playback starts a fresh observation.
            if (!playing) {
                reset();
                return false;
            }
            // Position must move at least 500 ms to count, so a slow creep does not reset the
            // stall clock.
            boolean positionAdvanced = positionMs >= 0L &&
                    (lastPosition < 0L || positionMs - lastPosition >= 500L);
            boolean bufferAdvanced = bufferedMs >= 0L && bufferedMs > lastBuffered;
            // Only position progress restarts stallStartMs, so buffering alone cannot hold off the
            // 45 s limit.
            if (stallStartMs < 0L || positionAdvanced) stallStartMs = nowMs;
            if (lastProgressMs < 0L || positionAdvanced || bufferAdvanced) lastProgressMs = nowMs;
            if (positionAdvanced) lastPosition = positionMs;
            if (bufferAdvanced) lastBuffered = bufferedMs;
            return nowMs - lastProgressMs >= timeoutMs || nowMs - stallStartMs >= 45_000L;
        }

        public void reset() {
            lastProgressMs = -1L;
            stallStartMs = -1L;
            lastBuffered = -1L;
            lastPosition = -1L;
        }
    }
}
