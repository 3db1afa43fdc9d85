import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import java.util.WeakHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import app.callbacks.TaskWrapper;

    // ---- AI积分管理 (J7): the administrator's points desk, and the dialog-busy helper its requests use

    /**
     * Buttons that setDialogBusy disabled, so that clearing the busy state enables only those and
     * leaves a button its own listener disabled (加载更多 at the end, 确认充值 once sent) as it was.
     */
    public static final WeakHashMap<View, Boolean> busyDisabled = new WeakHashMap<>();

    /**
     * Marks a dialog's form busy while its request runs: the form's tag is TRUE (refreshers skip a
     * busy form), its enabled buttons are disabled and the dialog cannot be cancelled by Back, so
     * one tap cannot send twice; clearing it undoes exactly that.
     */
    public static void setDialogBusy(AppDialog dialog, LinearLayout container, boolean busy) {
        if (container != null) {
            container.setTag(busy ? Boolean.TRUE : null);
            setButtonsBusy(container, busy);
        }
        if (dialog != null) dialog.setCancelable(!busy);
    }

    /**
     * A form whose request has settled (a pending top-up checked and closed, ActionHandler mode 3)
     * goes back to idle: its busy mark is cleared and the buttons a busy state disabled are enabled
     * again, whichever path cleared or skipped the busy state before.
     */
    public static void resetLayout(LinearLayout form) {
        if (form == null) return;
        form.setTag(null);
        setButtonsBusy(form, false);
    }

    static void setButtonsBusy(ViewGroup group, boolean busy) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setButtonsBusy((ViewGroup) child, busy);
            } else if (child instanceof Button) {
                if (busy && child.isEnabled()) {
                    child.setEnabled(false);
                    busyDisabled.put(child, Boolean.TRUE);
                } else if (!busy && busyDisabled.remove(child) != null) {
                    child.setEnabled(true);
                }
            }
        }
    }

    /**
     * Whether a new AI-points top-up may be sent: not while a sent one is still waiting to be
     * checked (its record in jalnevia_settings), so an unclear result is never paid twice.
     */
    public boolean canStartTopup() {
        return !getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).contains(LotteryPanel.PENDING_KEY);
    }

    /**
     * The AI积分管理 desk of 管理中心: find a user by phone (account and wallet), top up the user's
     * AI points in whole yuan (a preview, then a confirmed order: billing leaves it unpaid until it
     * is paid, and the order is kept as pending until its receipt is checked), check a pending
     * order again (核对), and page through the user's 积分明细. Every request goes to
     * /api/manager/ai-points/ACTION with the administrator's session (TaskWrapper), one at a time,
     * and its answer is dropped when the dialog was closed or the login changed (CallbackHandler).
     *
     * Callers name this class LotteryPanel, PointsLedgerQuery or LedgerHolder, and read several of
     * its fields and methods under more than one name; those names are kept as the same objects
     * (final aliases) or kept equal by syncNames(), so every caller sees one state.
     */
    public static final class LotteryPanel {
        /** The top-up sent but not yet checked: {operationId, userId, phone, amountYuan, createdAt}. */
        public static final String PENDING_KEY = "ai_points_pending_topup";

        public final MainActivity activity;
        /** The same activity under the names other callers use. */
        public final MainActivity mainActivity, owner, outer, host, this$0;
        /** The administrator's login when the desk opened; work for another login is dropped. */
        public final Account account;
        /** The same login, whose session token the requests carry. */
        public final Account accountKey;
        /** The desk's dialog (callers also call it submitButton). */
        public final AppDialog state, submitButton;
        /** The desk's form, which a request marks busy (callers also call it loadingView). */
        public final LinearLayout container, loadingView;
        /** The desk's status line (callers also call it statusText). */
        public final TextView statusView, statusText;
        public final EditText phoneInput;
        public final TextView accountView;
        public final EditText amountInput;
        /** The amount field, which the quick-amount buttons fill. */
        public final TextView display;
        public final Button lookupButton, previewButton, recoverButton;
        /** 积分明细: the ledger dialog of the user found, and where focus returns from it. */
        public final Button button;

        /** The user the last lookup found and the phone it was found by; null / "" before. */
        public JSONObject user;
        public String phone = "";
        /** The same user and phone under the names other callers read (kept by syncNames). */
        public JSONObject status, lastResult;
        public String label = "", sessionToken = "";
        /** The preview answer now shown for confirmation; null when none is (or it was dropped). */
        public JSONObject pendingPreview;
        /** The stored pending top-up (PENDING_KEY), as refresh() last read it. */
        public JSONObject pendingOperation;
        /** The dialog whose request is running; a closed dialog's request no longer blocks others. */
        public AppDialog requestDialog;

        /** Builds and shows the desk (管理中心 → AI积分管理) for the login now signed in. */
        public LotteryPanel(MainActivity activity) {
            this.activity = activity;
            mainActivity = owner = outer = host = this$0 = activity;
            // The login as stored now (its phone as the account key); its generation ends it on logout.
            account = accountKey = new Account(activity.savedPhone(), activity.savedToken(), SessionManager.generation);

            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            int pad = activity.dp(12);
            form.setPadding(pad, pad, pad, pad);
            container = loadingView = form;

            phoneInput = addInput("用户手机号", InputType.TYPE_CLASS_PHONE);
            lookupButton = addFormButton("查询用户");
            Button clearButton = addFormButton("清空");
            accountView = addText("尚未查询用户。");
            amountInput = addInput("充值金额，10至100整数元", InputType.TYPE_CLASS_NUMBER);
            display = amountInput;
            LinearLayout amounts = new LinearLayout(activity);
            amounts.setOrientation(LinearLayout.HORIZONTAL);
            for (int yuan : new int[]{10, 20, 50, 100}) {
                Button quick = new Button(activity);
                quick.setText(yuan + "元");
                activity.applyButtonTheme(quick);
                quick.setOnClickListener(new NumberTextClickListener(this, yuan));
                amounts.addView(quick, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            form.addView(amounts);
            previewButton = addFormButton("预览充值");
            recoverButton = addFormButton("核对待核对充值");
            button = addFormButton("积分明细");
            statusView = statusText = addText("请输入手机号查询用户。");
            statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

            ScrollView scroll = new ScrollView(activity);
            scroll.addView(form);
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "AI积分管理";
            builder.view = scroll;
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
            state = submitButton = new AppDialog(builder);

            lookupButton.setOnClickListener(new ClickActionListener(this, 0));
            clearButton.setOnClickListener(new ClickActionListener(this, 1));
            previewButton.setOnClickListener(new ActionClickListener(1, this));
            recoverButton.setOnClickListener(new ClickActionHandler(this, state, container, statusView, 1));
            button.setOnClickListener(new ClickDispatcher(1, this));
            refreshState();
            state.show();
            // An order left unchecked when the desk was last closed is named first, so it is
            // checked before anyone tops up again.
            if (pendingOperation != null) {
                MainActivity.showStatus(activity, statusView, "有待核对的充值，订单编号："
                        + pendingOperation.optString("operationId") + "。请先核对结果，勿重复充值。");
            }
        }

        EditText addInput(String hint, int type) {
            EditText input = new EditText(activity);
            input.setHint(hint);
            input.setContentDescription(hint);
            input.setInputType(type);
            input.setSingleLine(true);
            activity.applyTextTheme(input);
            container.addView(input);
            return input;
        }

        Button addFormButton(String text) {
            Button b = new Button(activity);
            b.setText(text);
            activity.applyButtonTheme(b);
            container.addView(b);
            return b;
        }

        TextView addText(String text) {
            TextView view = new TextView(activity);
            view.setText(text);
            activity.applyTextTheme(view);
            container.addView(view);
            return view;
        }

        /** A request of this desk is running and its dialog is still open. */
        public boolean isBusy() {
            return requestDialog != null && requestDialog.isActive();
        }

        /**
         * The shown preview can no longer be confirmed: the desk was closed, the user was looked up
         * again or cleared, or the preview was dropped after a failed check.
         */
        public boolean isStale() {
            return !state.isActive() || user == null || pendingPreview == null;
        }

        /**
         * Sends one action of the points desk (lookup, preview, confirm, ledger, recover) for the
         * form of dialog: the form is busy until the answer, which reaches callback only while
         * the dialog is open and the login unchanged (CallbackHandler). A confirm carries the
         * stored pending order (its id, user and amount), which the server books as that order.
         */
        public void sendRequest(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            if (isBusy()) {
                MainActivity.showStatus(activity, status, "上一个请求尚未完成，请稍候。");
                return;
            }
            if (!activity.isAccountCurrent(account)) {
                MainActivity.showStatus(activity, status, "登录账号已变化，请重新打开积分管理。");
                return;
            }
            JSONObject pending = pendingOperation;
            if ("confirm".equals(action) && pending == null) {
                MainActivity.showStatus(activity, status, "没有待确认的充值记录，请重新预览。");
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(body.toString());
                if ("confirm".equals(action)) {
                    for (String key : new String[]{"operationId", "userId", "phone", "amountYuan"}) {
                        if (!request.has(key) && pending.has(key)) request.put(key, pending.get(key));
                    }
                }
            } catch (JSONException e) {
                MainActivity.showStatus(activity, status, "请求内容不完整，请重新查询后再试。");
                return;
            }
            requestDialog = dialog;
            setDialogBusy(dialog, actions, true);
            MainActivity.showStatus(activity, status, "正在处理，请稍候。");
            new AiChatPage.RequestRunner().execute(new TaskWrapper(this, action, request, 0),
                    new CallbackHandler(this, dialog, actions, status, callback));
        }

        /** sendRequest under the names other callers use (the lookup, the confirm, the ledger pages). */
        public void startRequest(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void sendAction(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void loadRecords(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void load(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        /** The answer of the running request was handled (CallbackHandler). */
        public void onRequestFinished() {
            requestDialog = null;
            refresh();
        }

        /** Before a new lookup: the previous user, and any preview for them, are dropped. */
        public void resetPanel() {
            user = null;
            phone = "";
            pendingPreview = null;
            TextSetter.setTextIfChanged(accountView, "正在查询用户。");
            syncNames();
            refresh();
        }

        /** 清空: forgets the user and empties the fields (not while a request of the desk runs). */
        public void clearPanel(AppDialog dialog, LinearLayout form, TextView status) {
            if (!dialog.isActive()) return;
            if (isBusy()) {
                MainActivity.showStatus(activity, status, "请求进行中，请稍后再清空。");
                return;
            }
            phoneInput.setText("");
            amountInput.setText("");
            user = null;
            phone = "";
            pendingPreview = null;
            refreshState();
            MainActivity.showStatus(activity, status, "已清空，请输入手机号查询用户。");
            phoneInput.requestFocus();
        }

        /** After a lookup answered (user set, or cleared when the answer did not fit the query). */
        public void refreshState() {
            if (user == null) TextSetter.setTextIfChanged(accountView, "尚未查询用户。");
            syncNames();
            refresh();
        }

        /** Keeps the names other callers read equal to user and phone. */
        void syncNames() {
            status = user;
            lastResult = user;
            label = phone == null ? "" : phone;
            sessionToken = label;
        }

        /**
         * Reads the stored pending order again and sets what may be pressed: top-up only for a
         * user found and with no order waiting, 核对 only with one, 积分明细 only for a user.
         */
        public void refresh() {
            pendingOperation = readPending();
            boolean hasUser = user != null;
            previewButton.setEnabled(hasUser && pendingOperation == null);
            amountInput.setEnabled(hasUser);
            recoverButton.setEnabled(pendingOperation != null);
            button.setEnabled(hasUser);
        }

        JSONObject readPending() {
            String stored = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getString(PENDING_KEY, null);
            if (stored == null) return null;
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // Kept as a pending order (canStartTopup still refuses); only its id is unknown.
                return new JSONObject();
            }
        }

        /**
         * Removes the stored pending order once its result is known. True when it is no longer
         * stored (removed now, or another order's record is the one stored); false when the
         * record could not be read or removed, so the caller keeps treating it as unchecked.
         */
        public boolean removePending(JSONObject pending) {
            SharedPreferences prefs = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            String stored = prefs.getString(PENDING_KEY, null);
            if (stored == null) return true;
            try {
                if (!new JSONObject(stored).optString("operationId").equals(pending.optString("operationId"))) return true;
            } catch (JSONException e) {
                return false;
            }
            return prefs.edit().remove(PENDING_KEY).commit();
        }

        /**
         * Shows a checked preview (PreviewCallback) for confirmation: who, how much, the points it
         * adds and the order number; 确认充值 stores the order as pending and sends it
         * (DialogClickListener2), 核对本次结果 then asks for its state (draw).
         */
        public void showPreview(JSONObject response, int amountYuan) throws JSONException {
            if (!state.isActive() || user == null) return;
            JSONObject preview = response.getJSONObject("preview");
            long userId = user.getLong("userId");
            if (response.getJSONObject("user").getLong("userId") != userId) throw new IllegalStateException("充值预览账号不符");
            String operationId = preview.optString("operationId", response.optString("operationId", ""));
            JSONObject pending = new JSONObject().put("operationId", operationId).put("userId", userId)
                    .put("phone", phone).put("amountYuan", amountYuan).put("createdAt", System.currentTimeMillis() / 1000L);
            // What the confirm sends back: the server's confirmation code where it gives one,
            // otherwise the order number of the preview.
            JSONObject payload = new JSONObject(preview.toString())
                    .put("confirmation", response.optString("confirmation", preview.optString("confirmation", operationId)));
            pendingPreview = response;

            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            int pad = activity.dp(12);
            form.setPadding(pad, pad, pad, pad);
            TextView summary = new TextView(activity);
            summary.setText("充值对象：" + user.optString("nickname") + "（尾号" + user.optString("phoneTail") + "）"
                    + "\n充值金额：" + amountYuan + "元"
                    + "\n增加积分：" + preview.optString("unitsText", response.optString("unitsText"))
                    + (preview.has("balanceAfterText") ? "\n到账后余额：" + preview.optString("balanceAfterText") : "")
                    + "\n订单编号：" + operationId
                    + "\n确认后生成订单，付款完成并核对后才算充值成功。");
            activity.applyTextTheme(summary);
            form.addView(summary);
            Button confirm = new Button(activity);
            confirm.setText("确认充值");
            activity.applyButtonTheme(confirm);
            form.addView(confirm);
            Button check = new Button(activity);
            check.setText("核对本次结果");
            activity.applyButtonTheme(check);
            check.setEnabled(false);
            form.addView(check);
            TextView result = new TextView(activity);
            result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            activity.applyTextTheme(result);
            form.addView(result);

            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "确认充值";
            builder.view = form;
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
            AppDialog dialog = new AppDialog(builder);
            confirm.setOnClickListener(new DialogClickListener2(this, confirm, result, pending, check, payload, dialog, form));
            check.setOnClickListener(new ClickActionHandler(this, dialog, form, result, 1));
            dialog.show();
            MainActivity.showStatus(activity, statusView, "已生成充值预览，请核对后确认。");
        }

        /**
         * 核对: asks the server for the state of the stored pending order; ActionHandler (mode 3)
         * removes the record only for a paid order with a matching receipt or one never booked.
         */
        public void draw(AppDialog dialog, LinearLayout form, TextView status) {
            refresh();
            JSONObject pending = pendingOperation;
            if (pending == null) {
                MainActivity.showStatus(activity, status, "没有待核对的充值。");
                return;
            }
            String operationId = pending.optString("operationId");
            if (operationId.isEmpty()) {
                MainActivity.showStatus(activity, status, "待核对记录不完整，请联系客服核对。");
                return;
            }
            try {
                // ActionHandler answers through its onComplete, whatever interface it is declared with.
                sendRequest(dialog, form, status, "recover", new JSONObject().put("operationId", operationId),
                        new ActionHandler(this, pending, status, form, 3)::onComplete);
            } catch (JSONException e) {
                MainActivity.showStatus(activity, status, "待核对记录不完整，请联系客服核对。");
            }
        }
    }
