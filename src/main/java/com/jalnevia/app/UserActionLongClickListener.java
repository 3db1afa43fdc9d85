/*
 * Long-press handler that shows a user action dialog with one entry, device management.
 * DeviceMenuListener handles that entry with the view, activity, onDone and the shared holder
 * array. It always returns true, consuming the long press.
 */
package com.jalnevia.app;

import android.view.View;

import app.callback.DispatchRunnable;

import org.json.JSONObject;

public final class UserActionLongClickListener implements android.view.View.OnLongClickListener {
    public final MainActivity activity;
    public final JSONObject[] holder;
    public final Runnable onDone;
    public UserActionLongClickListener(MainActivity activity, JSONObject[] holder, DispatchRunnable onDone) {
        this.activity = activity; this.holder = holder; this.onDone = onDone;
    }
    @Override public final boolean onLongClick(View v) {
        String tag = MainActivity.TAG;
        MainActivity activity = this.activity;
        activity.dialogBuilder(v).setTitle("用户操作")
            .setItems(new String[]{"附属设备管理"}, new DeviceMenuListener(v, activity, onDone, holder)).show();
        return true;
    }
}
