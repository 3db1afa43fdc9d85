/*
 * Sends a secondary-device create or update request when its dialog button is pressed. The request
 * is built from the contact, the device being edited if there is one, the chosen platform and the
 * VIP record, then passed to MainActivity.submitUserAction for users/secondary-devices together
 * with the success and failure callbacks. Clicks are ignored once the helper dialog is inactive or
 * the account has changed.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;


public final class SecondaryDeviceClickListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final AppDialog helper;
    public final MainActivity.Account session;
    public final LinearLayout container;
    public final JSONObject contact;
    public final JSONObject device;
    /**
     * A single-element holder that is read at click time; 1 selects desktop and any other value
     * selects android.
     */
    public final int[] modeRef;
    public final JSONObject vipInfo;
    public final TextView status;
    public final Runnable onSuccess;
    public final Runnable onFailure;

    public SecondaryDeviceClickListener(MainActivity activity, AppDialog helper, MainActivity.Account session, LinearLayout container, JSONObject contact, JSONObject device, int[] modeRef, JSONObject vipInfo, TextView status, Runnable onSuccess, Runnable onFailure) {
        this.activity = activity;
        this.helper = helper;
        this.session = session;
        this.container = container;
        this.contact = contact;
        this.device = device;
        this.modeRef = modeRef;
        this.vipInfo = vipInfo;
        this.status = status;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final JSONObject contact = this.contact;
        final int[] modeRef = this.modeRef;
        final JSONObject vipInfo = this.vipInfo;
        final TextView status = this.status;
        final Runnable onSuccess = this.onSuccess;
        final Runnable onFailure = this.onFailure;
        MainActivity activity = this.activity;
        AppDialog helper = this.helper;
        if (helper.isActive() && activity.isAccountCurrent(this.session)) {
            LinearLayout container = this.container;
            // No request is built while the container's tag is Boolean.TRUE.
            if (!Boolean.TRUE.equals(container.getTag())) {
                try {
                    JSONObject request = new JSONObject()
                            .put("parentPhone", contact.optString("phone"))
                            .put("userId", contact.optLong("id"));
                    JSONObject edit = this.device;
                    // A null device means a new device is created; otherwise the existing device
                    // id is sent with an update.
                    request.put("action", edit == null ? "create" : "update")
                            .put("platform", modeRef[0] == 1 ? "desktop" : "android");
                    // A create request carries the VIP expiry from vipInfo, and optLong gives 0
                    // when that field is missing.
                    if (edit == null) request.put("expectedVipExpireAt", vipInfo.optLong("vipExpireAt"));
                    else request.put("deviceId", edit.optString("id"));
                    // onSuccess is wrapped in RunnableCallbackAdapter to fit submitUserAction's
                    // callback parameter, and the contact is passed along as well.
                    activity.submitUserAction(helper, container, status, "users/secondary-devices", request, new RunnableCallbackAdapter(onSuccess), onFailure, contact);
                } catch (Exception ex) {
                    // Any exception while building or submitting the request shows a status
                    // message instead.
                    activity.showStatus("开通信息无效，请重新查询。", false);
                }
            }
        }
    }
}
