/*
 * Decides whether work tied to a timer page may still run. It compares the saved epoch, root
 * layout, stamp and user key with the page's live values. It also requires tab 1, the layout still
 * attached to the activity's window, and an activity that is neither finishing nor destroyed. Any
 * mismatch yields false, so a guard such as ClickAction2 mode 0 drops the action.
 */
package com.jalnevia.app;

import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class ActiveViewCheck implements BooleanSupplier {
    public final TimerPage host;
    public final int expectedKind;
    public final LinearLayout view;
    public final String expectedKey;
    public final long expectedStamp;

    public ActiveViewCheck(TimerPage host, int expectedKind, LinearLayout view,
                           String expectedKey, long expectedStamp) {
        this.host = host;
        this.expectedKind = expectedKind;
        this.view = view;
        this.expectedKey = expectedKey;
        this.expectedStamp = expectedStamp;
    }

    @Override
    public boolean getAsBoolean() {
        TimerPage page = host;
        int tokenKind = expectedKind;
        LinearLayout owner = view;
        String userKey = expectedKey;
        long stamp = expectedStamp;
        boolean valid = tokenKind == page.epoch && page.rootLayout == owner &&
                page.tab == 1 && owner.getRootView() == page.activity.getWindow().getDecorView() &&
                !page.activity.isFinishing() && !page.activity.isDestroyed() &&
                userKey.equals(AccountStore.currentUserId(page.activity)) &&
                stamp == SessionManager.generation;
        return valid;
    }
}
