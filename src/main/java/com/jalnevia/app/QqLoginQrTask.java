/*
 * Fetches a login QR challenge off the main thread and, if this task is still the activity's
 * current login request, builds and shows the scan dialog. Without a QqMusicLogin session it
 * requests the challenge text over HTTP with the cookie session; with one it asks the session for
 * a PNG image and wraps it as a base64 data URL. Failures are kept in error and shown as a toast,
 * and stale or failed tasks mark their session cancelled and clear its cookies. Once the dialog is
 * up, a second task loads the QR image and the activity is told the challenge is on screen.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import ai.onnxruntime.b_2;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 后台请求登录二维码；成功后在主线程展示。 */
public final class QqLoginQrTask extends AsyncTask<Void, Void, CryptoUtil.QrChallenge> {
    public final MainActivity activity;
    public final QqMusicLogin session;
    public final String qrUrl;
    public final CryptoUtil.CookieSession cookieSession;
    public final int requestId;
    public final String account;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
     * call has returned.
     */
    public Throwable error;

    public QqLoginQrTask(MainActivity activity, QqMusicLogin session, String qrUrl,
            CryptoUtil.CookieSession cookieSession, int requestId, String account) {
        this.activity = activity;
        this.session = session;
        this.qrUrl = qrUrl;
        this.cookieSession = cookieSession;
        this.requestId = requestId;
        this.account = account;
    }

    @Override
    public final CryptoUtil.QrChallenge doInBackground(Void... unused) {
        try {
            if (session == null) {
                String body = MainActivity.ApiClient.requestText(
                        MainActivity.qrCreateQuery(qrUrl), "", cookieSession);
                return CryptoUtil.createQrChallenge(qrUrl, body);
            }
            QqMusicLogin.QrCodeImage qr = session.requestQrCode();
            byte[] imageBytes = qr.imageBytes;
            // A non-PNG image, or an expiry time in milliseconds at or before now, is treated as a
            // failure.
            if (!QqMusicLogin.isPng(imageBytes) ||
                    qr.expireTime <= System.currentTimeMillis()) {
                throw new CryptoUtil.CryptoException("QQ 登录二维码获取失败，请重新获取");
            }
            // The image is embedded as a data:image/png base64 URL with no line breaks.
            return new CryptoUtil.QrChallenge("qq", "qq_qq", "qq-direct",
                    "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP),
                    "", "");
        } catch (Throwable exception) {
            // Any Throwable, errors included, is captured so the main thread can report it instead
            // of the task failing silently.
            error = exception;
            return null;
        }
    }

    @Override
    public final void onPostExecute(CryptoUtil.QrChallenge challenge) {
        // A result from a replaced task or an older login request is dropped, and its session is
        // cancelled with its cookies cleared under their lock.
        if (this != activity.qqLoginTask ||
                requestId != activity.loginRequestId) {
            if (session != null) {
                session.cancelled = true;
                synchronized (session.cookies) {
                    session.cookies.clear();
                }
            }
            return;
        }
        // The reference is cleared once this task is known to be current, on both the failure and
        // success paths.
        activity.qqLoginTask = null;
        // A null challenge, or one whose source differs from the expected account, counts as
        // failure: the activity drops this session if it still holds it, the session is cancelled,
        // and the stored error or a fallback text is shown.
        if (challenge == null || !account.equals(challenge.source)) {
            if (activity.currentSession == session) activity.currentSession = null;
            if (session != null) {
                session.cancelled = true;
                synchronized (session.cookies) {
                    session.cookies.clear();
                }
            }
            activity.showToast(MainActivity.describeError(activity, error, "登录二维码获取失败，请稍后再试。"));
            return;
        }
        int source = requestId;
        CryptoUtil.CookieSession loginSession = cookieSession;
        QqMusicLogin currentSession = session;
        LinearLayout content = b_2.e(activity, LinearLayout.VERTICAL);
        content.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(4));
        content.setBackgroundColor(activity.backgroundColor());
        TextView status = new TextView(activity);
        status.setText(currentSession == null ? "二维码加载后，请使用对应音乐应用扫码并确认登录。"
                : "二维码加载后，请使用 QQ 扫码并确认登录。");
        status.setTextSize(15F);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(status);
        activity.applyTextTheme(status);
        content.addView(status, new LinearLayout.LayoutParams(-1, -2));
        ImageView qrView = new ImageView(activity);
        qrView.setContentDescription(CryptoUtil.sourceDisplayName(challenge.source).concat("登录二维码"));
        qrView.setAdjustViewBounds(true);
        qrView.setScaleType(ImageView.ScaleType.CENTER);
        qrView.setBackgroundColor(Color.WHITE);
        // The image area is full width and 280dp tall, while the bitmap is requested at 260dp
        // below; CENTER scaling shows it centred and unscaled.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(-1, activity.dp(280));
        qrParams.setMargins(0, activity.dp(10), 0, 0);
        content.addView(qrView, qrParams);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "扫码登录".concat(CryptoUtil.sourceDisplayName(challenge.source));
        builder.view = scroller;
        // -3 is the neutral button, wired to ConfirmListener with this challenge.
        builder.setButton(-3, "重新获取", new ConfirmListener(activity, challenge));
        AppDialog dialog = a_2.e(
                builder, -2, "关闭", null, builder);
        dialog.dismissListener = new SelectionDismissListener(activity, loginSession, dialog);
        // Stored as the activity's active dialog before it is shown.
        activity.activeDialog = dialog;
        dialog.show();
        int size = activity.dp(260);
        // Runs on the thread pool executor so the image load doesn't wait behind other AsyncTasks
        // on the default serial executor.
        new QrCodeLoadTask(challenge, size, qrView, status)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // Called after show and after the image load has started, handing over the status view,
        // dialog, request id and both sessions.
        activity.onQrShown(challenge, status, dialog, source, loginSession, currentSession);
    }
}
