/*
 * Click listener whose kind, fixed by the constructor used, picks one of three dialog actions. Its
 * untyped fields mean different things for each kind, so each case casts them back. Kind 0 asks
 * for confirmation before removing a linked device. Kind 1 either accepts at once or shows a VIP
 * transfer confirmation built from a stored quote. Kind 2 saves a pending top-up record in
 * preferences before sending a confirm action through the lottery panel. The one-element arrays
 * are read at click time, so their current contents decide which path runs.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

import app.util.MediaUtils;

public final class DialogClickListener2 implements View.OnClickListener {
    /**
     * 0, 1 or 2 according to the constructor; onClick switches on it, and any value other than 0
     * or 1 takes the lottery branch.
     */
    public final int kind;
    public final Object activity;
    public final Object items;
    public final Object textView;
    public final Object json;
    public final Object secondButton;
    public final Object payload;
    public final AppDialog helper;
    public final Object layout;

    /**
     * Kind 2: items holds the first button, textView the status view, secondButton the second
     * button and payload the object supplying the confirmation value.
     */
    public DialogClickListener2(MainActivity.LotteryPanel activity, Button firstButton, TextView statusView, JSONObject json, Button secondButton, JSONObject payload, AppDialog helper, LinearLayout layout) {
        kind = 2;
        this.activity = activity;
        this.items = firstButton;
        this.textView = statusView;
        this.json = json;
        this.secondButton = secondButton;
        this.payload = payload;
        this.helper = helper;
        this.layout = layout;
    }

    /**
     * Kind 1: json holds the transfer consumer, layout the VIP quote array, textView the account,
     * secondButton the preferences and payload a string.
     */
    public DialogClickListener2(MainActivity activity, JSONObject[] items, VipTransferAction transferAction, JSONObject[] vipItems, MainActivity.Account account, AppDialog helper, SharedPreferences preferences, String payload) {
        kind = 1;
        this.activity = activity;
        this.items = items;
        this.json = transferAction;
        this.layout = vipItems;
        this.textView = account;
        this.helper = helper;
        this.secondButton = preferences;
        this.payload = payload;
    }

    /**
     * Kind 0: the DeviceStatusRefresher goes into secondButton and the Runnable into payload;
     * onClick reads both back as Runnables.
     */
    public DialogClickListener2(MainActivity activity, JSONObject[] items, JSONObject transaction, AppDialog helper, LinearLayout layout, TextView textView, DeviceStatusRefresher settings, Runnable payload) {
        kind = 0;
        this.activity = activity;
        this.items = items;
        this.json = transaction;
        this.helper = helper;
        this.layout = layout;
        this.textView = textView;
        this.secondButton = settings;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                JSONObject[] items = (JSONObject[]) this.items;
                JSONObject json = (JSONObject) this.json;
                AppDialog helper = this.helper;
                LinearLayout layout = (LinearLayout) this.layout;
                TextView textView = (TextView) this.textView;
                Runnable onDone = (Runnable) this.secondButton;
                Runnable onFinish = (Runnable) this.payload;
                String tag = MainActivity.TAG;
                activity.getClass();
                // Nothing happens when no device has been stored in the first slot.
                JSONObject device = items[0];
                if (device != null) {
                    // Only the device id, not the whole object, is passed on with the views and
                    // callbacks to the follow-up given to confirmUserAction.
                    String id = device.optString("id");
                    activity.confirmUserAction(json, "取消附属设备",
                            "使用该名额的设备将立即下线并释放名额。",
                            v, new BackgroundTask6(activity, json, id, helper, layout, textView, onDone, onFinish));
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.activity;
                JSONObject[] items = (JSONObject[]) this.items;
                Consumer consumer = (Consumer) this.json;
                JSONObject[] vipItems = (JSONObject[]) this.layout;
                MainActivity.Account account = (MainActivity.Account) this.textView;
                AppDialog helper = this.helper;
                SharedPreferences preferences = (SharedPreferences) this.secondButton;
                String payload = (String) this.payload;
                String tag = MainActivity.TAG;
                activity.getClass();
                JSONObject playlist = items[0];
                // When the first items slot is filled, the consumer receives true and no dialog is
                // shown.
                if (playlist != null) {
                    consumer.accept(true);
                    return;
                }
                JSONObject remote = vipItems[0];
                // The dialog appears only when a quote is stored and the captured account is still
                // current; otherwise the click does nothing.
                if (remote != null && activity.isAccountCurrent(account)) {
                    AlertDialog.Builder builder = activity.dialogBuilder(activity).setTitle("确认VIP转移");
                    long remainingSeconds = remote.optLong("remainingSeconds");
                    // Non-permanent time is split into days, hours and minutes, and leftover
                    // seconds are dropped. For example, 93780 seconds gives 1 day, 2 hours and 3
                    // minutes.
                    String transferred = remote.optBoolean("permanent") ? "永久VIP"
                            : "剩余VIP " + remainingSeconds / 86400L + "天" + (remainingSeconds % 86400L / 3600L) + "小时" + (remainingSeconds % 3600L / 60L) + "分钟";
                    // The same transferred text appears twice: once for what moves and once for
                    // what the source account loses. The confirm button hands the account, quote,
                    // preferences and consumer to PlaylistDialogListener.
                    builder.setMessage("是否要把" + remote.optString("sourceLabel") + "的" +
                            transferred + "转移到" + remote.optString("targetLabel") +
                            "？\n转移后您所选的转出账号将失去" + transferred + "。\n接收方VIP到期：" +
                            MediaUtils.formatVipExpiry(remote.optLong("targetAfter")) + "。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认", new PlaylistDialogListener(activity, account, helper, remote, preferences, payload, items, consumer))
                            .show();
                }
                break;
            }
            default: {
                MainActivity.LotteryPanel panel = (MainActivity.LotteryPanel) this.activity;
                Button firstButton = (Button) this.items;
                TextView statusView = (TextView) this.textView;
                JSONObject json = (JSONObject) this.json;
                Button secondButton = (Button) this.secondButton;
                JSONObject payload = (JSONObject) this.payload;
                AppDialog helper = this.helper;
                LinearLayout layout = (LinearLayout) this.layout;
                String message;
                // A stale panel and a changed account or blocked top-up both disable the first
                // button and show the same notice, so no request is sent in either state.
                if (panel.isStale()) {
                    firstButton.setEnabled(false);
                    message = "账号已变化或存在待核对充值，请返回核对。";
                } else {
                    String tag = MainActivity.TAG;
                    MainActivity activity = panel.owner;
                    if (!activity.isAccountCurrent(panel.account) || !activity.canStartTopup()) {
                        firstButton.setEnabled(false);
                        message = "账号已变化或存在待核对充值，请返回核对。";
                    } else {
                        SharedPreferences preferences =
                                activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
                        // commit returns the write result synchronously, and the confirm request
                        // is only sent when that result is true.
                        boolean saved = preferences.edit()
                                .putString("ai_points_pending_topup", json.toString())
                                .commit();
                        // The buttons and panel are updated before the request, whether or not the
                        // save succeeded.
                        firstButton.setEnabled(false);
                        secondButton.setEnabled(true);
                        panel.refresh();
                        if (!saved) {
                            message = "无法保存待核对记录，未发送充值。请重新进入后核对结果。";
                        } else {
                            // This fallback text is shown only if building the request or
                            // sendAction throws. A normal send returns early and leaves the status
                            // view untouched here.
                            message = "未能确认充值结果，请核对本次结果。";
                            try {
                                // payload.getString throws when confirmation is absent; that lands
                                // in the catch, and the fallback text is shown.
                                panel.sendAction(helper, layout, statusView, "confirm",
                                        new JSONObject()
                                                .put("confirmation", payload.getString("confirmation"))
                                                .put("confirmed", true),
                                        new ActionHandler(panel, json, secondButton, statusView, 4));
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                statusView.setText(message);
                break;
            }
        }
    }
}
