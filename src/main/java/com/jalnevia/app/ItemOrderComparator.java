/*
 * Orders SortItems in ascending order of the integer that MainActivity.orderOf gives each item.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class ItemOrderComparator implements Comparator {
    public final MainActivity activity;

    public ItemOrderComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object first, Object second) {
        MainActivity.SortItem a = (MainActivity.SortItem) first;
        MainActivity.SortItem b = (MainActivity.SortItem) second;
        int ao = MainActivity.orderOf(activity, a);
        int bo = MainActivity.orderOf(activity, b);
        // Equal orders return 0; otherwise the sign of the difference puts the lower order first.
        return ao == bo ? 0 : ao - bo;
    }
}
