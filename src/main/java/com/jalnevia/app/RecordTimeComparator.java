/*
 * Orders listen records newest first by updatedAt, with a null record counted as time 0. For
 * example, tl = 100 and tr = 200 returns 1, which puts r before l.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class RecordTimeComparator implements Comparator<MainActivity.ListenRecord> {
    @Override
    public int compare(MainActivity.ListenRecord l, MainActivity.ListenRecord r) {
        long tl = l == null ? 0 : l.updatedAt;
        long tr = r == null ? 0 : r.updatedAt;
        return tr > tl ? 1 : tr == tl ? 0 : -1;
    }
}
