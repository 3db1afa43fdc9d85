/*
 * Loads the account's secondary-device status into an open dialog. run() checks that the dialog is
 * showing, the activity is alive and the account is current, then uses the loading flag so only
 * one AsyncTask runs at a time. That task fetches an auth token and calls GET
 * /api/secondary-devices off the main thread. onPostExecute, back on the main thread, repeats the
 * checks, rebuilds the labels and devices lists that the list view's adapter reads, refreshes the
 * adapter and writes a summary or an error into the status view.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceStatusLoader implements Runnable {
    public final MainActivity activity;
    /**
     * Shared cancel flag; once it is set, run, the background step and the result step all stop
     * without touching the views.
     */
    public final AtomicBoolean cancelled;
    public final AlertDialog dialog;
    public final MainActivity.Account session;
    /**
     * Shared in-flight flag: set by compareAndSet in run and cleared only in onPostExecute once
     * its checks pass.
     */
    public final AtomicBoolean loading;
    public final Button refreshButton;
    public final TextView statusView;
    public final ArrayList labels;
    public final ArrayList devices;
    public final ListView deviceList;

    public DeviceStatusLoader(MainActivity activity, AtomicBoolean cancelled, AlertDialog dialog, MainActivity.Account session, AtomicBoolean loading, Button refreshButton, TextView statusView, ArrayList labels, ArrayList devices, ListView deviceList) {
        this.activity = activity;
        this.cancelled = cancelled;
        this.dialog = dialog;
        this.session = session;
        this.loading = loading;
        this.refreshButton = refreshButton;
        this.statusView = statusView;
        this.labels = labels;
        this.devices = devices;
        this.deviceList = deviceList;
    }

    @Override
    public final void run() {
        if (!this.cancelled.get() && this.dialog.isShowing() && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            if (this.activity.isAccountCurrent(this.session)) {
                // compareAndSet lets only one caller start a request; a second run while loading
                // is true returns with no effect.
                if (this.loading.compareAndSet(false, true)) {
                    this.refreshButton.setEnabled(false);
                    this.statusView.setText("正在读取附属设备状态…");
                    (new AsyncTask() {
                        // Set on the background thread and read in onPostExecute to build the
                        // failure message; it stays null when the background step returned null
                        // without an exception.
                        public Exception error;

                        @Override
                        public final Object doInBackground(Object[] params) {
                            MainActivity.Account session = DeviceStatusLoader.this.session;
                            MainActivity activity = DeviceStatusLoader.this.activity;
                            try {
                                if (!DeviceStatusLoader.this.cancelled.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                                    if (!activity.isAccountCurrent(session)) {
                                        return null;
                                    }
                                    String token = activity.getAuthToken(session);
                                    // Re-check after fetching the token, the dialog may have closed meanwhile
                                    if (!DeviceStatusLoader.this.cancelled.get() && !activity.isFinishing() && !activity.isDestroyed() && activity.isAccountCurrent(session)) {
                                        return MainActivity.ApiClient.request("GET", "/api/secondary-devices", null, token, 20);
                                    }
                                }
                                // Null here means the dialog closed, the activity ended or the
                                // account changed; onPostExecute repeats those checks before
                                // touching any view.
                                return null;
                            } catch (Exception e) {
                                this.error = e;
                                return null;
                            }
                        }

                        @Override
                        public final void onPostExecute(Object result) {
                            JSONObject response = (JSONObject)result;
                            DeviceStatusLoader loader = DeviceStatusLoader.this;
                            if (!loader.cancelled.get() && loader.dialog.isShowing()) {
                                MainActivity activity = loader.activity;
                                if (!activity.isFinishing() && !activity.isDestroyed()) {
                                    if (activity.isAccountCurrent(loader.session)) {
                                        loader.loading.set(false);
                                        loader.refreshButton.setEnabled(true);
                                        String status;
                                        // Only a response with ok set to true is applied; a null
                                        // or failed response leaves the old rows in place and
                                        // shows an error message instead.
                                        if (response != null && response.optBoolean("ok", false)) {
                                            // Cleared in place because the adapter reads these
                                            // same lists; devices holds the raw objects and labels
                                            // holds the row text, in matching order.
                                            loader.labels.clear();
                                            loader.devices.clear();
                                            JSONArray deviceArray = response.optJSONArray("devices");
                                            if (deviceArray != null) {
                                                for(int index = 0; index < deviceArray.length(); ++index) {
                                                    JSONObject device = deviceArray.optJSONObject(index);
                                                    // Non-object entries are skipped, so the list can be
                                                    // shorter than the array.
                                                    if (device != null) {
                                                        loader.devices.add(device);
                                                        StringBuilder label = new StringBuilder();
                                                        label.append(device.optString("label", "附属设备"));
                                                        // Any platform other than "desktop" shows as
                                                        // Android; for example {label:"Tab",
                                                        // platform:"android", online:true} becomes "Tab"
                                                        // followed by "平台：安卓，在线，".
                                                        label.append("\n平台：").append("desktop".equals(device.optString("platform")) ? "电脑" : "安卓").append("，").append(device.optBoolean("online") ? "在线" : "离线").append("，").append(device.optString("remainingText", ""));
                                                        loader.labels.add(label.toString());
                                                    }
                                                }
                                            }

                                            // The placeholder goes into labels only, so labels
                                            // then holds one row while devices stays empty.
                                            if (loader.labels.isEmpty()) {
                                                loader.labels.add("暂未开通附属设备");
                                            }

                                            ((BaseAdapter)loader.deviceList.getAdapter()).notifyDataSetChanged();
                                            StringBuilder summary = new StringBuilder();
                                            summary.append("主账号：").append(response.optString("parentLabel"));
                                            summary.append("，剩余：").append(response.optString("remainingText"));
                                            // Missing limits default to 1 Android device, 1
                                            // desktop and 5 devices in total.
                                            summary.append("；允许安卓").append(response.optInt("androidLimit", 1));
                                            summary.append("台、电脑").append(response.optInt("desktopLimit", 1));
                                            summary.append("台同时在线。已开通 ");
                                            int deviceCount;
                                            if (deviceArray != null) {
                                                // Counts the raw array length, including skipped
                                                // entries; with three entries, one not an object,
                                                // two rows appear but the summary reads 3/5 when
                                                // maxDevices is absent.
                                                deviceCount = deviceArray.length();
                                            } else {
                                                deviceCount = 0;
                                            }

                                            summary.append(deviceCount).append("/").append(response.optInt("maxDevices", 5)).append(" 个附属设备。");
                                            status = summary.toString();
                                        } else {
                                            status = MainActivity.ApiClient.errorMessage("附属设备状态读取失败，请稍后重试。", this.error);
                                        }

                                        loader.statusView.setText(status);
                                    }
                                }
                            }
                        }
                    }).execute(new Void[0]);
                }
            }
        }
    }
}
