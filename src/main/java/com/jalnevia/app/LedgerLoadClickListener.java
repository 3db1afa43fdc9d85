/*
 * Handles clicks that load points-ledger entries: a fresh first page, or the next page when the
 * clicked view is the load button itself. It reads shared one-element arrays for the request
 * counter, the selected filter index and the last sequence. It then disables the load button,
 * shows a loading status and sends a "ledger" request. The PointsLedgerCallback for that request
 * gets those same arrays plus the list, adapter, buttons and status view.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 积分流水加载按钮的点击监听器。
 */
public final class LedgerLoadClickListener implements View.OnClickListener {
    public final PaidChatPendingController loader;
    public final Button nextButton;
    /**
     * These one-element arrays go to the callback by reference too, so the listener and the
     * callback see the same cell rather than a copy.
     */
    public final int[] requestCounter;
    public final int[] indexHolder;
    public final long[] sequenceHolder;
    public final TextView statusView;
    public final String[] filterValues;
    public final Button otherButton;
    public final AppDialog callbackHelper;
    public final ArrayList items;
    public final ArrayAdapter adapter;

    public LedgerLoadClickListener(PaidChatPendingController loader, Button nextButton, int[] requestCounter, int[] indexHolder, long[] sequenceHolder,
                                   TextView statusView, String[] filterValues, Button otherButton, AppDialog callbackHelper,
                                   ArrayList items, ListRowAdapter adapter) {
        this.loader = loader;
        this.nextButton = nextButton;
        this.requestCounter = requestCounter;
        this.indexHolder = indexHolder;
        this.sequenceHolder = sequenceHolder;
        this.statusView = statusView;
        this.filterValues = filterValues;
        this.otherButton = otherButton;
        this.callbackHelper = callbackHelper;
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        long[] sequenceHolder = this.sequenceHolder;
        Button other = this.otherButton;
        AppDialog helper = this.callbackHelper;
        ArrayList items = this.items;
        ArrayAdapter<String> adapter = this.adapter;
        Button load = this.nextButton;
        // 点击“加载更多”时从上次的序号继续读取
        boolean loadMore = view == load;
        int[] counter = this.requestCounter;
        // The shared counter is bumped before each request, and both the new id and the array go
        // to the callback, so after a newer click an older response holds an id that no longer
        // equals counter[0].
        int requestId = ++counter[0];
        int index = this.indexHolder[0];
        // Any view other than the load button restarts from sequence 0; only load-more resumes
        // from the value held in sequenceHolder[0].
        long before = loadMore ? sequenceHolder[0] : 0;
        // Disabled before sending so repeated taps cannot start overlapping page loads; nothing in
        // this method enables it again, and the button is handed to the callback.
        load.setEnabled(false);
        this.statusView.setText("正在读取明细");
        TextView status = this.statusView;
        String filter = this.filterValues[index];
        this.loader.requestWithView("ledger", PaidChatPendingController.json("filter", filter, "beforeSequence", before), status,
                new PointsLedgerCallback(other, helper, index, indexHolder, requestId, requestCounter, loadMore, items, adapter, status, sequenceHolder, load), false);
    }
}
