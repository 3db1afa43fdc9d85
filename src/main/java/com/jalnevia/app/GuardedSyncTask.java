/*
 * Records a start–end range into the quality data of an item's CatalogCache and then saves the
 * cache. It does this only while a supplied condition stays true and the expected key still equals
 * the key that firstNonBlank resolves from the two ids. The condition is checked both before and
 * after the cache is obtained, and the record and save happen while the cache's monitor is held.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class GuardedSyncTask implements Runnable {
    public final MainActivity activity;
    public final BooleanSupplier condition;
    public final String expectedKey;
    public final String primaryId;
    public final String secondaryId;
    public final String itemId;
    public final boolean force;
    public final long start;
    public final long end;

    public GuardedSyncTask(
            MainActivity activity, SessionMatchSupplier condition, String expectedKey,
            String primaryId, String secondaryId, String itemId, boolean force,
            long start, long end) {
        this.activity = activity;
        this.condition = condition;
        this.expectedKey = expectedKey;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.itemId = itemId;
        this.force = force;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        BooleanSupplier condition = this.condition;
        String expectedKey = this.expectedKey;
        String primaryId = this.primaryId;
        String secondaryId = this.secondaryId;
        String itemId = this.itemId;
        boolean force = this.force;
        long start = this.start;
        long end = this.end;
        // Bails out when the captured state is stale or when the key resolved from primaryId and
        // secondaryId no longer matches expectedKey.
        if (condition.getAsBoolean() == false
                || !expectedKey.equals(
                MainActivity.ApiClient.firstNonBlank(primaryId, secondaryId))) {
            return;
        }
        CatalogCache cache = activity.catalogCache(itemId);
        // Checked again after obtaining the cache, so a state change during that call still stops
        // the write.
        if (condition.getAsBoolean() == false) {
            return;
        }
        // Holding the cache's lock makes record and save one step with respect to other code that
        // synchronizes on the same cache.
        synchronized (cache) {
            // An empty owner or an empty key leaves the cache untouched.
            if (cache.owner.isEmpty() || expectedKey.isEmpty()) {
                return;
            }
            cache.quality.record(start, end, expectedKey, force);
            cache.save();
        }
    }
}
