/*
 * Applies one loaded reading list to the list view, unless its PendingLoadTask is no longer
 * current. The old titles, the old keys and the one-slot documentKey array are shared with the
 * caller and updated in place. A load error empties everything. A new document key replaces the
 * rows, keeps the selection or the scroll position, and sets the empty caption. A rerun requested
 * in the meantime starts at the end.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public final class ReadingListRefresh implements Runnable {
    public final PendingLoadTask loadTask;
    public final String loadError;
    public final TextView emptyView;
    /**
     * One-slot holder for the key of the data now shown. It is set to null after an error, so the
     * next successful load never matches it and always rebuilds.
     */
    public final String[] documentKey;
    public final ArrayList titles;
    public final ArrayList keys;
    public final ListView readingList;
    public final String newDocumentKey;
    public final ArrayList newTitles;
    public final ArrayList newKeys;
    public final ArrayList newItems;
    public final String account;

    public ReadingListRefresh(
        PendingLoadTask loadTask,
        String loadError,
        TextView emptyView,
        String[] documentKey,
        ArrayList titles,
        ArrayList keys,
        ListView readingList,
        String newDocumentKey,
        ArrayList newTitles,
        ArrayList newKeys,
        ArrayList newItems,
        String account) {
        this.loadTask = loadTask;
        this.loadError = loadError;
        this.emptyView = emptyView;
        this.documentKey = documentKey;
        this.titles = titles;
                this.keys = keys;
                this.readingList = readingList;
                this.newDocumentKey = newDocumentKey;
                this.newTitles = newTitles;
                this.newKeys = newKeys;
                this.newItems = newItems;
                this.account = account; }

    @Override public void run() {
        PendingLoadTask loadTask = this.loadTask;
        // Reset before any check, so the task can be queued again whichever branch runs.
        loadTask.queued = false;
        if (!loadTask.isStillCurrent()) {
            // A stale result is dropped along with any pending rerun request.
            loadTask.rerunRequested = false;
        } else {
            String loadError = this.loadError;
            TextView empty = this.emptyView;
            String[] documentKey = this.documentKey;
            ArrayList<String> oldTitles = this.titles;
            ArrayList<String> oldKeys = this.keys;
            ListView readingList = this.readingList;
            NovelSearchPanel activity = loadTask.owner;
            if (loadError != null) {
                empty.setVisibility(View.VISIBLE);
                documentKey[0] = null;
                oldTitles.clear();
                oldKeys.clear();
                readingList.setAdapter(activity.createAdapter(Collections.emptyList()));
                TextSetter.setTextIfChanged(empty, loadError);
            } else if (!this.newDocumentKey.equals(documentKey[0])) {
                String selectedKey = "";
                // The selected key is read from the old lists before they are replaced. An absent
                // selection (position -1) or one out of range leaves it empty.
                if (readingList.getSelectedItemPosition() >= 0
                        && readingList.getSelectedItemPosition() < oldTitles.size()) {
                    selectedKey = (String) oldKeys.get(readingList.getSelectedItemPosition());
                }
                // The first visible row and its pixel offset are captured before the adapter is
                // replaced.
                int firstVisiblePosition = readingList.getFirstVisiblePosition();
                View firstChild = readingList.getChildAt(0);
                int listTop = firstChild == null ? 0 : firstChild.getTop();
                oldTitles.clear();
                oldTitles.addAll(this.newTitles);
                oldKeys.clear();
                oldKeys.addAll(this.newKeys);
                int newSelection = -1;
                // There is no break, so if a key repeats, the last matching row wins.
                for (int index = 0; index < oldTitles.size(); index++) {
                    if (((String) oldKeys.get(index)).equals(selectedKey)) newSelection = index;
                }
                readingList.setAdapter(activity.createAdapter(this.newItems));
                if (newSelection >= 0) {
                    readingList.setSelection(newSelection);
                } else if (firstVisiblePosition > 0) {
                    readingList.setSelectionFromTop(
                            Math.min(firstVisiblePosition,
                                    Math.max(0, oldTitles.size() - 1)),
                            listTop);
                }
                // The empty view stays visible for a guest even when there are titles, because a
                // guest also gets a caption.
                empty.setVisibility(!oldTitles.isEmpty() && !this.account.equals("guest")
                        ? View.GONE : View.VISIBLE);
                documentKey[0] = this.newDocumentKey;
                String emptyCaption = "";
                // No titles takes priority, so a guest with no records sees the no-records
                // caption.
                if (oldTitles.isEmpty()) {
                    emptyCaption = "暂无阅读记录。";
                } else if (this.account.equals("guest")) {
                    emptyCaption = "未登录，记录仅保存在本机。";
                }
                empty.setText(emptyCaption);
            }
            // Runs only on the current-result branch, after this result has been applied.
            if (loadTask.rerunRequested) {
                loadTask.rerunRequested = false;
                loadTask.run();
            }
        }
    }
}
