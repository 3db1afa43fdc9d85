/*
 * Forwards each progress value to the wrapped listener after adding a fixed offset, so 500 with an
 * offset of 1000 is reported as 1500.
 */
package com.jalnevia.app;

import java.util.function.LongConsumer;

public final class OffsetLongConsumer implements LongConsumer { public final LongConsumer next; public final long offset; public OffsetLongConsumer(PercentProgressListener downloadProgressListener, long offset) { next = downloadProgressListener; this.offset = offset; } @Override public final void accept(long value) { long total = offset + value; next.accept(total); } }
