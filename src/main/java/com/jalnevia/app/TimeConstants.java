package com.jalnevia.app;

import media.PlaybackEvents;

/**
 * The "no time given" marker of the playback start path, and the login-side bump of the session
 * generation. The stamps callers also read here (searchStamp, accountVersion, epoch, baseTime)
 * are SessionManager.generation itself and are read there, so no second counter can drift.
 */
public final class TimeConstants {
    /**
     * No request time: the service's ServiceStartTask is started with PlaybackEvents.TIME_UNSET,
     * and AuthRetryTask compares against this, so the two must be the same value.
     */
    public static final long UNSET = PlaybackEvents.TIME_UNSET;

    private TimeConstants() {
    }

    /**
     * A new login starts a new session generation: work captured under the previous login (the
     * same user included) fails its generation check, and getValidToken refuses it. Taken under
     * SessionManager.prefsLock, as logout bumps it.
     */
    public static void reset() {
        synchronized (SessionManager.prefsLock) {
            SessionManager.generation++;
        }
    }
}
