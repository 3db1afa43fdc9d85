/*
 * Reports true only while the user captured at creation is still the activity's current user and
 * the app still counts as logged in, which lets callers detect a logout or an account switch.
 */
package com.jalnevia.app;

public final class SessionValidCondition implements java.util.function.BooleanSupplier {
    public final MainActivity activity;
    public final java.lang.String username;

    public SessionValidCondition(MainActivity activity, java.lang.String username) {
        this.activity = activity;
        this.username = username;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.activity.isCurrentUser(this.username) && AppUtils.isLoggedIn(this.activity);
    }
}
