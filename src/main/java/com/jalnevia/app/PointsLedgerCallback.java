/*
 * Applies one JSON page of points-ledger entries to a list view. Responses whose captured request
 * or page sequence no longer matches the shared one-element holders are discarded. A valid
 * response replaces the list, or extends it when appending. Each entry is formatted, the adapter
 * is refreshed, and the next-page cursor is stored for the load-more button.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PointsLedgerCallback implements PaidChatPendingController.JsonResultCallback {
    public final Button refreshButton;
    public final AppDialog host;
    /**
     * These are captured when the request starts. The holders carry the latest values, and a
     * mismatch means a newer request or page has replaced this one.
     */
    public final int requestSequence;
    public final int[] requestSequenceHolder;
    public final int pageSequence;
    public final int[] pageSequenceHolder;
    public final boolean append;
    public final ArrayList items;
    public final ArrayAdapter itemAdapter;
    public final TextView statusView;
    /**
     * A one-element cursor shared with whichever code issues the next page request.
     */
    public final long[] nextBeforeHolder;
    public final Button loadMoreButton;

    public PointsLedgerCallback(Button refreshButton, AppDialog host, int requestSequence,
            int[] requestSequenceHolder, int pageSequence, int[] pageSequenceHolder,
            boolean append, ArrayList items, ArrayAdapter itemAdapter, TextView statusView,
            long[] nextBeforeHolder, Button loadMoreButton) {
        this.refreshButton = refreshButton;
        this.host = host;
        this.requestSequence = requestSequence;
        this.requestSequenceHolder = requestSequenceHolder;
        this.pageSequence = pageSequence;
        this.pageSequenceHolder = pageSequenceHolder;
        this.append = append;
        this.items = items;
        this.itemAdapter = itemAdapter;
        this.statusView = statusView;
        this.nextBeforeHolder = nextBeforeHolder;
        this.loadMoreButton = loadMoreButton;
    }

    @Override
    public final void accept(JSONObject result) throws JSONException {
                        // Re-enabled before the staleness check, so a discarded response still
                        // leaves refresh usable.
                        refreshButton.setEnabled(true);
                        if (!host.isActive()
                                || requestSequence != requestSequenceHolder[0]
                                || pageSequence != pageSequenceHolder[0]) {
                            return;
                        }
                        // A refresh replaces the list, while a load-more adds to it.
                        if (!append) {
                            items.clear();
                        }
                        // Throws JSONException when "items" is missing. By then a non-appending
                        // call has already cleared the list.
                        JSONArray list = result.getJSONArray("items");
                        for (int itemIndex = 0; itemIndex < list.length(); itemIndex++) {
                            JSONObject item = list.getJSONObject(itemIndex);
                            // Text supplied by the server is shown unchanged. Otherwise a line is
                            // built from the entry's kind, and unknown kinds get the generic
                            // title.
                            String display = item.optString("displayText");
                            if (display.isEmpty()) {
                                String kind = item.optString("kind");
                                String title = "topup".equals(kind) ? "充值" : "settle".equals(kind)
                                        ? "聊天AI" : "refund_paid".equals(kind) ? "退款" :
                                        "reverse".equals(kind) ? "冲正" : "积分变动";
                                JSONObject request = item.optJSONObject("request");
                                // Settle entries with a request object also get the model name, a
                                // marker when search was on, and the thinking mode.
                                if ("settle".equals(kind) && request != null) {
                                    String runtimeModel = request.optString("model");
                                    // Known model ids are shown with their display names
                                    if ("doubao-seed-2-1-pro-260628".equals(runtimeModel)) {
                                        runtimeModel = "豆包 2.1 Pro";
                                    } else if ("doubao-seed-2-1-turbo-260628".equals(runtimeModel)) {
                                        runtimeModel = "豆包 2.1 Turbo";
                                    }
                                    title += " " + runtimeModel + " "
                                            + (request.optBoolean("search") ? "联网" : "")
                                            + ("enabled".equals(request.optString("thinking")) ? "深度思考" : "普通");
                                }
                                // An explicit deltaUnits value wins. Otherwise the sign comes from
                                // the kind: top-ups add, settle and paid refunds subtract,
                                // reversals subtract removedUnits, and any other kind shows zero.
                                long delta;
                                if (item.has("deltaUnits")) {
                                    delta = item.optLong("deltaUnits");
                                } else if ("topup".equals(kind)) {
                                    delta = item.optLong("units");
                                } else if ("settle".equals(kind) || "refund_paid".equals(kind)) {
                                    delta = -item.optLong("units");
                                } else if ("reverse".equals(kind)) {
                                    delta = -item.optLong("removedUnits");
                                } else {
                                    delta = 0L;
                                }
                                // Units are hundredths: 1250 shows as "+12.50", -300 as "-3.00"
                                // and 0 as "0.00" with no plus sign.
                                String deltaText = (delta > 0 ? "+" : "") + BigDecimal.valueOf(delta, 2).toPlainString();
                                String balance = item.has("balanceUnits")
                                        ? BigDecimal.valueOf(item.optLong("balanceUnits"), 2).toPlainString()
                                        : "暂未提供";
                                // "at" is in epoch seconds. The fixed time zone makes the shown
                                // time independent of the device's zone.
                                SimpleDateFormat ledgerFormat = new SimpleDateFormat("yyyy/M/d HH:mm:ss", Locale.CHINA);
                                ledgerFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                                display = title + "; 积分: " + deltaText + "; 剩余: " + balance + "; 时间: "
                                        + ledgerFormat.format(new Date(item.optLong("at") * 1000L));
                            }
                            items.add(display);
                        }
                        // A placeholder row keeps the list from being blank.
                        if (items.isEmpty()) {
                            items.add("暂无明细");
                        }
                        itemAdapter.notifyDataSetChanged();
                        statusView.setText("明细已更新");
                        // A missing nextBeforeSequence reads as 0, which disables load-more.
                        nextBeforeHolder[0] = result.optLong("nextBeforeSequence");
                        loadMoreButton.setEnabled(nextBeforeHolder[0] > 0L);
                    
    }
}
