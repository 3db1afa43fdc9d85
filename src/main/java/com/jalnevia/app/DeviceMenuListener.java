package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 用户操作 → 附属设备管理 (UserActionLongClickListener): the administrator's dialog for the
 * secondary devices of the looked-up user: the account summary, the device list, and 开通附属设备
 * (SecondaryDeviceClickListener), 修改所选设备平台 (ClickHandler kind 2) and 取消所选附属设备
 * (BackgroundTask6). The list is loaded by DeviceStatusRefresher and again after each change;
 * onDone runs when the dialog closes, so the user page can refresh what changed.
 */
public final class DeviceMenuListener implements DialogInterface.OnClickListener {
    public final View anchor;
    public final MainActivity activity;
    public final Runnable onDone;
    public final JSONObject[] holder;

    public DeviceMenuListener(View anchor, MainActivity activity, Runnable onDone, JSONObject[] holder) {
        this.anchor = anchor;
        this.activity = activity;
        this.onDone = onDone;
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface menu, int which) {
        MainActivity activity = this.activity;
        JSONObject user = holder[0];
        if (user == null) {
            activity.showToast("请先查询用户。");
            return;
        }
        MainActivity.Account account = activity.currentAccount();
        LinearLayout form = activity.createFormLayout();
        TextView summary = activity.addLabel(form, "手机号：" + user.optString("phone") + "，昵称：" + user.optString("nickname"));
        TextView status = activity.addStatusText(form);
        ArrayList<JSONObject> devices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setContentDescription("附属设备列表");
        list.setAdapter(new ListRowAdapter(activity, activity, labels, false));
        form.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(220)));
        Button add = activity.addButton(form, "开通附属设备");
        Button change = activity.addButton(form, "修改所选设备平台");
        Button cancel = activity.addButton(form, "取消所选附属设备");
        AppDialog dialog = activity.showFormDialog("附属设备管理", form, anchor, true);
        // loaded holds the last device summary of the user, selected the device chosen in the list.
        JSONObject[] loaded = {null};
        JSONObject[] selected = {null};
        UiUpdateTask buttons = new UiUpdateTask(form, add, loaded, devices, cancel, selected, change, 2);
        // A login change while the dialog is open: it is marked inactive instead of loading.
        Runnable inactive = () -> MainActivity.showInactive(form);
        DeviceStatusRefresher refresher = new DeviceStatusRefresher(activity, form, loaded, labels, devices, selected, list,
                dialog, buttons, status, account, user, inactive, summary);
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected[0] = position < devices.size() ? devices.get(position) : null;
            buttons.run();
        });
        add.setOnClickListener(v -> {
            int[] platform = {0};
            activity.showDialog(activity.dialogBuilder(v)
                    .setTitle("开通附属设备")
                    .setSingleChoiceItems(new String[] {"安卓", "电脑"}, 0, (d, index) -> platform[0] = index)
                    .setPositiveButton("开通", new SecondaryDeviceClickListener(activity, dialog, account, form, user, null,
                            platform, loaded[0] == null ? new JSONObject() : loaded[0], status, refresher, buttons))
                    .setNegativeButton("取消", null)
                    .create());
        });
        change.setOnClickListener(new ClickHandler(activity, selected, loaded, dialog, form, status, user, account, refresher, buttons));
        cancel.setOnClickListener(v -> {
            JSONObject device = selected[0];
            if (device == null) return;
            activity.confirmUserAction(user, "取消附属设备", "将取消" + device.optString("label", "附属设备") + "，该设备的登录将失效。", v,
                    new BackgroundTask6(activity, user, device.optString("id"), dialog, form, status, refresher, buttons));
        });
        dialog.dismissListener = d -> {
            if (onDone != null) onDone.run();
        };
        buttons.run();
        refresher.run();
    }
}
