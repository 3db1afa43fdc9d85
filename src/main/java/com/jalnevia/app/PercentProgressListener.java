/*
 * Turns a byte count into a whole percent and passes it on only when it changes; the shared last
 * array remembers the previous value.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * The value is done*100/total capped at 99, so 512 of 1024 gives 50, while completion still
 * reports 99.
 */
public final class PercentProgressListener implements LongConsumer{public final BooleanSupplier cancelled;public final long total;public final int[]last;public final IntConsumer delegate;public PercentProgressListener(BooleanSupplier cancelled,long total,int[]last,IntConsumer delegate){this.cancelled=cancelled;this.total=total;this.last=last;this.delegate=delegate;}@Override public final void accept(long done){VoiceStore.checkCancelled(cancelled);int value=(int)Math.min(99L,done*100L/total);if(value!=last[0]){last[0]=value;delegate.accept(value);}}}
