package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

/**
 * Work posted for a list once ScrollRestorer has put it back at its saved position. Kind 1 (the
 * one ScrollRestorer posts) moves the screen reader's focus onto the row now at the top, so the
 * user continues where they left the list. While the list has not laid out any row yet it tries
 * again, a few times, 250 ms apart.
 */
public final class DeferredListAction implements Runnable {
    /** How many times the focus is tried before the list is left as it is. */
    public static final int MAX_ATTEMPTS = 4;

    public final MainActivity activity;
    public final long token;
    public final ListView listView;
    public final int attempt;
    public final int kind;

    public DeferredListAction(MainActivity activity, long token, ListView listView, int attempt, int kind) {
        this.activity = activity;
        this.token = token;
        this.listView = listView;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        // A newer screen, or another list, keeps its own focus.
        if (!a.screenSession.isCurrent(token) || a.contentList != listView || a.isFinishing()) return;
        View row = listView.getChildAt(0);
        if (row == null) {
            if (attempt + 1 < MAX_ATTEMPTS) {
                listView.postDelayed(new DeferredListAction(a, token, listView, attempt + 1, kind), 250);
            }
            return;
        }
        a.requestFocusFor(row);
    }
}
