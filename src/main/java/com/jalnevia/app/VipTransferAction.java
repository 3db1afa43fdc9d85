/*
 * Starts a VIP transfer when given a Boolean. False is the first step: it checks the typed phone
 * and builds a body from the source user's id and that phone. True is the confirmed step and
 * resends a copy of the object in userArray[0]. Both steps are refused while the container is
 * tagged TRUE, the account changed, the activity is paused, or a transfer is running or cancelled.
 * Otherwise the dialog is marked busy, onSuccess runs and VipTransferTask starts on the thread
 * pool with the shared arrays.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.util.function.Consumer;

import org.json.JSONObject;

public final class VipTransferAction implements Consumer {

    public final MainActivity activity;

    public final LinearLayout container;

    public final MainActivity.Account callback;

    /**
     * One-element array; element 0 true blocks a new start, and the same array is handed to
     * VipTransferTask.
     */
    public final boolean[] runningFlags;

    /**
     * Element 0 true also blocks a new start.
     */
    public final boolean[] cancelFlags;

    public final EditText phoneInput;

    /**
     * Element 0 must hold an object before accept(true); otherwise the exception is caught and a
     * message dialog shown.
     */
    public final JSONObject[] userArray;

    public final JSONObject user;

    public final AppDialog dialog;

    public final Runnable onSuccess;

    public final SharedPreferences prefs;

    public final String token;

    public final JSONObject[] resultArray;

    public final Runnable onDone;

    public final TextView errorView;

    public VipTransferAction(MainActivity activity,
                               LinearLayout container,
                               MainActivity.Account callback,
                               boolean[] runningFlags,
                               boolean[] cancelFlags,
                               EditText phoneInput,
                               JSONObject[] userArray,
                               JSONObject user,
                               AppDialog dialog,
                               Runnable onSuccess,
                               SharedPreferences prefs,
                               String token,
                               JSONObject[] resultArray,
                               Runnable onDone,
                               TextView errorView) {
        this.activity = activity;
        this.container = container;
        this.callback = callback;
        this.runningFlags = runningFlags;
        this.cancelFlags = cancelFlags;
        this.phoneInput = phoneInput;
        this.userArray = userArray;
        this.user = user;
        this.dialog = dialog;
        this.onSuccess = onSuccess;
        this.prefs = prefs;
        this.token = token;
        this.resultArray = resultArray;
        this.onDone = onDone;
        this.errorView = errorView;
    }

    @Override
    public final void accept(Object param) {
        Boolean confirmed = (Boolean) param;
        if (Boolean.TRUE.equals(this.container.getTag())
                || !this.activity.isAccountCurrent(this.callback)
                || !this.activity.resumed
                || this.runningFlags[0]
                || this.cancelFlags[0]) {

            return;
        }
        try {
            String phone;
            JSONObject body;
            phone = this.phoneInput.getText().toString().trim();
            // The phone is checked only on the first step: 11 digits with a leading 1 pass, while
            // 10 digits or a leading 0 fail.
            if (!confirmed.booleanValue() && !phone.matches("^1[0-9]{10}$")) {
                this.activity.showMessageDialog("VIP转移", "请输入接收账号的完整11位手机号。");

                return;
            }
            if (confirmed.booleanValue()) {
                // Re-parsing the string gives the task its own object rather than the one stored
                // in userArray.
                body = new JSONObject(this.userArray[0].toString());
            } else {
                // getLong throws when the user has no id, which the catch reports.
                body = new JSONObject()
                        .put("sourceId", this.user.getLong("id"))
                        .put("targetPhone", phone);
            }
            // Busy state and onSuccess run on the calling thread before the task is queued.
            MainActivity.setDialogBusy(this.dialog, this.container, true);
            this.onSuccess.run();
            new VipTransferTask(this.activity,
                    this.callback,
                    confirmed.booleanValue(),
                    body,
                    this.dialog,
                    this.container,
                    this.user,
                    phone,
                    this.prefs,
                    this.token,
                    this.userArray,
                    this.resultArray,
                    this.runningFlags,
                    this.onDone,
                    this.errorView,
                    this.onSuccess)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception error) {
            // Shows the exception's message, or the default preparation-failed text when it has
            // none.
            this.activity.showMessageDialog("VIP转移", MainActivity.orDefault(
                    error.getMessage(), "转移准备失败。"));
        }
    }
}
