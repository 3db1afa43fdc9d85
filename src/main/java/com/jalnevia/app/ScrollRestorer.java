/*
 * Posted runnable that restores a list's scroll position and offset. It acts only if the screen
 * session token is current and the activity still shows this list on screen 11, section 3. It then
 * schedules a DeferredListAction 250 ms later with the same token and attempt.
 */
package com.jalnevia.app;

import android.widget.ListView;

public final class ScrollRestorer implements Runnable {
    public final MainActivity activity;
    public final long token;
    public final ListView listView;
    public final int position, offset, attempt;
    public ScrollRestorer(int position, int offset, int attempt, long token, ListView listView, MainActivity a) {
        activity = a; this.token = token; this.listView = listView; this.position = position; this.offset = offset; this.attempt = attempt;
    }
    @Override public final void run() {
        long token = this.token; int attempt = this.attempt; MainActivity a = activity;
        if (!a.screenSession.isCurrent(token) || a.contentList != listView || a.currentScreen != 11 || a.currentSection != 3) return;
        listView.setSelectionFromTop(position, offset);
        listView.postDelayed(new DeferredListAction(a, token, listView, attempt, 1), 250);
    }
}
