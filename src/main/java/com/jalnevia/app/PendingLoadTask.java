package com.jalnevia.app;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Loads the 我读的 list (saved reading positions) of the dialog it was made for, off the main
 * thread (LoaderTask), and applies the result there (ReadingListRefresh). One load runs at a
 * time: a request made while one is queued is remembered and run once that result is applied.
 * Nothing runs once the dialog is no longer the top one or the account or session changed.
 */
public final class PendingLoadTask implements Runnable {
    public final NovelSearchPanel owner;
    public final AppDialog dialog;
    public final String userId;
    public final long generation;
    public final TextView loadingText;
    public final String[] documentKey;
    public final ArrayList titles;
    public final ArrayList keys;
    public final ListView listView;
    public boolean queued;
    public boolean rerunRequested;

    public PendingLoadTask(NovelSearchPanel owner, AppDialog dialog, String userId, long generation,
            TextView loadingText, String[] documentKey, ArrayList titles, ArrayList keys, ListView listView) {
        this.owner = owner;
        this.dialog = dialog;
        this.userId = userId;
        this.generation = generation;
        this.loadingText = loadingText;
        this.documentKey = documentKey;
        this.titles = titles;
        this.keys = keys;
        this.listView = listView;
    }

    /** Same test as StateValidator's dialog kind: this dialog on top, same user and session. */
    public final boolean isStillCurrent() {
        return owner.activity.dialogStack.top() == dialog
                && userId.equals(ReadProgressStore.currentUserId(owner.activity))
                && generation == SessionManager.generation;
    }

    @Override
    public final void run() {
        if (!isStillCurrent()) return;
        if (queued) {
            rerunRequested = true;
            return;
        }
        queued = true;
        // The empty-state line doubles as the progress line until the first result arrives (an
        // applied result sets documentKey; an unchanged one leaves its caption alone).
        if (titles.isEmpty() && documentKey[0] == null) TextSetter.setTextIfChanged(loadingText, "正在读取阅读记录…");
        NovelSearchPanel.SERIAL_POOL.execute(new LoaderTask(this, userId, loadingText, documentKey, titles, keys, listView));
    }
}
