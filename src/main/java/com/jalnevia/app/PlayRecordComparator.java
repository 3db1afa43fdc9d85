/*
 * Orders listen records newest first by playedAt; a null record counts as time 0, so it sorts
 * after every record with a positive time.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class PlayRecordComparator implements Comparator<MainActivity.ListenRecord> {
    @Override
    public final int compare(MainActivity.ListenRecord first, MainActivity.ListenRecord second) {
        long firstTime = first == null ? 0L : first.playedAt;
        long secondTime = second == null ? 0L : second.playedAt;
        return Long.compare(secondTime, firstTime);
    }
}
