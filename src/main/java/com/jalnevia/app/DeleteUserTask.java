package com.jalnevia.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 删除用户 of the administrator's user page, after its confirmation (DeleteAccountClick): asks the
 * server (users/delete) to delete the looked-up user. Once deleted, the page can no longer act on
 * that user: the slot is emptied, the title says so, the six action buttons are disabled and
 * afterAction runs.
 */
public final class DeleteUserTask implements Runnable, MainActivity.DialogStuff {
    public final MainActivity activity;
    public final JSONObject user;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView messageView;
    public final JSONObject profile;
    public final Button[] buttons;
    public final Runnable afterAction;
    public final JSONObject[] holder;

    public DeleteUserTask(MainActivity activity, JSONObject user, AppDialog dialog, LinearLayout container,
            TextView titleView, TextView messageView, JSONObject profile, Button first, Button second, Button third,
            Button fourth, Button fifth, Button sixth, Runnable afterAction, JSONObject[] holder) {
        this.activity = activity;
        this.user = user;
        this.dialog = dialog;
        this.container = container;
        this.titleView = titleView;
        this.messageView = messageView;
        this.profile = profile;
        this.buttons = new Button[] {first, second, third, fourth, fifth, sixth};
        this.afterAction = afterAction;
        this.holder = holder;
    }

    /** The confirmation's 确定: sends the delete for the user (by id and phone). */
    @Override
    public void run() {
        if (user == null || !dialog.isActive()) return;
        try {
            JSONObject body = MainActivity.ApiClient.userLookupBody(user.optLong("id"), user.optString("phone"), true);
            activity.submitUserAction(dialog, container, messageView, "users/delete", body, this, null, user);
        } catch (Exception e) {
            TextSetter.setTextIfChanged(messageView, MainActivity.textOrDefault(e.getMessage(), "目标用户无效，请重新查询。"));
        }
    }

    /** The server deleted the user: nothing more may be done on this page for it. */
    @Override
    public void onUserResult(JSONObject result) {
        // Only the user this task was made for is cleared; a newer lookup in the slot stays.
        if (holder[0] == user) holder[0] = null;
        TextSetter.setTextIfChanged(titleView, "用户已删除：" + user.optString("phone"));
        for (Button button : buttons) {
            if (button != null) button.setEnabled(false);
        }
        if (afterAction != null) afterAction.run();
    }
}
