/*
 * Predicate over map entries whose value is a long array of at least two timestamps; it uses the
 * later of the first two.
 */
package com.jalnevia.app;

import java.util.Map;
import java.util.function.Predicate;

public final class StaleEntryFilter implements Predicate {
	public final long cutoff;

	public StaleEntryFilter(long cutoff) {
		this.cutoff = cutoff;
	}

	@Override
	public final boolean test(Object item) {
		Map.Entry entry = (Map.Entry) item;
		long lastSeenAt = Math.max(((long[]) entry.getValue())[0], ((long[]) entry.getValue())[1]);
		long cutoff = this.cutoff;
		// Matches when the latest time is more than 14 days (1,209,600,000 ms) before cutoff or
		// after cutoff. For example, 15 days before matches, 1 day before does not, and any time
		// after cutoff matches.
		return cutoff - lastSeenAt > 1209600000L || Math.max(((long[]) entry.getValue())[0], ((long[]) entry.getValue())[1]) > cutoff;
	}
}
