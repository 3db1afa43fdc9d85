package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.DispatchRunnable;

import org.json.JSONObject;

/**
 * 管理中心 → 手机号查询 → 查询用户 (MenuActionListener's default kind): looks the full phone
 * number up (users/lookup) and shows the user found below the form, with the administrator's
 * actions on that user: 开通或续期VIP, 取消VIP, VIP转移, 重置密码, and (long press on the user
 * line) 附属设备管理. Each action reads the user from holder when clicked, so after a new lookup
 * they act on the new user; after an action succeeds the user is looked up again so the line
 * shows the new state.
 */
public final class PhoneLookupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText phoneInput;
    public final AppDialog dialog;
    public final LinearLayout form;
    public final TextView status;
    public final Button lookupButton;
    /** The user of the last lookup that found one; null before, or after one that did not. */
    public final JSONObject[] holder = {null};
    /** The part of the form below the lookup that shows the user found; built on the first hit. */
    public LinearLayout detail;
    /** The phone number of the last lookup, which a refresh after an action repeats. */
    public String lastPhone = "";

    public PhoneLookupClickListener(MainActivity activity, EditText phoneInput, AppDialog dialog, LinearLayout form,
            TextView status, Button lookupButton) {
        this.activity = activity;
        this.phoneInput = phoneInput;
        this.dialog = dialog;
        this.form = form;
        this.status = status;
        this.lookupButton = lookupButton;
    }

    @Override
    public final void onClick(View view) {
        lookup(phoneInput.getText().toString().trim());
    }

    /** Sends the lookup for phone; the answer replaces what the form shows of the previous user. */
    public final void lookup(String phone) {
        if (!dialog.isActive()) return;
        JSONObject body;
        try {
            body = MainActivity.ApiClient.userLookupBody(0L, phone, false);
        } catch (Exception e) {
            TextSetter.setTextIfChanged(status, MainActivity.orDefault(e.getMessage(), "请输入完整的11位手机号。"));
            return;
        }
        lastPhone = phone;
        holder[0] = null;
        if (detail != null) MainActivity.clearRow(detail);
        activity.submitUserAction(dialog, form, status, "users/lookup", body, this::showResult, null, null);
    }

    /** The lookup's answer: the user found (or that there is none) and the actions on that user. */
    public final void showResult(JSONObject result) {
        JSONObject user = result.optJSONObject("user");
        if (!result.optBoolean("userExists", user != null) || user == null) {
            TextSetter.setTextIfChanged(status, "没有找到手机号为" + lastPhone + "的用户。");
            return;
        }
        // The answer must be about the number asked for; another user is never shown for it.
        if (!lastPhone.equals(user.optString("phone"))) {
            TextSetter.setTextIfChanged(status, "返回的用户与查询的手机号不一致，请重新查询。");
            return;
        }
        holder[0] = user;
        if (detail == null) {
            detail = new LinearLayout(activity);
            detail.setOrientation(LinearLayout.VERTICAL);
            form.addView(detail);
        }
        MainActivity.clearRow(detail);
        TextView userLine = activity.addLabel(detail, "");
        userLine.setFocusable(true);
        activity.bindUserInfo(user, userLine);
        TextSetter.setTextIfChanged(status, "已找到用户。长按用户信息可管理附属设备。");
        // Details that no longer hold (the user changed under the administrator) clear this part.
        DispatchRunnable stale = new DispatchRunnable(activity, detail, status, 8);
        MainActivity.DialogStuff reload = answer -> lookup(lastPhone);
        Runnable refresh = () -> lookup(lastPhone);
        userLine.setOnLongClickListener(new UserActionLongClickListener(activity, holder, stale));
        Button grant = activity.addButton(detail, "开通或续期VIP");
        grant.setOnClickListener(new ClickActionHandler(activity, holder, reload, refresh, 0));
        Button cancel = activity.addButton(detail, "取消VIP");
        cancel.setOnClickListener(new ActionClickListener7(activity, holder, dialog, detail, status, reload, stale));
        cancel.setEnabled(user.optBoolean("isVip"));
        Button transfer = activity.addButton(detail, "VIP转移");
        transfer.setOnClickListener(new ActionClickListener6(activity, holder, refresh, status, 0));
        transfer.setEnabled(user.optBoolean("isVip"));
        Button reset = activity.addButton(detail, "重置密码");
        reset.setOnClickListener(new ActionClickListener6(activity, holder, refresh, reload, 1));
        activity.styleTree(detail);
        activity.requestFocusFor(userLine);
    }
}
