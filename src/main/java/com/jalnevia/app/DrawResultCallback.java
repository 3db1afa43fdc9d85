/*
 * Handles the JSON answer to a draw request from a ListPanel, with the mode given at construction
 * choosing the path. Mode 0 handles the direct result of a draw. Any other mode handles a lookup
 * of an earlier request. Each path ends the panel's loading state and refreshes its buttons.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DrawResultCallback implements ListPanel.ResultCallback {
    public final int mode;
    public final JSONObject panel;
    public final ListPanel request;

    public DrawResultCallback(ListPanel request, JSONObject panel, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.request = request;
    }

    @Override
    public final void onResult(JSONObject result) throws IOException, JSONException {
        final int mode = this.mode;
        final JSONObject panel = this.panel;
        final ListPanel request = this.request;
        switch (mode) {
            case 0:
                request.applyStatus(result);
                request.clearPending();
                request.loading = false;
                // An epoch that differs from the one saved with this request means the activity
                // was cleared meanwhile, so the result is dropped with a notice and records are
                // not reloaded.
                if (!request.epoch.equals(panel.getString("epoch"))) {
                    request.messageView.setText("活动已清空，本次旧结果不再显示。");
                    request.updateButtons();
                    return;
                } else {
                    request.updateButtons();
                    request.loadRecords(false);
                    request.showResult(panel, request.active);
                    return;
                }
            default:
                // missing means the earlier request was not found; clearPending is not called, so
                // when canDraw is true a retry reuses the same request number.
                if (result.optBoolean("missing")) {
                    request.loading = false;
                    request.drawButton.setText(request.canDraw ? "重试本次抽奖" : "开始抽奖");
                    request.updateButtons();
                    request.messageView.setText(request.canDraw ?
                            "上次请求尚未确认，重试使用同一编号，不会重复发奖。" :
                            "未查到上次请求。" + panel.getString("message"));
                    request.loadRecords(false);
                    return;
                } else {
                    request.clearPending();
                    request.loading = false;
                    // Otherwise the earlier request did complete; its reward sits under result and
                    // is shown with false rather than request.active.
                    final JSONObject rewardObject = result.getJSONObject("result");
                    request.updateButtons();
                    request.loadRecords(false);
                    request.showResult(rewardObject, false);
                    return;
                }
        }
    }
}
