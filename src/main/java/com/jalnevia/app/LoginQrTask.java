/*
 * Polls the QR code login status off the main thread and applies the result on it. doInBackground
 * either polls through the QqMusicLogin request, when one is given, or sends the QR check query
 * for the challenge using the cookie cache, and keeps any thrown error. onPostExecute acts only if
 * this task is still the activity's pending login task for the same request id and the gate dialog
 * is active. It then finishes login on success, reports an expired code when the result is
 * finished, and otherwise shows a status and schedules the next poll.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.TextView;

public final class LoginQrTask extends AsyncTask<Void, Void, CryptoUtil.LoginResult> {
    public final MainActivity activity;
    public final QqMusicLogin request;
    public final CryptoUtil.QrChallenge session;
    public final CryptoUtil.CookieSession cache;
    public final int requestId;
    public final AppDialog gate;
    public final TextView statusView;
    public Throwable error;

    public LoginQrTask(int requestId, TextView statusView, AppDialog gate, MainActivity activity, CryptoUtil.QrChallenge session, CryptoUtil.CookieSession cache, QqMusicLogin request) {
        this.activity = activity;
        this.request = request;
        this.session = session;
        this.cache = cache;
        this.requestId = requestId;
        this.gate = gate;
        this.statusView = statusView;
    }

    @Override
    public CryptoUtil.LoginResult doInBackground(Void... unused) {
        CryptoUtil.LoginResult result = null;
        try {
            result = request != null
                    ? MainActivity.handleQrLogin(activity, request.pollQrLogin())
                    : CryptoUtil.checkQrLogin(session, MainActivity.ApiClient.requestText(MainActivity.qrCheckQuery(session), "", cache));
        } catch (Throwable qrError) {
            // Throwable is caught, so even an Error reaches onPostExecute as a null result with
            // this field set.
            error = qrError;
        }
        return result;
    }

    @Override
    public void onPostExecute(CryptoUtil.LoginResult result) {
        // Ignore results from a superseded poll or a dialog that is no longer shown.
        if (this != activity.pendingLoginTask || requestId != activity.loginRequestId) return;
        if (gate == null || !gate.isActive()) return;
        // The pending task is cleared only after both checks pass, so a stale task never clears a
        // newer task's slot.
        activity.pendingLoginTask = null;
        if (result != null && result.success && result.session != null) {
            // The cookies are cleared while the cache's lock is held, so other code that
            // synchronizes on the cache never sees a partial clear.
            synchronized (cache) { cache.cookies.clear(); }
            MainActivity.finishLogin(activity, result.session, gate);
            return;
        }
        // A finished result without success ends polling, because no new poll is scheduled on this
        // path.
        if (result != null && result.finished) {
            String msg = MainActivity.messageOr(result.message, "登录二维码已失效");
            statusView.setText(msg);
            statusView.setContentDescription(msg);
            activity.showToast(msg);
            return;
        }
        // A null result means the background call threw, so its error is described with a retry
        // text; polling continues in both cases.
        String msg = result == null
                ? MainActivity.describeError(activity, error, "登录状态读取失败，正在重试。")
                : MainActivity.messageOr(result.message, "等待扫码确认");
        statusView.setText(msg);
        statusView.setContentDescription(msg);
        activity.scheduleQrPoll(session, statusView, gate, requestId, cache, request);
    }
}
