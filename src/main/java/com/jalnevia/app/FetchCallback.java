package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a page of the AI audio records (WalletBalanceTask's list): a first page replaces the
 * list, a further page (loadMore) is added below it. The request still awaiting confirmation,
 * when the server sent it back, is applied last, so its newest state wins, and polling goes on
 * while it is not final.
 */
public final class FetchCallback implements AudioTaskController.ResultCallback {
    public final AudioTaskController controller;
    public final boolean loadMore;

    public FetchCallback(AudioTaskController controller, boolean loadMore) {
        this.controller = controller;
        this.loadMore = loadMore;
    }

    @Override
    public final void onResult(JSONObject result) throws IOException, JSONException {
        AudioTaskController controller = this.controller;
        String selectedId = controller.getSelectedRequestId();
        JSONArray items = result.getJSONArray("items");
        if (!loadMore) controller.records.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject record = items.getJSONObject(i);
            // A record already listed (an earlier page overlapping) keeps one row.
            controller.records.removeIf(new MatchPredicate2(1, record));
            controller.records.add(record);
        }
        // A missing or zero value means there is no older page: 更早记录 is disabled.
        controller.savedPosition = result.optLong("nextBeforeSequence", 0L);
        controller.loadMoreButton.setEnabled(controller.savedPosition > 0L);
        controller.refreshHistory();
        controller.selectRecord(selectedId);
        JSONObject pending = result.optJSONObject("pending");
        if (pending != null) controller.onRecordUpdate(pending);
        controller.schedulePoll();
        TextSetter.setTextIfChanged(controller.statusView, controller.records.isEmpty()
                ? "暂无生成记录。" : "已读取 " + controller.records.size() + " 条生成记录。");
    }
}
