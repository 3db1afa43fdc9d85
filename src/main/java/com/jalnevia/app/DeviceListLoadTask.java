/*
 * Loads the sub-device status for one account in the background and fills an open dialog with it.
 * doInBackground calls fetchSubDevices with the request's id and phone; onPostExecute clears the
 * busy state, then either runs cancelAction because the account changed or writes a summary,
 * appends one label per device to the caller's lists, refreshes the adapter and sets a status
 * count. The caller reads the ok response through loadedDevice[0]. doneAction runs after success
 * or failure, but not on the account-change path.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceListLoadTask extends AsyncTask<Void, Void, JSONObject> {
    public final MainActivity activity;
    public final MainActivity.Account account;
    public final JSONObject request;
    public final AppDialog dialog;
    public final LinearLayout layout;
    public final Runnable cancelAction;
    public final TextView statusView;
    public final Runnable doneAction;
    /**
     * A one-element array used as an out slot; it receives the response only when ok is true.
     */
    public final JSONObject[] loadedDevice;
    public final TextView summaryView;
    /**
     * Parallel to labelList: index i holds the device whose text is labelList index i, until the
     * placeholder label is added with no device behind it.
     */
    public final ArrayList deviceList;
    public final ArrayList labelList;
    public final ListView listView;
    public Exception error;

    public DeviceListLoadTask(MainActivity activity, MainActivity.Account account, JSONObject request, AppDialog dialog, LinearLayout layout, Runnable cancelAction, TextView statusView, Runnable doneAction, JSONObject[] loadedDevice, TextView summaryView, ArrayList deviceList, ArrayList labelList, ListView listView) {
        this.activity = activity;
        this.account = account;
        this.request = request;
        this.dialog = dialog;
        this.layout = layout;
        this.cancelAction = cancelAction;
        this.statusView = statusView;
        this.doneAction = doneAction;
        this.loadedDevice = loadedDevice;
        this.summaryView = summaryView;
        this.deviceList = deviceList;
        this.labelList = labelList;
        this.listView = listView;
    }

    @Override
    public final JSONObject doInBackground(Void... ignored) {
        try {
            String token = activity.getAuthToken(account);
            String phone = request.optString("phone");
            return MainActivity.ApiClient.fetchSubDevices(request.optLong("id"), token, phone);
        } catch (Exception exception) {
            error = exception;
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject response) {
        // A closed dialog drops the result entirely: no busy reset, no cancelAction and no
        // doneAction.
        if (!dialog.isActive()) return;
        MainActivity activity = this.activity;
        AppDialog dialog = this.dialog;
        MainActivity.setDialogBusy(dialog, layout, false);
        if (!activity.isAccountCurrent(account)) {
            cancelAction.run();
            return;
        }
        boolean ok = response != null && response.optBoolean("ok", false);
        if (ok) {
            loadedDevice[0] = response;
            // Missing limits read as 1 each, so a response without androidLimit and desktopLimit
            // shows one Android and one desktop device.
            String summary = "主账号：" + response.optString("parentLabel")
                    + "，剩余：" + response.optString("remainingText")
                    + "；允许安卓" + response.optInt("androidLimit", 1) + "台、电脑"
                    + response.optInt("desktopLimit", 1)
                    + "台同时在线。";
            summaryView.setText(summary);
            JSONArray devices = response.optJSONArray("devices");
            if (devices != null) {
                for (int index = 0; index < devices.length(); index++) {
                    JSONObject device = devices.optJSONObject(index);
                    if (device == null) continue;
                    deviceList.add(device);
                    // Any platform other than "desktop", including a missing one, is labelled as
                    // Android.
                    labelList.add(device.optString("label", "附属设备")
                            + "，平台：" + ("desktop".equals(device.optString("platform")) ? "电脑" : "安卓")
                            + "，" + (device.optBoolean("online") ? "在线" : "离线")
                            + "，" + device.optString("remainingText", ""));
                }
            }
            if (labelList.isEmpty()) {
                labelList.add("暂未开通附属设备");
            }
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            // The count uses real devices only, so the placeholder never counts: with none it
            // reads 0 out of maxDevices, which defaults to 5.
            String status = "已开通 " + deviceList.size()
                    + "/" + response.optInt("maxDevices", 5)
                    + " 个附属设备。";
            TextSetter.setTextIfChanged(statusView, status);
        } else {
            // error is null here when the server answered but ok was not true.
            TextSetter.setTextIfChanged(statusView, MainActivity.ApiClient.errorText("附属设备状态读取失败。", error));
        }
        doneAction.run();
    }
}
