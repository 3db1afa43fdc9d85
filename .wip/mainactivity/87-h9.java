import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONObject;

    // ---- H9: the 声音巴士 upload dialog's progress state, 我的开通历史 pages, clock notices

    /**
     * The state of one 声音巴士 program upload dialog: the dialog, the picked audio, its progress
     * bar and status line, and the cursor of what was last announced (ProgressUpdateRunnable
     * speaks a step only on a status change, or at most once a second when 5 more percent are
     * done). active stays set while the dialog is open; a replaced dialog is no longer
     * activeUploadDialog, so late progress of its upload is dropped. submitting is set while a
     * publish runs (uploading when it sends a file); cancellable says whether 返回 may still cancel
     * it (DialogKeyListener), which ends once the server is confirming the upload.
     */
    public static final class DialogState {
        public AppDialog dialog;
        public boolean active;
        public boolean busy;
        public boolean submitting;
        public boolean uploading;
        public boolean cancellable = true;
        public int selectedIndex = -1;
        public Uri audioUri;
        public EditText titleInput, summaryInput, authorInput, tagsInput;
        public ProgressBar progressBar;
        public TextView statusView;
        public final AudioUploads.TransferCursor cursor = new AudioUploads.TransferCursor();
    }

    /** The upload dialog now open (ListenerBinding/ProgressUpdateRunnable compare with it). */
    public DialogState activeUploadDialog;

    /**
     * All bytes are sent and the server is confirming the upload: from here it cannot be
     * cancelled any more, so 返回 only says to wait (DialogKeyListener) and the dialog's cancel
     * button is disabled until the upload task ends.
     */
    public static void onUploadConfirming(DialogState state) {
        if (state == null) return;
        state.cancellable = false;
        if (state.dialog == null || !state.dialog.isActive()) return;
        state.dialog.setCancelable(false);
        Button cancel = state.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setEnabled(false);
    }

    /** A paged record list that reads one page at a time (我的开通历史: HistoryLoadCallback). */
    public interface ResultCallback {
        void onVipRecords(JSONObject response);
    }

    /**
     * Reads one page of a record list for the signed-in account into a dialog: path is the API
     * path with its paging query (e.g. "vip-history?offset=20"); with a body it is a POST, without
     * one a GET. The form is disabled while the page is read; a reply for a closed dialog or a
     * replaced login is dropped, a failure is shown in status, and a page goes to callback.
     * The lists are the administrator's own records, so path is under the users API.
     */
    public void loadHistory(AppDialog dialog, LinearLayout form, TextView status, String path, JSONObject body,
            ResultCallback callback) {
        Account account = currentAccount();
        setDialogBusy(dialog, form, true);
        TextSetter.setTextIfChanged(status, "正在加载，请稍候。");
        BackgroundExecutor.executor.execute(() -> {
            JSONObject reply = null;
            Exception failure = null;
            try {
                String token = getAuthToken(account);
                String usersPath = "users/" + path;
                reply = body == null ? ApiClient.getJson(token, usersPath, null) : ApiClient.postJson(token, usersPath, body);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = reply;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!dialog.isActive()) return;
                setDialogBusy(dialog, form, false);
                if (!isAccountCurrent(account)) {
                    TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开。");
                    return;
                }
                if (error != null || result == null) {
                    TextSetter.setTextIfChanged(status, ApiClient.errorMessage("加载失败，请重试。", error));
                    return;
                }
                callback.onVipRecords(result);
            });
        });
    }

    /**
     * Whether a notice may be shown to the user now (DownloadFailureNotifier): the activity is in
     * front and not closing, so the message is not lost behind another app.
     */
    public static boolean canShowNotice(MainActivity activity) {
        return activity != null && activity.resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A notice about something that went wrong in the background (a live stream, the clock
     * assets, a list refresh): shown in the status line and as a toast (showMessage); with
     * announce the screen reader also speaks it at once, for notices that come while the user is
     * listening to something else. Dropped once the activity is closing.
     */
    public void showNotice(String message, boolean announce) {
        if (message == null || message.isEmpty() || isFinishing() || isDestroyed()) return;
        showMessage(message);
        if (announce) announce(message);
    }

    public void showNotice(String message) {
        showNotice(message, false);
    }

    /**
     * 开通附属设备 (管理中心 → 附属设备, ClickHandler3 kind 1): after a confirmation, adds a
     * secondary device to user, who must have membership time left (summary is the device summary
     * the dialog loaded; its vipExpireAt goes along so the server refuses if the membership
     * changed meanwhile). A new device starts as an Android device; 修改平台 (applyAccountBinding)
     * moves it. With device given, that existing device is the one changed instead. On success
     * the device list is loaded again (reload); onFail restores the form after a failure.
     */
    public void confirmVipAction(AppDialog dialog, LinearLayout form, TextView status, JSONObject user, Account account,
            JSONObject summary, JSONObject device, Runnable reload, Runnable onFail) {
        if (device != null) {
            applyAccountBinding(dialog, form, status, user, account, summary, device, reload, onFail);
            return;
        }
        if (!dialog.isActive()) return;
        if (!isAccountCurrent(account)) {
            showInactive(form);
            TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
            return;
        }
        String warning = "将为" + user.optString("nickname") + "（" + user.optString("phone") + "）开通一个附属设备，"
                + "附属设备与主账号共用会员时间（剩余" + summary.optInt("remainingDays") + "天）。";
        confirmUserAction(user, "开通附属设备", warning, status, () -> {
            try {
                JSONObject body = new JSONObject()
                        .put("parentPhone", user.optString("phone"))
                        .put("userId", user.optLong("id"))
                        .put("action", "create")
                        .put("platform", "android")
                        .put("expectedVipExpireAt", summary.optLong("vipExpireAt"));
                submitUserAction(dialog, form, status, "users/secondary-devices", body, result -> reload.run(), onFail, user);
            } catch (org.json.JSONException e) {
                TextSetter.setTextIfChanged(status, "目标用户无效，请重新查询。");
            }
        });
    }

    // UserContent (the user page's sections) moved to 10-core.java next to SongInfo: ApiClient's
    // parseUserResponse / fillUserPlaylists (a built section) return it.
