/*
 * Sends one step of a VIP transfer, preview or confirm, to the server on a worker thread and
 * applies the reply to a dialog on the main thread. A preview stores the receipt in resultHolder
 * and shows the target's details in infoView. A confirm removes the pending receipt from
 * preferences, clears both holders, sets doneFlag and closes the dialog. The one-element arrays
 * are shared with the code that created the task, so it sees these changes. Failures are shown in
 * a message dialog.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class VipTransferTask extends AsyncTask<Void, Void, JSONObject> {

    public final MainActivity activity;
    public final MainActivity.Account transfer;
    public final Boolean confirm;
    public final JSONObject payload;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final JSONObject target;
    public final String targetPhone;
    public final SharedPreferences prefs;
    public final String pendingKey;
    public final JSONObject[] pendingHolder;
    public final JSONObject[] resultHolder;
    public final boolean[] doneFlag;
    public final Runnable onSuccess;
    public final TextView infoView;
    public final Runnable onFailure;
    /**
     * Written in doInBackground and thrown again in onPostExecute, so network errors and reply
     * errors reach the same catch.
     */
    public Exception error;

    public VipTransferTask(MainActivity activity, MainActivity.Account transfer, Boolean confirm, JSONObject payload,
            AppDialog dialog, LinearLayout formContainer, JSONObject target, String targetPhone,
            SharedPreferences prefs, String pendingKey, JSONObject[] pendingHolder, JSONObject[] resultHolder,
            boolean[] doneFlag, Runnable onSuccess, TextView infoView, Runnable onFailure) {
        this.activity = activity;
        this.transfer = transfer;
        this.confirm = confirm;
        this.payload = payload;
        this.dialog = dialog;
        this.container = formContainer;
        this.target = target;
        this.targetPhone = targetPhone;
        this.prefs = prefs;
        this.pendingKey = pendingKey;
        this.pendingHolder = pendingHolder;
        this.resultHolder = resultHolder;
        this.doneFlag = doneFlag;
        this.onSuccess = onSuccess;
        this.infoView = infoView;
        this.onFailure = onFailure;
    }

    @Override
    public final JSONObject doInBackground(Void[] input) {
        try {
            // confirm picks the endpoint: true posts to vip-transfer/confirm and false to
            // vip-transfer/preview. It is unboxed here, so it must not be null.
            return MainActivity.ApiClient.postJson(activity.getAuthToken(transfer),
                    "vip-transfer/" + (confirm ? "confirm" : "preview"), payload);
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject response) {
        // If the dialog is no longer active, the reply is dropped and onFailure is not run.
        if (!dialog.isActive()) { return; }
        MainActivity.setDialogBusy(dialog, container, false);
        // If the account changed during the request, the inactive state is shown instead of the
        // reply being applied.
        if (!activity.isAccountCurrent(transfer)) {
            MainActivity.showInactive(container);
            return;
        }
        try {
            if (error != null) {
                throw error;
            }
            if (response == null || !response.optBoolean("ok")) {
                throw new IllegalStateException("未取得转移结果。");
            }
            // The reply holds its data under receipt for a confirm and under preview for a
            // preview.
            JSONObject receipt = response.getJSONObject(confirm ? "receipt" : "preview");
            // For a confirm the sent payload is passed along with the receipt; for a preview null
            // is passed.
            app.util.MediaUtils.validateTransfer(receipt, confirm ? payload : null);
            // sourceId must equal the target's id in both steps; only a preview must also echo the
            // target phone.
            if (receipt.getLong("sourceId") != target.getLong("id")
                    || (!confirm && !targetPhone.equals(receipt.optString("targetPhone")))) {
                throw new IllegalStateException("转移账号不匹配。");
            }
            if (confirm) {
                // commit writes synchronously and returns false on failure. That failure becomes
                // an error, so success is never reported while the pending receipt is still
                // stored.
                if (!prefs.edit().remove(pendingKey).commit()) {
                    throw new IllegalStateException("转移成功，但本机回执清理失败，请再次核对。");
                }
                pendingHolder[0] = resultHolder[0] = null;
                doneFlag[0] = true;
                dialog.dismiss();
                onSuccess.run();
                activity.refreshVip();
                activity.showMessageDialog("VIP转移", "VIP转移成功");
            } else {
                resultHolder[0] = receipt;
                StringBuilder text = new StringBuilder("接收账号：").append(receipt.getString("targetLabel"))
                        .append("\n性别：");
                // An index of 0 shows the unset label; other indexes select from GENDER_LABELS.
                int gender = app.util.MediaUtils.genderToIndex(receipt.optString("targetGender"));
                text.append(gender == 0 ? "未设置" : app.util.MediaUtils.GENDER_LABELS[gender])
                        .append("\n当前VIP：")
                        .append(app.util.MediaUtils.formatVipExpiry(receipt.getLong("targetExpires")))
                        .append("\n转移后VIP到期：")
                        .append(app.util.MediaUtils.formatVipExpiry(receipt.getLong("targetAfter")));
                infoView.setText(text.toString());
                activity.requestFocusFor(infoView);
            }
        } catch (Exception ex) {
            // Only a 409 whose message contains the membership-changed text, with a pending
            // receipt that is then removed successfully, clears both holders; otherwise the
            // pending state is kept.
            if (ex instanceof MainActivity.ApiClient.HttpException
                    && ((MainActivity.ApiClient.HttpException) ex).statusCode == 409
                    && String.valueOf(ex.getMessage()).contains("会员状态已变化")
                    && pendingHolder[0] != null
                    && prefs.edit().remove(pendingKey).commit()) {
                pendingHolder[0] = resultHolder[0] = null;
            }
            // The hint to press confirm again is appended only while a pending receipt is still
            // held.
            activity.showMessageDialog("VIP转移", MainActivity.ApiClient.errorMessage("转移失败，请重试。", ex)
                    + (pendingHolder[0] != null ? " 可再次点确认转移核对原操作结果。" : ""));
        } finally {
            // Sits in finally, so it runs after a success as well as after any failure.
            onFailure.run();
        }
    }
}
