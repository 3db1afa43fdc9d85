package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONObject;

/**
 * 发送验证码 of a music platform's phone login (PhoneVerifyShowListener): asks the platform's
 * sign-in service through the music API to text a code, keeping its cookies in the login's cookie
 * session for the login step. Only the latest send (smsRequestId) touches the button.
 */
public final class SendCodeTask extends AsyncTask<Void, Void, String> {
    public final MainActivity activity;
    public final String query;
    public final CryptoUtil.CookieSession session;
    public final String source;
    public final Button button;
    public final int requestId;
    public Exception error;

    public SendCodeTask(MainActivity activity, String query, CryptoUtil.CookieSession session, String source, Button button, int requestId) {
        this.activity = activity;
        this.query = query;
        this.session = session;
        this.source = source;
        this.button = button;
        this.requestId = requestId;
    }

    @Override
    public String doInBackground(Void... unused) {
        try {
            return MainActivity.ApiClient.requestText(query, "", session);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    public void onPostExecute(String text) {
        if (requestId != activity.smsRequestId || activity.isFinishing() || activity.isDestroyed()) return;
        if (!button.isAttachedToWindow()) return;
        String message;
        boolean sent = false;
        if (text == null) {
            message = MainActivity.describeError(activity, error, "验证码发送失败，请稍后重试。");
        } else {
            JSONObject root;
            try {
                root = new JSONObject(CryptoUtil.sanitizeJson(text));
            } catch (Exception e) {
                root = new JSONObject();
            }
            // The sign-in services answer code 200 for a code that went out.
            sent = root.optInt("code", -1) == 200;
            message = MainActivity.messageOr(CryptoUtil.cleanValue(160, root.optString("msg", root.optString("message"))),
                    sent ? "验证码已发送" : "验证码发送失败，请稍后重试。");
        }
        activity.showToast(message);
        if (sent) {
            MainActivity.startCountdown(activity, button, 60, "发送验证码");
        } else {
            button.setEnabled(true);
        }
    }
}
