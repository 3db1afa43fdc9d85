/*
 * Handles the query button in a ledger dialog. It empties the shown results and resets the
 * counter, reads the filter key chosen in the spinner and disables the button. Then it asks the
 * panel to load ledger records for the target user with that filter. counts and selectedFilter are
 * one-element holders passed in by the caller, so writes to index 0 are seen by anyone else
 * holding them.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class LedgerQueryClickListener implements View.OnClickListener {
    public final MainActivity.LotteryPanel holder;
    public final ArrayList results;
    public final ListView listView;
    public final long[] counts;
    public final String[] selectedFilter;
    public final String[] filterKeys;
    public final Spinner spinner;
    public final Button button;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final TextView emptyView;
    public final String query;
    public final JSONObject params;
    public final AiChatPage.CompletionCallback callback;

    public LedgerQueryClickListener(MainActivity.LotteryPanel panel, ArrayList resultsList, ListView listView, long[] counts, String[] selectedFilter, String[] filterKeys, Spinner spinner, Button button, AppDialog dialog, LinearLayout container, TextView emptyView, String query, JSONObject params, AiChatPage.CompletionCallback callback) {
        this.holder = panel;
        this.results = resultsList;
        this.listView = listView;
        this.counts = counts;
        this.selectedFilter = selectedFilter;
        this.filterKeys = filterKeys;
        this.spinner = spinner;
        this.button = button;
        this.dialog = dialog;
        this.container = container;
        this.emptyView = emptyView;
        this.query = query;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        this.results.clear();
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        counts[0] = 0;
        int selectedItemPosition = spinner.getSelectedItemPosition();
        // The spinner position indexes filterKeys directly, so the spinner entries must match
        // filterKeys in order and count.
        selectedFilter[0] = filterKeys[selectedItemPosition];
        this.button.setEnabled(false);
        String str = "ledger";
        try {
            // A missing or non-numeric userId in params throws here, and the failure is reported
            // as an invalid target user in the empty view.
            holder.loadRecords(this.dialog, this.container, this.emptyView, str, MainActivity.ApiClient.buildUserQuery(this.params.getLong("userId"), this.query, true).put("filter", this.selectedFilter[0]), this.callback);
        } catch (Exception e) {
            MainActivity.showStatus(this.holder.activity, this.emptyView, "目标用户无效，请返回重新查询。");
        }
    }
}
