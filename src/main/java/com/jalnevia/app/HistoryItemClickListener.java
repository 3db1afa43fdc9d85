/*
 * Item click handler for a list of history records held as JSON objects. For a record whose user
 * still exists, it submits a users/lookup request with that user id and phone, and a ChapterLoader
 * handles the reply. Otherwise, or if building the request throws, it writes an explanatory text
 * into the message view.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList records;
    public final TextView messageView;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final Button button;
    public final int[] positions;

    public HistoryItemClickListener(MainActivity activity, ArrayList records, TextView messageView, AppDialog dialog, LinearLayout container, Button button, int[] positions) {
        this.activity = activity;
        this.records = records;
        this.messageView = messageView;
        this.dialog = dialog;
        this.container = container;
        this.button = button;
        this.positions = positions;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        final TextView messageView = this.messageView;
        final AppDialog dialog = this.dialog;
        final LinearLayout container = this.container;
        final Button button = this.button;
        final int[] positions = this.positions;
        final String tag = MainActivity.TAG;
        activity.getClass();
        JSONObject record = (JSONObject) records.get(i);
        final String message;
        // optBoolean yields false when the key is missing, so a record without userExists is
        // treated as a deleted user.
        if (!record.optBoolean("userExists")) {
            message = "该用户已删除，不能继续管理。";
        } else {
            try {
                String phone = record.optString("phone");
                // Returning here leaves the message view as it is; only the deleted-user and
                // failure paths fall through to set text.
                this.activity.submitUserAction(dialog, container, messageView, "users/lookup", MainActivity.ApiClient.userLookupBody(record.optLong("userId"), phone, true), new ChapterLoader(this.activity, button, positions, view, messageView), null, null);
                return;
            } catch (Exception ignored) {
                // The exception's own message is shown when there is one, with a fixed text saying
                // the history cannot locate the user as the fallback.
                message = MainActivity.textOrDefault(ignored.getMessage(), "历史记录无法定位用户。");
            }
        }
        TextSetter.setTextIfChanged(messageView, message);
    }
}
