package com.jalnevia.app;

// True while the list screen that started a task is still the one being shown.
public final class ListStateCondition implements java.util.function.BooleanSupplier {
    public final MainActivity activity;
    public final PlaylistApi session;
    public final MainActivity.Account mode;
    public final android.view.View listView;
    public final int position;
    public final int tabIndex;
    public final MainActivity.SongInfo target;

    public final android.view.View titleView;

    public ListStateCondition(MainActivity activity, PlaylistApi session, MainActivity.Account mode, android.widget.ListView listView, int position, int tabIndex, MainActivity.SongInfo target, android.widget.TextView titleView) {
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
        // Every captured value must still match. The screen must be 11 (song list) without a target
        // and 12 with one. The resumed song (pendingResume) and status view are compared only when
        // a target exists. An open dialog, or a finishing or destroyed activity, makes it false.
        return session.isHostActive() && value.isAccountCurrent(mode) && value.contentList == listView && value.musicGeneration == position && value.listGeneration == tabIndex && value.currentSection == 3 && value.currentScreen == (target == null ? 11 : 12) && (target == null || value.pendingResume == target && value.statusView == titleView) && value.dialogStack.top() == null && !value.isFinishing() && !value.isDestroyed();
    }
}
