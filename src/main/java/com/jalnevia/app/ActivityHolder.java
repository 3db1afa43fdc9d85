/*
 * Holds a single MainActivity reference in a final field set once at construction.
 */
package com.jalnevia.app;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
