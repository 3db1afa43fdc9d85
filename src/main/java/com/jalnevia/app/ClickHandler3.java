/*
 * Runs one of three click actions chosen by kind, unpacking arguments from untyped fields. Kind 0
 * loads the next VIP history page at the offset in a shared array. Kind 1 opens the VIP
 * confirmation when the looked-up target has nonzero remaining days. Any other kind loads a ledger
 * page for a target user through a LotteryPanel. Each field holds a different type per kind, so
 * what the constructor stores must match the casts in onClick.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ClickHandler3 implements View.OnClickListener {
    /**
     * 0 and 1 select their own branches; every other value takes the ledger branch.
     */
    public final int kind;
    public final Object context;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final TextView label;
    /**
     * int[] for kind 0, JSONObject[] for kind 1, String target name otherwise.
     */
    public final Serializable payload;
    public final Object extra1;
    public final Object extra2;
    public final Object extra3;
    public final Object extra4;

    /**
     * Callers must pass objects of the types the chosen kind casts to, or the click throws
     * ClassCastException.
     */
    public ClickHandler3(Object context, AppDialog dialog, LinearLayout container,
                         TextView label, Serializable payload,
                         Object extra1, Object extra2, Object extra3, Object extra4, int kind) {
        this.kind = kind;
        this.context = context;
        this.dialog = dialog;
        this.container = container;
        this.label = label;
        this.payload = payload;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
    }

    /**
     * Always kind 1; pendingAction is stored in extra3 and read back in onClick as the success
     * action.
     */
    public ClickHandler3(MainActivity activity,
                         JSONObject[] targetHolder, AppDialog dialog, LinearLayout container,
                         TextView label, JSONObject ownerSession,
                         MainActivity.AccountInfo callback, Runnable pendingAction,
                         Runnable onFailure) {
        this.kind = 1;
        this.context = activity;
        this.payload = targetHolder;
        this.dialog = dialog;
        this.container = container;
        this.label = label;
        this.extra1 = ownerSession;
        this.extra2 = callback;
        this.extra3 = pendingAction;
        this.extra4 = onFailure;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                AppDialog dialog = this.dialog;
                LinearLayout container = this.container;
                TextView label = this.label;
                // Read at click time, so the query uses the offset's current value; the same array
                // goes to HistoryLoadCallback.
                int[] offsetHolder = (int[]) this.payload;
                ArrayList items = (ArrayList) this.extra1;
                ArrayAdapter adapter = (ArrayAdapter) this.extra2;
                Button loadButton = (Button) this.extra3;
                ListView listView = (ListView) this.extra4;
                // An offset of 20 builds the path "vip-history?offset=20".
                activity.loadHistory(dialog, container, label,
                        "vip-history?offset=" + offsetHolder[0], null,
                        new HistoryLoadCallback(
                                activity,
                                items,
                                adapter,
                                offsetHolder,
                                loadButton,
                                label,
                                listView));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.context;
                JSONObject[] targetHolder = (JSONObject[]) this.payload;
                AppDialog dialog = this.dialog;
                LinearLayout container = this.container;
                TextView label = this.label;
                JSONObject ownerSession = (JSONObject) this.extra1;
                MainActivity.AccountInfo callback = (MainActivity.AccountInfo) this.extra2;
                Runnable onSuccess = (Runnable) this.extra3;
                Runnable onFailure = (Runnable) this.extra4;
                // The holder may still be empty; optInt defaults to 0, so a null target, missing
                // field or zero days makes the click do nothing.
                if (targetHolder[0] != null && targetHolder[0].optInt("remainingDays", 0) != 0) {
                    activity.confirmVipAction(dialog, container, label, ownerSession,
                            callback, targetHolder[0], null, onSuccess, onFailure);
                    return;
                }

                return;
            }
            default: {
                MainActivity.LotteryPanel holder = (MainActivity.LotteryPanel) this.context;
                AppDialog dialog = this.dialog;
                LinearLayout container = this.container;
                TextView label = this.label;
                String targetName = (String) this.payload;
                JSONObject ownerSession = (JSONObject) this.extra1;
                // Filter and before-sequence values are read from their holders at click time, so
                // each page request uses the latest values.
                String[] filterHolder = (String[]) this.extra2;
                long[] nextSequenceHolder = (long[]) this.extra3;
                AiChatPage.CompletionCallback callback = (AiChatPage.CompletionCallback) this.extra4;
                // getLong throws when userId is missing, and the catch turns that into an
                // invalid-target message.
                try {
                    holder.load(
                            dialog,
                            container,
                            label,
                            "ledger",
                            MainActivity.ApiClient
                                    .buildUserQuery(ownerSession.getLong("userId"), targetName, true)
                                    .put("filter", filterHolder[0])
                                    .put("beforeSequence", nextSequenceHolder[0]),
                            callback);
                } catch (Exception ignored) {
                    MainActivity.showStatus(holder.host, label, "目标用户无效，请返回重新查询。");
                }
                return;
            }
        }
    }
}
