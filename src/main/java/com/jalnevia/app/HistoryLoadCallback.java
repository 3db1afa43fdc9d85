/*
 * Receives one page of a growing history list, appends it to the shared item list, and updates the
 * adapter, the load-more button and a status line. The constructor used picks the feed: a ledger
 * feed answered through onComplete with a long[] sequence cursor, or a VIP-record feed answered
 * through onVipRecords with an int[] offset. The cursor and items objects are shared with the
 * caller and changed in place, so the next request reads the advanced cursor.
 */
package com.jalnevia.app;

public final class HistoryLoadCallback implements MainActivity.ResultCallback, AiChatPage.CompletionCallback {
    /**
     * Untyped so both constructors can store their differing types; each callback casts them back
     * to the types its matching constructor stored.
     */
    public final Object owner, extra, cursor;

    public final java.util.ArrayList items;

    public final android.widget.ListView listView;
    public final android.widget.Button loadMoreButton;

    public final android.widget.TextView statusView;

    /**
     * Ledger variant: extra is the request's user object, whose userId every page must match, and
     * cursor is a one-element long[] holding the sequence to page before.
     */
    public HistoryLoadCallback(MainActivity.LotteryPanel owner, org.json.JSONObject extra, long[] cursor, java.util.ArrayList items, android.widget.ListView listView, android.widget.Button loadMoreButton, android.widget.TextView statusView) {
        this.owner = owner;
        this.extra = extra;
        this.cursor = cursor;
        this.items = items;
        this.listView = listView;
        this.loadMoreButton = loadMoreButton;
        this.statusView = statusView;
    }

    /**
     * VIP-record variant: extra is the adapter that receives display strings, and cursor is a
     * one-element int[] offset.
     */
    public HistoryLoadCallback(MainActivity owner, java.util.ArrayList items, android.widget.ArrayAdapter extra, int[] cursor, android.widget.Button loadMoreButton, android.widget.TextView statusView, android.widget.ListView listView) {
        this.owner = owner;
        this.items = items;
        this.extra = extra;
        this.cursor = cursor;
        this.loadMoreButton = loadMoreButton;
        this.statusView = statusView;
        this.listView = listView;
    }

    @Override
    public final void onComplete(org.json.JSONObject object, Exception error) {
        MainActivity.LotteryPanel query = (MainActivity.LotteryPanel)this.owner;
        org.json.JSONObject previous = (org.json.JSONObject)this.extra;
        long[] cursor = (long[])this.cursor;
        java.util.ArrayList items = this.items;
        android.widget.ListView view = this.listView;
        android.widget.Button control = this.loadMoreButton;
        android.widget.TextView label = this.statusView;
        MainActivity activity = query.this$0;
        long next;
        // With a null response the method returns without touching the list, button or status.
        if (object != null) {
            
            try {
                // Reject a page that belongs to another user.
                if (object.getJSONObject("user").getLong("userId") == previous.getLong("userId")) {
                    org.json.JSONArray array = object.getJSONArray("items");
                    java.util.ArrayList values = new java.util.ArrayList();
                    for (int index = 0; index < array.length(); index++) {
                        values.add(MainActivity.ApiClient.parseLedgerEntry(array.getJSONObject(index)));
                    }
                    next = object.getLong("nextBeforeSequence");
                    // The cursor must move strictly backwards.
                    if (next < 0 || cursor[0] > 0 && next >= cursor[0]) {
                        throw new IllegalStateException();
                    }
                    // Entries are parsed into a separate list first, so a parse or cursor failure
                    // appends nothing.
                    items.addAll(values);
                    cursor[0] = next;
                    ((android.widget.ArrayAdapter)view.getAdapter()).notifyDataSetChanged();
                    control.setEnabled(next > 0);
                    MainActivity.showStatus(activity, label, items.isEmpty() ? "暂无积分明细。" : "已显示" + items.size() + "条明细。");
                    return;
                }
                else {
                    throw new IllegalStateException();
                }
            }
            catch (Exception ignored) {
                control.setEnabled(false);
                MainActivity.showStatus(activity, label, "明细返回不完整，请重新查询。");
            }
        }
    }

    @Override
    public final void onVipRecords(org.json.JSONObject response) {
        MainActivity activity = (MainActivity)this.owner;
        android.widget.ArrayAdapter adapter = (android.widget.ArrayAdapter)this.extra;
        int[] offset = (int[])this.cursor;
        org.json.JSONArray array = response.optJSONArray("items");
        java.util.ArrayList accumulator = this.items;
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                org.json.JSONObject item = array.optJSONObject(index);
                if (item != null) {
                    // Raw objects go to the accumulator and formatted text goes to the adapter, so
                    // the two stay index-aligned. Null entries are skipped in both.
                    accumulator.add(item);
                    long before = item.optLong("oldVipExpireAt"),
                         after = item.optLong("newVipExpireAt");
                    // The times are epoch seconds, shown as dates (formatExpiry). Expiry values at
                    // or beyond 4102444800 show as permanent. A before-expiry of zero or less shows
                    // as none.
                    adapter.add(item.optString("nickname") + "，" + item.optString("phone") + "\n开通时间：" + MainActivity.formatExpiry(item.optLong("time")) + "，" + ("forever".equals(item.optString("action")) ? "永久VIP" : item.optInt("days") + "天") + "\n开通前到期：" + (before >= 4102444800L ? "永久" : before > 0 ? MainActivity.formatExpiry(before) : "无") + "\n开通后到期：" + (after >= 4102444800L ? "永久" : MainActivity.formatExpiry(after)) + (item.optBoolean("userExists") ? "" : "，用户已删除"));
                }
            }
        }
        // A missing nextOffset defaults to -1, which disables the button and relabels it as
        // showing all history.
        offset[0] = response.optInt("nextOffset", -1);
        this.loadMoreButton.setEnabled(offset[0] >= 0);
        this.loadMoreButton.setText(offset[0] >= 0 ? "加载更多" : "已显示全部历史");
        this.statusView.setText(accumulator.isEmpty() ? "暂无本人开通记录。" : "已显示" + accumulator.size() + "条开通记录。");
        if (!accumulator.isEmpty()) activity.focusListItem(this.listView, 0);
    }
}
