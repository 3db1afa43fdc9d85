/*
 * Answers, each time it is asked, whether work captured for a TimerPage may still touch that
 * screen, by comparing the values fixed at construction with live state; a change of signed-in
 * user or of SessionManager.generation since capture also gives false.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class ActivityAliveCheck implements BooleanSupplier {
    public final TimerPage screen;
    public final LinearLayout anchor;
    public final boolean requireDecor;
    public final String expectedUid;
    public final long expectedVersion;
    public ActivityAliveCheck(TimerPage screen, LinearLayout anchor, boolean requireDecor,
                              String expectedUid, long expectedVersion) {
        this.screen = screen;
        this.anchor = anchor;
        this.requireDecor = requireDecor;
        this.expectedUid = expectedUid;
        this.expectedVersion = expectedVersion;
    }
    @Override public final boolean getAsBoolean() {
        TimerPage page = this.screen;
        View anchorView = this.anchor;
        boolean checkDecor = this.requireDecor;
        String uid = this.expectedUid;
        long version = this.expectedVersion;
{
            // The && chain stops at the first failing test, so the decor-view comparison runs only
            // when requireDecor is true; with it false, an attached anchor in any window passes
            // that step.
            return page.rootLayout == anchorView
                    && anchorView != null
                    && anchorView.getParent() != null
                    && (!checkDecor
                    || anchorView.getRootView() == page.activity.getWindow().getDecorView())
                    && !page.activity.isFinishing()
                    && !page.activity.isDestroyed()
                    && uid.equals(AccountStore.currentUserId(page.activity))
                    && version == SessionManager.generation;
}
    }
}
