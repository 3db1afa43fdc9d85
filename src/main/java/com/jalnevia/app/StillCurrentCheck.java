/*
 * The resumed flag, screen, user id, session generation, top dialog and expected first child are
 * captured when this is created. getAsBoolean returns true only when every one still matches and
 * the activity is neither finishing nor destroyed.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

/** Tells whether the activity is still on the screen, account, dialog and content this check was made for. */
public final class StillCurrentCheck implements BooleanSupplier {
    public final MainActivity activity;
    public final boolean expectedFlag;
    public final int expectedMode;
    public final String accountId;
    public final long expectedVersion;
    public final AppDialog expectedSession;
    public final ViewGroup container;
    public final View anchorView;

    public StillCurrentCheck(
            final MainActivity activity,
            final boolean expectedFlag,
            final int expectedMode,
            final String accountId,
            final long expectedVersion,
            final AppDialog expectedSession,
            final ViewGroup container,
            final View anchorView) {
        this.activity = activity;
        this.expectedFlag = expectedFlag;
        this.expectedMode = expectedMode;
        this.accountId = accountId;
        this.expectedVersion = expectedVersion;
        this.expectedSession = expectedSession;
        this.container = container;
        this.anchorView = anchorView;
    }

    @Override
    public final boolean getAsBoolean() {
        // An empty container matches only when anchorView is null. Otherwise the container's first
        // child must be anchorView itself, so once the content is replaced the old anchor no
        // longer matches.
        return !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.resumed == expectedFlag
                && expectedMode == activity.currentScreen
                && accountId.equals(AccountStore.currentUserId(activity))
                && expectedVersion == SessionManager.generation
                && activity.dialogStack.top() == expectedSession
                && (container.getChildCount() == 0 ? anchorView == null : container.getChildAt(0) == anchorView);
    }
}
