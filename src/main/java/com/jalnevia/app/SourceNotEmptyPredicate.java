/*
 * Predicate that accepts a PlaybackCallback only when its items list is non-empty; other types
 * throw ClassCastException.
 */
package com.jalnevia.app;

import java.util.function.Predicate;

public final class SourceNotEmptyPredicate implements Predicate {
    @Override
    public boolean test(Object candidate) {
        MainActivity.PlaybackCallback observer = (MainActivity.PlaybackCallback) candidate;
        return !observer.items.isEmpty();
    }
}
