import java.util.ArrayList;
import android.app.AlertDialog;
import android.widget.EditText;
import android.util.TypedValue;
import org.json.JSONObject;

    // ---- R04: the signed-in account, and the 管理中心 user actions (开通/取消VIP, 重置密码)

    /**
     * A snapshot of the signed-in account (as the points desk takes it): work begun for it checks
     * isAccountCurrent before it touches the screen, so a reply for a replaced login is dropped.
     */
    public Account currentAccount() {
        return new Account(savedPhone(), savedToken(), SessionManager.generation);
    }

    /**
     * Asks before an administrator changes another user's account: names the user by phone and
     * nickname with the warning, and runs action only on 确定. anchor gets the focus back when the
     * dialog closes.
     */
    public void confirmUserAction(JSONObject user, String title, String warning, View anchor, Runnable action) {
        AlertDialog dialog = dialogBuilder(anchor)
                .setTitle(title)
                .setMessage("手机号：" + user.optString("phone") + "\n昵称：" + user.optString("nickname")
                        + "\n" + warning + "\n确定继续吗？")
                .setPositiveButton("确定", (d, which) -> action.run())
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    /**
     * Sends an administrator's request about the user target (path under /api/, e.g. "users/vip")
     * with the signed-in session. The form is busy meanwhile; the reply is dropped when the dialog
     * closed or the login changed. A reply naming another user than target counts as a failure.
     * On success the status shows the server's message and callback gets the reply; onDone runs
     * after every outcome (when given) so the caller can restore its buttons.
     */
    public void submitUserAction(AppDialog dialog, LinearLayout form, TextView status, String path, JSONObject body,
            DialogStuff callback, Runnable onDone, JSONObject target) {
        Account account = currentAccount();
        setDialogBusy(dialog, form, true);
        TextSetter.setTextIfChanged(status, "正在提交，请稍候。");
        BackgroundExecutor.executor.execute(() -> {
            JSONObject reply = null;
            Exception failure = null;
            try {
                reply = ApiClient.postJson(getAuthToken(account), path, body);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = reply;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!dialog.isActive()) return;
                setDialogBusy(dialog, form, false);
                try {
                    if (!isAccountCurrent(account)) {
                        TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
                        return;
                    }
                    if (error != null) {
                        TextSetter.setTextIfChanged(status, ApiClient.errorMessage("操作失败，请重试。", error));
                        return;
                    }
                    JSONObject user = result.optJSONObject("user");
                    long repliedId = user != null ? user.optLong("id", -1) : result.optLong("userId", -1);
                    if (repliedId != -1 && target != null && target.has("id") && repliedId != target.optLong("id")) {
                        TextSetter.setTextIfChanged(status, "返回的用户与目标不一致，请重新查询。");
                        return;
                    }
                    TextSetter.setTextIfChanged(status, result.optString("message", "操作成功。"));
                    callback.onUserResult(result);
                } finally {
                    if (onDone != null) onDone.run();
                }
            });
        });
    }

    // ---- R04: the account forms (管理中心 and account dialogs): a column of labels, inputs,
    // buttons and a status line, shown as an in-screen dialog

    /** The column a form is built in; showFormDialog shows it. */
    public LinearLayout createFormLayout() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(4), dp(4), dp(4), dp(4));
        return form;
    }

    public TextView addLabel(LinearLayout form, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setPadding(0, dp(6), 0, dp(6));
        form.addView(label);
        return label;
    }

    /** An input whose hint is also its spoken name, since a screen reader does not read the hint once text is typed. */
    public EditText addInput(LinearLayout form, String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        form.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    public Button addButton(LinearLayout form, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        form.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** The form's status line: focusable and a polite live region, so each new status is read out. */
    public TextView addStatusText(LinearLayout form) {
        TextView status = new TextView(this);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(6), 0, dp(6));
        form.addView(status);
        return status;
    }

    /**
     * Shows a form as an in-screen dialog titled title. scrollable wraps it in a ScrollView (a
     * form of inputs); a panel that holds its own weighted list passes false. anchor, the view
     * that opened it, takes the focus first, so the dialog returns the focus there when it closes.
     */
    public AppDialog showFormDialog(String title, LinearLayout form, View anchor, boolean scrollable) {
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = title;
        if (scrollable) {
            ScrollView scroll = new ScrollView(this);
            scroll.addView(form);
            builder.view = scroll;
        } else {
            builder.view = form;
        }
        if (anchor != null && !anchor.isFocused()) anchor.requestFocus();
        AppDialog dialog = new AppDialog(builder);
        dialog.show();
        return dialog;
    }

    // ---- R04: the VIP lengths an administrator grants (管理中心 开通VIP: ClickActionHandler's
    // spinner, ClickHandler kind 4)

    /** One choice: its spinner label, the users/vip action ("extend" adds days, "forever") and days. */
    public static final class VipDuration {
        public final String label;
        public final String action;
        public final int days;

        public VipDuration(String label, String action, int days) {
            this.label = label;
            this.action = action;
            this.days = days;
        }
    }

    /** The 20 spinner entries, in order; the dialog and its confirm button index the same array. */
    public static VipDuration[] vipDurations() {
        return new VipDuration[] {
                new VipDuration("1天", "extend", 1), new VipDuration("3天", "extend", 3),
                new VipDuration("7天", "extend", 7), new VipDuration("15天", "extend", 15),
                new VipDuration("1个月", "extend", 30), new VipDuration("2个月", "extend", 60),
                new VipDuration("3个月", "extend", 90), new VipDuration("4个月", "extend", 120),
                new VipDuration("5个月", "extend", 150), new VipDuration("6个月", "extend", 180),
                new VipDuration("7个月", "extend", 210), new VipDuration("8个月", "extend", 240),
                new VipDuration("9个月", "extend", 270), new VipDuration("10个月", "extend", 300),
                new VipDuration("11个月", "extend", 330), new VipDuration("1年", "extend", 365),
                new VipDuration("2年", "extend", 730), new VipDuration("3年", "extend", 1095),
                new VipDuration("5年", "extend", 1825), new VipDuration("永久", "forever", 0),
        };
    }

    // ---- R04: VIP转移 (管理中心): the journal key, a form whose login changed, the membership afterwards

    /**
     * Whose VIP转移 journal entries these are: the signed-in administrator, so a transfer recorded
     * under one login is never resumed under another.
     */
    public String accountPrefix() {
        return savedPhone();
    }

    /**
     * A form opened for a login that has since changed: it is marked busy with every button
     * disabled, and the user is told to open it again.
     */
    public static void showInactive(LinearLayout form) {
        form.setTag(Boolean.TRUE);
        setButtonsBusy(form, true);
        TextSetter.showMessage(form.getContext(), "登录账号已变化，请关闭后重新打开。");
    }

    /**
     * After a membership change the cached playback access (VIP) of the signed-in account is
     * checked with the server again, off the UI thread, so playback sees the new state.
     */
    public void refreshVip() {
        BackgroundExecutor.executor.execute(() -> {
            try {
                PlaybackAccess.ensurePlaybackAccess(this, true);
            } catch (Exception e) {
                android.util.Log.w(TAG, "vip refresh failed: " + e.getMessage());
            }
        });
    }

    // ---- R04: a one-of-several choice (整点报时 scheme, an hour of the clock settings)

    /**
     * Lists items with the current one (selected) checked; picking one closes the list and hands
     * its index to onChoice, 取消 changes nothing. anchor gets the focus back when it closes.
     */
    public void showChoiceDialog(String title, String[] items, int selected, View anchor, java.util.function.IntConsumer onChoice) {
        AlertDialog dialog = dialogBuilder(anchor)
                .setTitle(title)
                .setSingleChoiceItems(items, selected, (d, which) -> {
                    d.dismiss();
                    onChoice.accept(which);
                })
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    // ---- R04: 我听的 records of the signed-in user, as ListenProgressStore keeps them

    /** The signed-in user's listening records, newest first as stored; none while signed out. */
    public ArrayList<ListenRecord> loadListenRecords() {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return new ArrayList<>();
        return new ListenProgressStore(this, owner).loadRecords();
    }

    /**
     * Makes records the signed-in user's listening records (the store queues the sync of what
     * changed). False when signed out or the store cannot be written, so a caller keeps its view.
     */
    public boolean saveListenRecords(ArrayList<ListenRecord> records) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return false;
        try {
            new ListenProgressStore(this, owner).replaceRecords(records);
            return true;
        } catch (IllegalStateException e) {
            android.util.Log.w(TAG, "listen records not saved: " + e.getMessage());
            return false;
        }
    }
