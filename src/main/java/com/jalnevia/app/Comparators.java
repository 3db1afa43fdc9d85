package com.jalnevia.app;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * The list orders the app sorts by, one class per shape of comparator; the kind picks the order.
 */
public final class Comparators {

    /** Orders items by their own fields. */
    public static final class SortComparator implements Comparator<Object> {
        public final int kind;
        // Chinese names sort by pinyin, as a file manager shows them.
        public final Collator collator = Collator.getInstance(Locale.CHINA);

        public SortComparator(int kind) {
            this.kind = kind;
        }

        @Override
        public final int compare(Object first, Object second) {
            switch (kind) {
                case 7: {
                    // Local folder listing: folders before files, then by name.
                    AudioFileHelper.RootEntry a = (AudioFileHelper.RootEntry) first;
                    AudioFileHelper.RootEntry b = (AudioFileHelper.RootEntry) second;
                    if (a.isDirectory != b.isDirectory) {
                        return a.isDirectory ? -1 : 1;
                    }
                    int byName = collator.compare(a.name, b.name);
                    return byName != 0 ? byName : a.name.compareTo(b.name);
                }
                default:
                    // Any other kind orders by the items' text, so the sort stays total.
                    return collator.compare(String.valueOf(first), String.valueOf(second));
            }
        }
    }

    /** Orders keys by the value a map holds for each. */
    public static final class KeyedComparator implements Comparator<Object> {
        public final int kind;
        public final Map keys;

        public KeyedComparator(int kind, Map keys) {
            this.kind = kind;
            this.keys = keys;
        }

        @Override
        public final int compare(Object first, Object second) {
            double a = valueOf(first);
            double b = valueOf(second);
            switch (kind) {
                case 1:
                    // Lowest score first (RequestScoreTable.score: lower is better); equal scores
                    // give 0 so a stable sort keeps their order.
                default:
                    return Double.compare(a, b);
            }
        }

        /** A key the map lacks counts as 0. */
        public final double valueOf(Object key) {
            Object value = keys.get(key);
            return value instanceof Number ? ((Number) value).doubleValue() : 0d;
        }
    }
}
