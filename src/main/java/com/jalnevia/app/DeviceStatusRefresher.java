/*
 * Restarts the loading of attached-device status for an open dialog. Unless the container is
 * tagged Boolean.TRUE, a run clears the shared detail slot, key and item lists and cache slot, and
 * refreshes the list. It then marks the dialog busy, runs onDone and shows a status message. Last,
 * it starts a DeviceListLoadTask that receives the same arrays and lists, so the task fills the
 * containers this object just emptied. The one-element arrays act as mutable slots shared with the
 * task.
 */
package com.jalnevia.app;

import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DeviceStatusRefresher implements Runnable {
    public final MainActivity activity;
    public final LinearLayout container;
    public final JSONObject[] detailsHolder;
    public final ArrayList keys;
    public final ArrayList items;
    public final JSONObject[] cache;
    public final ListView listView;
    public final AppDialog dialog;
    public final Runnable onDone;
    public final TextView statusView;
    public final MainActivity.Account request;
    public final JSONObject payload;
    public final Runnable onFinish;
    public final TextView hintView;
    public DeviceStatusRefresher(MainActivity mainActivity, LinearLayout linearLayout, JSONObject[] deviceArray, ArrayList arrayList, ArrayList arrayList2, JSONObject[] jSONObjectArray, ListView arrayAdapter, AppDialog shellAppDialog, UiUpdateTask runnable, TextView textView, MainActivity.Account account, JSONObject jSONObject, Runnable runnable2, TextView textView2) {
        this.activity = mainActivity;
        this.container = linearLayout;
        this.detailsHolder = deviceArray;
        this.keys = arrayList;
        this.items = arrayList2;
        this.cache = jSONObjectArray;
        this.listView = arrayAdapter;
        this.dialog = shellAppDialog;
        this.onDone = runnable;
        this.statusView = textView;
        this.request = account;
        this.payload = jSONObject;
        this.onFinish = runnable2;
        this.hintView = textView2;
    }
    @Override
    public final void run() {
        MainActivity.Account deviceSession = this.request;
        JSONObject jSONObject = this.payload;
        Runnable runnable = this.onFinish;
        TextView textView = this.hintView;
        // A Boolean.TRUE tag on the container stops the refresh here, so nothing is cleared or
        // started while it is set.
        if (Boolean.TRUE.equals(this.container.getTag())) return;
        this.detailsHolder[0] = null;
        this.keys.clear();
        this.items.clear();
        this.cache[0] = null;
        ((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
        MainActivity.setDialogBusy(this.dialog, this.container, true);
        // onDone runs before the task starts, so it sees the emptied lists and null slots.
        Runnable linearLayout = this.onDone;
        linearLayout.run();
        TextSetter.setTextIfChanged(this.statusView, "\u6b63\u5728\u8bfb\u53d6\u9644\u5c5e\u8bbe\u5907\u72b6\u6001\u3002");
        new DeviceListLoadTask(this.activity, deviceSession, jSONObject, this.dialog, this.container, runnable, this.statusView, this.onDone, this.detailsHolder, textView, this.items, this.keys, this.listView).execute(new Void[0]);
    }
}
