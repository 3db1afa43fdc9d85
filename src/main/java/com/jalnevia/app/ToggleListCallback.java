/*
 * Keeps one fixed entry in the section list in line with the server's enabled flag. The result is
 * dropped unless the request id, screen 4, section 0, list view and account are all still current
 * and the activity is not finishing. It then adds or removes the entry, refreshes the adapter
 * while keeping the scroll or selection, restores focus once if asked, and posts a follow-up task
 * five seconds later.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ToggleListCallback implements AiChatPage.CompletionCallback {
    public final MainActivity activity;
    public final long requestId;
    public final ListView listView;
    public final MainActivity.Account entry;
    public final ArrayList enabledItems;

    public ToggleListCallback(MainActivity activity, long requestId, ListView listView, MainActivity.Account entry, ArrayList enabledItems) {
        this.activity = activity;
        this.requestId = requestId;
        this.listView = listView;
        this.entry = entry;
        this.enabledItems = enabledItems;
    }

    @Override
    public final void onComplete(JSONObject result, Exception error) {
        long requestId = this.requestId;
        ListView listView = this.listView;
        MainActivity activity = this.activity;
        if (requestId != activity.listGeneration || activity.currentScreen != 4 || activity.currentSection != 0 || activity.contentList != listView || !activity.isAccountCurrent(entry) || activity.isFinishing()) return;
        // An error or a null result counts as disabled, so a failed request hides the entry.
        boolean enabled = error == null && result != null && result.optBoolean("enabled");
        ArrayList enabledItems = this.enabledItems;
        // The list changes only when the flag and current membership disagree, which avoids
        // needless adapter refreshes.
        if (enabled != enabledItems.contains("疯狂幸运抽")) {
            int selectedIndex = listView.getSelectedItemPosition();
            int firstVisible = listView.getFirstVisiblePosition();
            // Scroll state is captured before the change: the first visible row and its top
            // offset, or 0 when no child is laid out.
            int firstTop = listView.getChildAt(0) == null ? 0 : listView.getChildAt(0).getTop();
            if (enabled) {
                enabledItems.add("疯狂幸运抽");
            } else {
                enabledItems.remove("疯狂幸运抽");
            }
            ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            // If the old selection would fall past the new end, selection moves to the last row.
            // For example, selection 5 in a list shrunk to 5 rows moves to row 4.
            if (selectedIndex >= enabledItems.size()) {
                listView.setSelection(enabledItems.size() - 1);
            } else {
                listView.setSelectionFromTop(firstVisible, firstTop);
            }
        }
        // The flag is cleared before focusing so that focus is restored only once. Focus goes to
        // the entry when it is enabled, else to row 0.
        if (activity.restoreListFocus) {
            activity.restoreListFocus = false;
            activity.focusListItem(listView, enabled ? enabledItems.indexOf("疯狂幸运抽") : 0);
        }
        // The follow-up is posted even when nothing changed, and it carries the same request id.
        activity.mainHandler.postDelayed(new BackgroundTask(activity, listView, enabledItems, requestId), 5000L);
    }
}
