/*
 * Keeps an activity and an index for ClockAssets progress callbacks and adds no methods of its
 * own.
 */
package com.jalnevia.app;

public final class ItemCallbackImpl implements ClockAssets.ProgressCallback {
    public final MainActivity activity;
    public final int index;

    public ItemCallbackImpl(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }
}
