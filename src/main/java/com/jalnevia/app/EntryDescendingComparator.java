/*
 * Orders sort entries by score from highest to lowest; equal scores compare as 0, with no further
 * tiebreak.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class EntryDescendingComparator implements Comparator<MainActivity.SortEntry> {
    @Override
    public final int compare(MainActivity.SortEntry left, MainActivity.SortEntry right) {
        // 按分数从高到低排序
        return right.score - left.score;
    }
}
