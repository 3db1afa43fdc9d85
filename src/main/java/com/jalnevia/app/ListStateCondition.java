package com.jalnevia.app;

// True while the list screen that started a task is still the one being shown.
public final class ListStateCondition implements java.util.function.BooleanSupplier {
    public final MainActivity activity;
    public final PlaylistApi session;
    public final MainActivity.AccountInfo mode;
    public final android.view.View listView;
    public final int position;
    public final int tabIndex;
    public final MainActivity.DialogRecord target;

    public final android.view.View titleView;

    public ListStateCondition(MainActivity activity, PlaylistApi session, MainActivity.AccountInfo mode, android.widget.ListView listView, int position, int tabIndex, MainActivity.DialogRecord target, android.widget.TextView titleView) {
        this.activity = activity;
        this.session = session;
        this.mode = mode;
        this.listView = listView;
        this.position = position;
        this.tabIndex = tabIndex;
        this.target = target;
        this.titleView = titleView;
    }

    @Override
    public final boolean getAsBoolean() {
        MainActivity value = this.activity;
        // Every captured value must still match. viewState must be 11 without a target and 12 with
        // one. The record and title view are compared only when a target exists. An open login
        // dialog, or a finishing or destroyed activity, makes it false.
        return session.isHostActive() && value.isCurrentAccount(mode) && value.contentList == listView && value.listPosition == position && value.currentTab == tabIndex && value.currentPage == 3 && value.viewState == (target == null ? 11 : 12) && (target == null || value.currentRecord == target && value.titleView == titleView) && value.loginDialogHolder.current() == null && !value.isFinishing() && !value.isDestroyed();
    }
}
