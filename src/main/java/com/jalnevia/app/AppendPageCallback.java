/*
 * Merges one page of lottery records from the server into the list panel's shared lists. The page
 * is rejected if its epoch differs from the panel's. A fresh load clears the lists, while an
 * append keeps them. New records are added in response order, and any receipt already present is
 * skipped. The cursor then advances, the adapter refreshes, the anchor row is checked and the
 * scroll position is restored. records and recordIds stay parallel, with one display string per
 * raw record.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a page of lottery records: checks the epoch, adds the records whose
 * receipts are not yet listed, then checks the anchor row and restores the
 * scroll position.
 */
public final class AppendPageCallback implements ListPanel.ResultCallback {
    public final ListPanel loader;
    public final boolean append;
    public final String receipt;
    public final int selectIndex, selectOffset;
    public AppendPageCallback(final ListPanel loader, final boolean append, final String receipt,
                              final int selectIndex, final int selectOffset) {
        this.loader = loader;
        this.append = append;
        this.receipt = receipt;
        this.selectIndex = selectIndex;
        this.selectOffset = selectOffset;
    }
    @Override
    public final void onResult(final JSONObject response) throws IOException, JSONException {
        final ListPanel panel = loader;
        // Throwing here comes before any change, so the lists and the cursor keep their old
        // values.
        if (!panel.epoch.equals(response.getString("epoch"))) throw new IOException("活动已重置，请刷新。");
        final ArrayList<String> records = panel.recordIds;
        final ArrayList<JSONObject> rawRecords = panel.records;
        if (!append) {
            rawRecords.clear();
            records.clear();
        }
        final JSONArray items = response.getJSONArray("items");
        // The set is seeded from the records kept, so duplicates are dropped both against earlier
        // pages and within this page. For example, with receipts A and B kept and a page of A and
        // C, only C is added.
        final HashSet<String> seen = new HashSet<>();
        for (JSONObject existing : rawRecords) {
            seen.add(existing.getString("receipt"));
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject record = items.getJSONObject(i);
            if (seen.add(record.getString("receipt"))) {
                rawRecords.add(record);
                records.add(ListPanel.describeResult(record));
            }
        }
        // The cursor moves to the response's before value even when every item was a duplicate.
        panel.cursor = response.getLong("before");
        panel.adapter.notifyDataSetChanged();
        if (!records.isEmpty()) {
            // The last row with the anchor's receipt is checked; row 0 when none has it.
            int anchorControl = 0;
            for (int i = 0; i < rawRecords.size(); i++) {
                final String key = rawRecords.get(i).optString("receipt");
                if (receipt.equals(key)) anchorControl = i;
            }
            panel.listView.setItemChecked(anchorControl, true);
            // The index is clamped to the last row: selectIndex 12 with 5 rows selects row 4.
            panel.listView.setSelectionFromTop(Math.min(selectIndex, records.size() - 1), selectOffset);
        }
        panel.loading = false;
        panel.updateButtons();
    }
}
