import java.util.ArrayList;
import android.app.AlertDialog;
import android.text.TextUtils;
import java.io.IOException;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.json.JSONException;
import org.json.JSONObject;

    // ---- P1: the account (J3-J6): login with device slots and remembered password, logout,
    // register, password reset, profile, heartbeat and the account menu

    /** One login attempt: its id, so the answer of a replaced attempt is dropped (LoginTask2). */
    public static final class LoginAttempt {
        public final long id;
        public final long startedAt;

        public LoginAttempt(long id, long startedAt) {
            this.id = id;
            this.startedAt = startedAt;
        }
    }

    /** The login attempt started last; id 0 before the first. */
    public LoginAttempt loginAttempt = new LoginAttempt(0L, 0L);

    public LoginAttempt currentLoginAttempt() {
        return loginAttempt;
    }

    /** Holds the login dialog while it is open, so a late answer can tell it was replaced or closed. */
    public static final class DialogHolder {
        public AppDialog dialog;

        public AppDialog current() {
            return dialog;
        }

        public void set(AppDialog value) {
            dialog = value;
        }

        public void clear() {
            dialog = null;
        }
    }

    public final DialogHolder loginDialogHolder = new DialogHolder();

    /**
     * Opens the login dialog (登录账号): phone and password, 记住密码, 登录, 忘记密码 and 注册.
     * A remembered login fills the fields; otherwise the last phone used does.
     */
    public void promptLogin() {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        phone.setTag("account-username");
        EditText password = addInput(form, "密码",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTag("account-password");
        RememberedLoginStore store = new RememberedLoginStore(this);
        CheckBox remember = new CheckBox(this);
        remember.setText("记住密码");
        remember.setTag("account-remember-password");
        form.addView(remember);
        String[] saved = readRememberedLogin(store);
        if (saved != null) {
            phone.setText(saved[0]);
            password.setText(saved[1]);
            remember.setChecked(true);
        } else if (isValidPhone(savedPhone())) {
            phone.setText(savedPhone());
        }
        // Set after the box is filled, so restoring it does not count as the user's change.
        remember.setOnCheckedChangeListener(new CheckedChangeListener2(this, store));
        Button login = addButton(form, "登录");
        Button forgot = addButton(form, "忘记密码");
        Button register = addButton(form, "注册账号");
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        // The title is what PasswordResetTask looks for to fill the phone in after a reset.
        builder.title = "登录账号";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new DialogShowListener3(this, login, phone, password, dialog, forgot, register);
        dialog.dismissListener = d -> {
            if (loginDialogHolder.current() == d) loginDialogHolder.clear();
        };
        loginDialogHolder.set(dialog);
        dialog.show();
    }

    /**
     * The phone and password stored by 记住密码 (LoginTask2 writes them AES-GCM encrypted with the
     * keystore key); null when none is stored or it cannot be read, which also drops the entry.
     */
    public String[] readRememberedLogin(RememberedLoginStore store) {
        String envelope = store.prefs.getString("encrypted", "");
        if (envelope.isEmpty()) return null;
        byte[] plain = null;
        try {
            JSONObject json = new JSONObject(envelope);
            byte[] iv = android.util.Base64.decode(json.getString("iv"), android.util.Base64.NO_WRAP);
            byte[] data = android.util.Base64.decode(json.getString("ciphertext"), android.util.Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, ((ai.onnxruntime.providers.c_2) store.cipher).get(),
                    new javax.crypto.spec.GCMParameterSpec(128, iv));
            cipher.updateAAD(RememberedLoginStore.KEY);
            plain = cipher.doFinal(data);
            JSONObject login = new JSONObject(new String(plain, java.nio.charset.StandardCharsets.UTF_8));
            String phone = login.optString("username");
            String password = login.optString("password");
            if (phone.isEmpty() || password.isEmpty()) return null;
            return new String[] {phone, password};
        } catch (Exception e) {
            // A key that was lost (reinstall, keystore reset) cannot open the entry: it is dropped.
            store.clearLogin();
            return null;
        } finally {
            if (plain != null) java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Starts a login from the login dialog (DialogShowListener3; deviceId is the slot chosen in
     * the device picker, null at first). The box 记住密码 of the dialog decides what LoginTask2
     * stores after a success.
     */
    public void login(String phone, String password, AppDialog dialog, Button button, String deviceId) {
        if (!isDialogActive(dialog, button)) return;
        if (!isValidPhone(phone)) {
            showMessageDialog("手机号", "请输入正确的手机号。");
            return;
        }
        if (password == null || password.isEmpty()) {
            showMessageDialog("密码", "请输入密码。");
            return;
        }
        boolean remember = false;
        if (dialog != null) {
            View box = dialog.panel.findViewWithTag("account-remember-password");
            remember = box instanceof CheckBox && ((CheckBox) box).isChecked();
        }
        long started = android.os.SystemClock.elapsedRealtime();
        loginAttempt = new LoginAttempt(loginAttempt.id + 1L, started);
        loginDialogHolder.set(dialog);
        setLoginBusy(dialog, button, true);
        announce("正在登录");
        new LoginTask2(this, phone.trim(), password, clientInfo(), deviceId, loginAttempt.id, dialog, button, started, remember)
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The login dialog while its request runs: 登录 shows 登录中 and is disabled, Back does not close it. */
    public static void setLoginBusy(AppDialog dialog, Button button, boolean busy) {
        setButtonBusy(button, "登录", "登录中", busy);
        if (dialog != null) dialog.setCancelable(!busy);
    }

    /**
     * A button whose request runs: it shows busyText and is disabled, and idleText again when the
     * request ended, so a blind user hears the state and cannot send twice.
     */
    public static void setButtonBusy(Button button, String idleText, String busyText, boolean busy) {
        if (button == null) return;
        String text = busy ? busyText : idleText;
        if (!TextUtils.equals(button.getText(), text)) button.setText(text);
        button.setContentDescription(text);
        button.setEnabled(!busy);
    }

    /**
     * The dialog (and the button in it) a request was started from is still on screen: a late
     * answer touches neither once it was closed. Either may be null, which is not checked then.
     */
    public boolean isDialogActive(AppDialog dialog, Button button) {
        if (isFinishing() || isDestroyed()) return false;
        if (dialog != null && !dialog.isActive()) return false;
        return button == null || button.isAttachedToWindow();
    }

    /** A failed request of a dialog: says why, then gives the focus back to its button. */
    public void showDialogError(Button button, AppDialog dialog, String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog alert = dialogBuilder(button != null ? button : this)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("确定", null)
                .create();
        showDialog(alert);
    }

    /** A wrong phone or password: the server answered invalid_credentials / bad_credentials. */
    public static boolean isCredentialError(Exception error) {
        if (!(error instanceof ApiClient.ApiException)) return false;
        String code = ((ApiClient.ApiException) error).code;
        return "invalid_credentials".equals(code) || "bad_credentials".equals(code);
    }

    /** After a wrong password the login dialog is closed: says so and opens it again to retry. */
    public void showCredentialError(String message) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog alert = dialogBuilder(this)
                .setTitle("登录失败")
                .setMessage(messageOr(message, "手机号或密码错误。"))
                .setPositiveButton("重新登录", (d, which) -> promptLogin())
                .setNegativeButton("取消", null)
                .create();
        showDialog(alert);
    }

    /** The versionName of the installed app; "" when the package manager cannot tell. */
    public String versionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The name a user is shown by: the nickname, else the phone of the user object. */
    public static String displayName(String nickname, JSONObject user) {
        String name = nickname == null ? "" : nickname.trim();
        if (!name.isEmpty() || user == null) return name;
        return user.optString("phone", "").trim();
    }

    /** After a successful login: the account page (or the screen shown) presents the new account. */
    public void onLoginSucceeded() {
        refreshAccount();
        mainHandler.post(heartbeatTicker);
        logEvent(this, "account_login", "");
        announce("已登录：" + accountLabel());
    }

    /**
     * Closes the login dialog and the device picker opened from it, found by their titles:
     * LoginTask2 has dropped its reference to the dialog by then.
     */
    public void closeLoginPanel() {
        loginDialogHolder.clear();
        for (AppDialog dialog : new ArrayList<>(dialogStack.dialogs)) {
            CharSequence title = dialog.messageView.getText();
            if (dialog.isActive() && ("登录账号".contentEquals(title) || "选择登录设备".contentEquals(title))) dialog.dismiss();
        }
        if (isAccountPageShown()) reloadAccountPage();
    }

    /** An administrator account (管理中心 is offered to it only). */
    public boolean isAdmin() {
        return !savedToken().isEmpty()
                && getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("user_is_manager", false);
    }

    /** The token a request was made with is still the stored one (a result of another login is dropped). */
    public boolean isCurrentToken(String token) {
        String saved = savedToken();
        return token != null && !saved.isEmpty() && saved.equals(token.trim());
    }

    /** The 发送验证码 button waits seconds before it may send again; it counts down aloud-friendly. */
    public static void startCountdown(MainActivity activity, Button button, int seconds, String idleText) {
        if (button == null) return;
        button.setEnabled(false);
        Runnable tick = new Runnable() {
            int left = seconds;

            @Override
            public void run() {
                if (!button.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) return;
                if (left <= 0) {
                    setButtonBusy(button, idleText, idleText, false);
                    return;
                }
                String text = left + "秒后可重新发送";
                button.setText(text);
                button.setContentDescription(text);
                left--;
                activity.mainHandler.postDelayed(this, 1000L);
            }
        };
        tick.run();
    }

    /**
     * 注册账号 (J3): nickname, password twice, phone with an SMS code (发送验证码 asks
     * /api/register-code/send) and gender; RegisterClickListener checks and sends.
     */
    public void showRegisterDialog() {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText nickname = addInput(form, "昵称", android.text.InputType.TYPE_CLASS_TEXT);
        int passwordType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText password = addInput(form, "密码（至少6位）", passwordType);
        EditText confirm = addInput(form, "确认密码", passwordType);
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = addInput(form, "验证码", android.text.InputType.TYPE_CLASS_NUMBER);
        Button send = addButton(form, "发送验证码");
        send.setOnClickListener(v -> sendRegisterCode(phone, send));
        addLabel(form, "性别");
        Spinner gender = addSpinner(form);
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "注册账号";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "注册", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new RegisterDialogShowListener(this, dialog, nickname, password, confirm, phone, code, gender);
        dialog.show();
    }

    /** The register form's 发送验证码: the server sends the code to the phone. */
    public void sendRegisterCode(EditText phoneInput, Button button) {
        String phone = readInput(this, phoneInput);
        if (!isValidPhone(phone)) {
            showMessageDialog("手机号", "请先输入正确的手机号。");
            return;
        }
        setButtonBusy(button, "发送验证码", "发送中", true);
        BackgroundExecutor.executor.execute(() -> {
            Exception failure = null;
            try {
                ApiClient.requestJson("register_code", "POST", "/api/register-code/send",
                        new JSONObject().put("phone", phone), "", 20);
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!isDialogActive(null, button)) return;
                if (error == null) {
                    showToast("验证码已发送");
                    startCountdown(this, button, 60, "发送验证码");
                } else {
                    setButtonBusy(button, "发送验证码", "发送中", false);
                    showDialogError(button, null, "发送验证码失败", ApiClient.describeError("验证码发送失败，请稍后重试。", error));
                }
            });
        });
    }

    /** A gender choice of a form: 请选择 / 男性 / 女性 / 保密 (positions as MediaUtils.GENDER_KEYS). */
    public Spinner addSpinner(LinearLayout form) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                app.util.MediaUtils.GENDER_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setContentDescription("性别");
        form.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    /** A saved profile: logged, and the shown screen redrawn with the new nickname. */
    public static void onProfileSaved(MainActivity activity) {
        logEvent(activity, "profile_saved", "");
        activity.refreshContent();
    }

    // ---- the session heartbeat (HeartbeatTask) and the account refresh (AccountRefreshTask)

    /** An account refresh is on its way; AccountRefreshTask clears it. */
    public boolean accountRefreshing;

    /**
     * Tells the server this device's session is alive (every few minutes while the app is in
     * front; the caller's onResume starts it); a refused session signs out.
     */
    public void startHeartbeat() {
        String token = savedToken();
        if (token.isEmpty() || heartbeatRunning) return;
        heartbeatRunning = true;
        new HeartbeatTask(this, token).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** How often a signed-in screen tells the server its session is alive. */
    public static final long HEARTBEAT_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * Sends a heartbeat now and again every HEARTBEAT_INTERVAL_MS while signed in; started at a
     * login (and by the start/onResume code), it stops by itself after a logout or when the
     * activity ends.
     */
    public final Runnable heartbeatTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (isFinishing() || isDestroyed() || savedToken().isEmpty()) return;
            startHeartbeat();
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    /** The account is restricted (banned): the server refused it with account_banned / account_restricted. */
    public static boolean isAccountRestricted(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ApiClient.ApiException) {
                String code = ((ApiClient.ApiException) t).code;
                return "account_banned".equals(code) || "account_restricted".equals(code);
            }
        }
        return false;
    }

    /**
     * A restricted account: the message is kept (AccountSessions shows it at the next start), the
     * session of that account ends and the user is told why. delayMs waits before the dialog.
     */
    public static void showAccountRestricted(long delayMs, MainActivity activity, Account account, String message) {
        if (account != null && !activity.isAccountCurrent(account)) return;
        AccountSessions.saveAccountRestriction(activity.getApplicationContext(), message);
        activity.setLoginSession(null);
        activity.mainHandler.postDelayed(() -> activity.showMessageDialog("账号已被限制", message), Math.max(0L, delayMs));
    }

    /** Starts a refresh of the signed-in account's data from the server (AccountRefreshTask). */
    public void startAccountRefresh() {
        if (accountRefreshing || savedToken().isEmpty()) return;
        accountRefreshing = true;
        new AccountRefreshTask(this, savedPhone()).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the signed-in account from the server (GET /api/account) and stores its nickname and
     * membership fields, if the login did not change meanwhile; run off the UI thread. notify is
     * whether the caller tells the user (the answer goes to the screen on the next refresh).
     */
    public void refreshAccount(boolean notify) throws IOException, JSONException {
        Account account = currentAccount();
        JSONObject reply = ApiClient.fetchAccount(getAuthToken(account));
        JSONObject user = reply.optJSONObject("user");
        if (user == null) throw new IOException("账号信息无效");
        synchronized (SessionManager.prefsLock) {
            if (account.generation != SessionManager.generation) return;
            SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .putString("user_nickname", displayName(user.optString("nickname", ""), user))
                    .putLong("user_last_refresh_at_ms", System.currentTimeMillis());
            putUserFields(editor, user);
            editor.commit();
        }
        AppUtils.updateUser(account.token, user);
        if (notify) mainHandler.post(new RefreshActivityTask(this, true));
    }

    /** The session ended: says so and offers to log in again. */
    public static void showLoginExpired(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog alert = activity.dialogBuilder(activity)
                .setTitle("登录已失效")
                .setMessage("登录已失效，请重新登录。")
                .setPositiveButton("重新登录", (d, which) -> activity.promptLogin())
                .setNegativeButton("取消", null)
                .create();
        activity.showDialog(alert);
    }

    /** An action needs a signed-in user: says so and offers the login dialog. */
    public static void showLoginRequired(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog alert = activity.dialogBuilder(activity)
                .setTitle("需要登录")
                .setMessage("请先登录账号。")
                .setPositiveButton("登录", (d, which) -> activity.promptLogin())
                .setNegativeButton("取消", null)
                .create();
        activity.showDialog(alert);
    }

    // ---- the login check before an action (LoginStatusCheckTask): the server confirms the
    // session first, then the action runs (or the failure action, and the user is told why)

    /** What the server said of the stored session: signed in, or the error; session is the token asked about. */
    public static final class LoginResult {
        public final boolean loggedIn;
        public final Exception error;
        public final String session;

        public LoginResult(boolean loggedIn, Exception error, String session) {
            this.loggedIn = loggedIn;
            this.error = error;
            this.session = session;
        }
    }

    /** Where the user was when the check began; its answer acts only while they are still there. */
    public static final class PendingState {
        public final int screen;
        public final int section;
        public final long generation;

        public PendingState(MainActivity activity) {
            this.screen = activity.currentScreen;
            this.section = activity.currentSection;
            this.generation = SessionManager.generation;
        }
    }

    public final Object loginCheckLock = new Object();
    public int loginCheckSeq;
    public String loginCheckToken = "";
    public boolean loginCheckRunning;
    public Runnable loginSuccessAction;
    public Runnable loginFailureAction;
    public PendingState loginPendingState;
    /** The token a confirmed action runs under (set by LoginStatusCheckTask while it runs). */
    public String activeToken = "";

    /**
     * Runs onSuccess once the server confirmed the stored session (a membership change is seen
     * there too); signed out, or refused, onFailure runs and the user is asked to log in. A newer
     * check replaces one still running.
     */
    public void requireLogin(Runnable onSuccess, Runnable onFailure) {
        String token = savedToken();
        if (token.isEmpty()) {
            runAction(onFailure);
            showLoginRequired(this);
            return;
        }
        int seq;
        synchronized (loginCheckLock) {
            seq = ++loginCheckSeq;
            loginCheckToken = token;
            loginCheckRunning = true;
            loginSuccessAction = onSuccess;
            loginFailureAction = onFailure;
            loginPendingState = new PendingState(this);
        }
        new LoginStatusCheckTask(seq, this, token).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks the server for the signed-in account (off the UI thread); its membership fields are stored. */
    public LoginResult checkLoginStatus() {
        String token = savedToken();
        if (token.isEmpty()) return new LoginResult(false, null, token);
        try {
            JSONObject reply = ApiClient.fetchAccount(token);
            JSONObject user = reply.optJSONObject("user");
            if (user == null) return new LoginResult(false, null, token);
            synchronized (SessionManager.prefsLock) {
                if (token.equals(savedToken())) {
                    SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit();
                    putUserFields(editor, user);
                    editor.commit();
                }
            }
            AppUtils.updateUser(token, user);
            return new LoginResult(true, null, token);
        } catch (Exception e) {
            return new LoginResult(false, e, token);
        }
    }

    /** The user is still where the check began (same screen, same login) and the activity lives. */
    public static boolean resolvePendingState(MainActivity activity, PendingState state) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        return state == null || state.screen == activity.currentScreen && state.section == activity.currentSection
                && state.generation == SessionManager.generation;
    }

    /** A failure nobody needs to hear of: the check was cancelled. */
    public static boolean isIgnorableError(Throwable error) {
        return isCancellation(error);
    }

    /** Signs out when token is still the stored session; true when it was cleared. */
    public boolean clearSession(String token) {
        if (!isCurrentToken(token)) return false;
        setLoginSession(null);
        return true;
    }

    /** The server no longer knows the session (loggedIn false): this device signs out too. */
    public void setLoginState(boolean loggedIn) {
        if (!loggedIn && !savedToken().isEmpty()) setLoginSession(null);
        refreshState(false);
    }

    // ---- 账号菜单 (the account page's menu: AccountMenuClickListener) and 疯狂幸运抽 (J8: ListPanel)

    /**
     * The account menu over the account page: 修改资料, 积分, 附属设备, 管理中心 (administrators
     * only), 开通VIP, 退出账号. It stays open under 积分 and 管理中心, whose dialogs come back to it.
     */
    public void showAccountMenu() {
        if (isFinishing() || isDestroyed()) return;
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        boolean admin = isAdmin();
        ArrayList<String> entries = new ArrayList<>();
        entries.add("修改资料");
        entries.add("积分");
        entries.add("附属设备");
        int management = -1;
        if (admin) {
            management = entries.size();
            entries.add("管理中心");
        }
        int vip = entries.size();
        entries.add("开通VIP");
        entries.add("退出账号");
        String[] items = entries.toArray(new String[0]);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "账号菜单";
        builder.setItems(items, null, null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
        AppDialog menu = new AppDialog(builder);
        // The 积分 page of this menu: no conversation, so it acts while the account page and
        // its dialog (under this menu) are shown.
        PaidChatPendingController points = new PaidChatPendingController(this, currentAccount(), null, new AiChatPage.RequestRunner());
        points.parentDialog = menu;
        menu.listView.setOnItemClickListener(new AccountMenuClickListener(this, items, 0, menu, 1, points, 2,
                new int[] {management}, new int[] {vip}));
        menu.show();
    }

    /** The lucky draw page while it is shown; cancelled when another one opens or it is left. */
    public ListPanel luckyDraw;

    /**
     * 疯狂幸运抽 (screen 4, section 5): the activity's rules and state, 开始抽奖 (the draw sound
     * plays while the server draws), 刷新, the signed-in user's records with 加载更多 and
     * 复制中奖信息.
     */
    public void showLuckyDraw() {
        if (isFinishing() || isDestroyed()) return;
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        if (luckyDraw != null) luckyDraw.cancel();
        ListPanel panel = new ListPanel(this, currentAccount());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "疯狂幸运抽");
        title.setAccessibilityHeading(true);
        panel.messageView = panel.createText("正在读取活动…");
        panel.messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(panel.messageView);
        panel.rulesView = panel.createText("");
        page.addView(panel.rulesView);
        panel.drawButton = panel.addButton(page, "开始抽奖", new LotteryRunnable(panel, 0));
        panel.refreshButton = panel.addButton(page, "刷新", panel::refreshStatus);
        panel.copyButton = panel.addButton(page, "复制中奖信息", new LotteryRunnable(panel, 1));
        panel.listView = new android.widget.ListView(this);
        panel.listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
        panel.listView.setContentDescription("中奖记录");
        panel.adapter = new ListRowAdapter(this, this, panel.recordIds, false);
        panel.listView.setAdapter(panel.adapter);
        page.addView(panel.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        panel.loadMoreButton = panel.addButton(page, "加载更多记录", () -> panel.loadRecords(true));
        Button back = addButton(page, "返回我的账号");
        back.setOnClickListener(v -> {
            panel.cancel();
            if (luckyDraw == panel) luckyDraw = null;
            showAccountPage();
        });
        luckyDraw = panel;
        currentScreen = 4;
        currentSection = 5;
        currentPanel = panel;
        screenSession.next();
        panel.sessionActive = true;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
        panel.updateButtons();
        panel.refreshStatus();
    }

    // ---- 音乐平台账号 (J14): QQ / 网易云 / 酷狗 / 喜马拉雅 sign-in for their music, by QR code
    // (QqLoginQrTask, LoginQrTask polling) or a texted code (PhoneVerifyShowListener); the sessions
    // are kept encrypted in CryptoUtil.SecureSessionStore

    /** The platforms, in page order. */
    public static final String[] MUSIC_SOURCES = {"qq", "wyy", "kg", "xmla"};

    /** The running QR challenge request, the QR poll and the QQ sign-in they belong to. */
    public QqLoginQrTask qqLoginTask;
    public LoginQrTask pendingLoginTask;
    /** Raised for each new QR login, so the tasks and polls of an earlier one stop. */
    public int loginRequestId;
    public QqMusicLogin currentSession;
    /** The QR dialog shown now; null when none. */
    public AppDialog activeDialog;
    /** Raised for each 发送验证码, so only the answer of the latest send touches the button. */
    public int smsRequestId;
    /** The 音乐平台账号 page is the one on screen (screen 4, section 6). */
    public boolean musicAccountsShown;

    /** The music API query that asks a sign-in service for a QR code (flavor: qq_qq, qq_wechat, kg, xmla). */
    public static String qrCreateQuery(String flavor) {
        return "type=" + ApiClient.encode(flavor) + "_login_qr_create";
    }

    /** The query that asks whether the QR code of challenge was scanned and confirmed. */
    public static String qrCheckQuery(CryptoUtil.QrChallenge challenge) {
        StringBuilder query = new StringBuilder("type=").append(ApiClient.encode(challenge.key)).append("_login_qr_check");
        String name = "qq".equals(challenge.source) ? "qrsig" : "xmla".equals(challenge.source) ? "id" : "qrcode";
        query.append('&').append(name).append('=').append(ApiClient.encode(challenge.token));
        // kg checks with the device ids its create step returned.
        if (!challenge.deviceId.isEmpty()) query.append("&dfid=").append(ApiClient.encode(challenge.deviceId));
        if (!challenge.machineId.isEmpty()) query.append("&mid=").append(ApiClient.encode(challenge.machineId));
        return query.toString();
    }

    /** The query that has the platform text a login code to phone; a bad number or platform is refused. */
    public static String sendCodeQuery(String source, String phone) {
        String platform = CryptoUtil.normalizeSource(source);
        if (!CryptoUtil.supportsPhoneCode(platform)) throw new CryptoUtil.CryptoException("该平台不支持验证码登录");
        String number = phone == null ? "" : phone.trim();
        if (!isValidPhone(number)) throw new CryptoUtil.CryptoException("请输入正确的手机号");
        return "type=" + platform + "_login_sendcode&phone=" + ApiClient.encode(number);
    }

    /** The platform's sessions as stored; empty when the store cannot be read. */
    public java.util.LinkedHashMap<String, CryptoUtil.LoginSession> loadMusicSessions() {
        try {
            synchronized (CryptoUtil.storeLock) {
                return new CryptoUtil.SecureSessionStore(this).loadSessions();
            }
        } catch (RuntimeException e) {
            logEvent(this, "music_sessions_unreadable", describeError(e));
            return new java.util.LinkedHashMap<>();
        }
    }

    /** Stores session as the platform's sign-in (replacing an earlier one of that platform). */
    public void saveProfile(CryptoUtil.LoginSession session) {
        if (session == null || !session.isUsable()) throw new CryptoUtil.CryptoException("登录信息无效，请重新登录");
        synchronized (CryptoUtil.storeLock) {
            CryptoUtil.SecureSessionStore store = new CryptoUtil.SecureSessionStore(this);
            java.util.LinkedHashMap<String, CryptoUtil.LoginSession> sessions = store.loadSessions();
            sessions.put(session.source, session);
            store.saveSessions(sessions);
        }
    }

    /** Forgets the platform's sign-in on this device (LogoutClickListener). */
    public void removeAccount(String source) {
        synchronized (CryptoUtil.storeLock) {
            new CryptoUtil.SecureSessionStore(this).removeSession(CryptoUtil.normalizeSource(source));
        }
    }

    /** A platform sign-in changed: the 音乐平台账号 page shows the new state. */
    public void setLoggedIn(boolean loggedIn) {
        if (musicAccountsShown && currentScreen == 4 && currentSection == 6) showMusicAccounts();
        announce(loggedIn ? "音乐账号已登录" : "音乐账号已退出");
    }

    /** After a user id was bound (ProfileSaveClickListener): the platform's page entry is shown again. */
    public void resumeAfterProfile(String source) {
        if (musicAccountsShown) showMusicAccounts();
        else showMusicAccountMenu(source);
    }

    /** 音乐平台账号: one entry per platform with its state; choosing one offers what it supports. */
    public void showMusicAccounts() {
        if (isFinishing() || isDestroyed()) return;
        java.util.LinkedHashMap<String, CryptoUtil.LoginSession> sessions = loadMusicSessions();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "音乐平台账号");
        title.setAccessibilityHeading(true);
        addLabel(page, "登录音乐平台账号后，可按该账号的权限收听和下载。");
        for (String source : MUSIC_SOURCES) {
            CryptoUtil.LoginSession session = sessions.get(source);
            String state = session != null && session.isUsable()
                    ? "已登录" + (session.displayName.isEmpty() ? "" : "（" + session.displayName + "）")
                    : "未登录";
            Button entry = addButton(page, CryptoUtil.sourceDisplayName(source) + "：" + state);
            entry.setOnClickListener(v -> showMusicAccountMenu(source));
        }
        Button back = addButton(page, "返回我的账号");
        back.setOnClickListener(v -> {
            musicAccountsShown = false;
            showAccountPage();
        });
        currentScreen = 4;
        currentSection = 6;
        musicAccountsShown = true;
        screenSession.next();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
    }

    /** What can be done for one platform: QR login, texted-code login, binding a user id, signing out. */
    public void showMusicAccountMenu(String source) {
        if (isFinishing() || isDestroyed()) return;
        String platform = CryptoUtil.normalizeSource(source);
        CryptoUtil.LoginSession session = loadMusicSessions().get(platform);
        boolean signedIn = session != null && session.isUsable();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if ("qq".equals(platform)) {
            labels.add("QQ 扫码登录");
            actions.add(() -> showQrLogin(this, "qq", "qq_qq"));
            labels.add("微信扫码登录");
            actions.add(() -> showQrLogin(this, "qq", "qq_wechat"));
        } else if ("kg".equals(platform) || "xmla".equals(platform)) {
            labels.add("扫码登录");
            actions.add(() -> showQrLogin(this, platform, platform));
        }
        if (CryptoUtil.supportsPhoneCode(platform)) {
            labels.add("手机验证码登录");
            actions.add(() -> showPhoneLogin(platform));
        }
        if (signedIn && CryptoUtil.supportsBindUser(platform)) {
            labels.add("绑定用户资料");
            actions.add(() -> showProfileBinding(session, null, platform));
        }
        if (signedIn) {
            labels.add("退出登录");
            actions.add(() -> showDialog(dialogBuilder(this)
                    .setTitle("退出" + CryptoUtil.sourceDisplayName(platform) + "账号")
                    .setMessage("确定要退出该音乐平台账号吗？")
                    .setPositiveButton("退出", new LogoutClickListener(this, platform))
                    .setNegativeButton("取消", null)
                    .create()));
        }
        AlertDialog dialog = dialogBuilder(this)
                .setTitle(CryptoUtil.sourceDisplayName(platform) + (signedIn ? "（已登录）" : "（未登录）"))
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    /**
     * Starts a QR login (flavor names the sign-in service; ConfirmListener's 重新获取 comes back
     * here): the earlier QR login stops, QqLoginQrTask fetches the code and shows it, the poll
     * then asks every 2 s until the code is confirmed or expires.
     */
    public static void showQrLogin(MainActivity activity, String source, String flavor) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppDialog shown = activity.activeDialog;
        if (shown != null && shown.isActive()) shown.dismiss();
        activity.activeDialog = null;
        int requestId = ++activity.loginRequestId;
        activity.pendingLoginTask = null;
        QqMusicLogin previous = activity.currentSession;
        if (previous != null) previous.cancelled = true;
        // QQ's own QR login talks to QQ directly; the others go through the music API.
        QqMusicLogin qq = "qq_qq".equals(flavor) ? new QqMusicLogin() : null;
        activity.currentSession = qq;
        activity.showToast("正在获取登录二维码");
        activity.qqLoginTask = new QqLoginQrTask(activity, qq, flavor, new CryptoUtil.CookieSession(), requestId,
                CryptoUtil.normalizeSource(source));
        activity.qqLoginTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The QR code is on screen (QqLoginQrTask): its dialog is the active one and the polls begin. */
    public void onQrShown(CryptoUtil.QrChallenge challenge, TextView status, AppDialog dialog, int requestId,
            CryptoUtil.CookieSession cookies, QqMusicLogin qq) {
        activeDialog = dialog;
        scheduleQrPoll(challenge, status, dialog, requestId, cookies, qq);
    }

    /** The next poll of the QR login in 2 s, unless a newer login began or its dialog closed by then. */
    public void scheduleQrPoll(CryptoUtil.QrChallenge challenge, TextView status, AppDialog dialog, int requestId,
            CryptoUtil.CookieSession cookies, QqMusicLogin qq) {
        mainHandler.postDelayed(() -> {
            if (requestId != loginRequestId || dialog == null || !dialog.isActive()) return;
            pendingLoginTask = new LoginQrTask(requestId, status, dialog, this, challenge, cookies, qq);
            pendingLoginTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }, 2000L);
    }

    /** A QQ poll answer as a login result: confirmed (with the QQ session), expired, or still waiting. */
    public static CryptoUtil.LoginResult handleQrLogin(MainActivity activity, QqMusicLogin.QrPollResult poll) {
        if (poll.success) {
            long now = System.currentTimeMillis();
            CryptoUtil.LoginSession session = new CryptoUtil.LoginSession("qq", poll.credential, poll.uin, poll.nickname,
                    "", now, now, true);
            return new CryptoUtil.LoginResult(true, false, poll.message, session);
        }
        if (poll.needsRefresh) return new CryptoUtil.LoginResult(false, true, poll.message, null);
        return CryptoUtil.LoginResult.pending(poll.message);
    }

    /** A platform login succeeded: the session is stored, its dialog closes and the page shows it. */
    public static void finishLogin(MainActivity activity, CryptoUtil.LoginSession session, AppDialog dialog) {
        try {
            activity.saveProfile(session);
        } catch (RuntimeException e) {
            activity.showMessageDialog("登录失败", messageOr(e.getMessage(), "登录信息无法保存，请重试。"));
            return;
        }
        if (dialog != null && dialog.isActive()) dialog.dismiss();
        if (activity.activeDialog == dialog) activity.activeDialog = null;
        activity.showToast(CryptoUtil.sourceDisplayName(session.source) + "登录成功");
        activity.setLoggedIn(true);
    }

    /** 手机验证码登录 of a platform: phone, 发送验证码, code and 登录 (PhoneVerifyShowListener). */
    public void showPhoneLogin(String source) {
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = addInput(form, "验证码", android.text.InputType.TYPE_CLASS_NUMBER);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = CryptoUtil.sourceDisplayName(source) + "验证码登录";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "登录", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "发送验证码", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new PhoneVerifyShowListener(this, dialog, source, phone, new CryptoUtil.CookieSession(), code);
        dialog.show();
    }

    /**
     * 登录 of the texted-code login: the platform's sign-in service checks the code (with the
     * cookies of the send step) and answers the account's cookie, which becomes the session.
     */
    public static void submitPhoneVerification(MainActivity activity, String source, String phone, String code, String extra,
            AppDialog dialog, Button button, CryptoUtil.CookieSession cookies) {
        String platform = CryptoUtil.normalizeSource(source);
        if (!isValidPhone(phone)) {
            activity.showMessage("请输入正确的手机号");
            return;
        }
        if (!code.matches("^\\d{4,8}$")) {
            activity.showMessage("请输入短信验证码");
            return;
        }
        setButtonBusy(button, "登录", "登录中", true);
        String query = "type=" + platform + "_login_cellphone&phone=" + ApiClient.encode(phone)
                + "&captcha=" + ApiClient.encode(code) + (extra == null || extra.isEmpty() ? "" : "&userid=" + ApiClient.encode(extra));
        BackgroundExecutor.executor.execute(() -> {
            CryptoUtil.LoginSession session = null;
            Exception failure = null;
            try {
                session = CryptoUtil.createSession(platform, ApiClient.requestText(query, "", cookies));
            } catch (Exception e) {
                failure = e;
            }
            final CryptoUtil.LoginSession result = session;
            final Exception error = failure;
            activity.mainHandler.post(() -> {
                if (!activity.isDialogActive(dialog, button)) return;
                setButtonBusy(button, "登录", "登录中", false);
                if (result != null) finishLogin(activity, result, dialog);
                // The sign-in service's own word (CryptoException, e.g. a wrong code) is what the user needs.
                else activity.showMessageDialog("登录失败", error instanceof CryptoUtil.CryptoException
                        ? messageOr(error.getMessage(), "验证码登录失败，请重试。")
                        : describeError(activity, error, "验证码登录失败，请重试。"));
            });
        });
    }

    /** 绑定用户资料: the platform user id (or profile link) whose lists the app reads (ProfileDialogShowListener). */
    public void showProfileBinding(CryptoUtil.LoginSession session, Runnable onSuccess, String target) {
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText input = addInput(form, "用户 UID 或个人主页链接", android.text.InputType.TYPE_CLASS_TEXT);
        if (!session.uid.isEmpty()) input.setText(session.uid);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "绑定" + CryptoUtil.sourceDisplayName(session.source) + "用户资料";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new ProfileDialogShowListener(this, dialog, session, input, onSuccess, target);
        dialog.show();
    }

    // ---- 声音巴士 个人资料 (LoadProfileTask): the client, the profile tab's request and what it showed.
    // The 声音巴士 screen (screenMode 14) sets profileTab and raises profileRequestId for each load.

    /** The vbus.cc API client of this screen (its cookies are the signed-in 声音巴士 session's). */
    public final VBusNetworkClient voiceBusApi = new VBusNetworkClient();
    /** Raised for each profile load; an answer for an older one is dropped. */
    public int profileRequestId;
    /** The tab of the 声音巴士 personal page shown (3 = 个人资料). */
    public int profileTab;
    /** The profile last loaded for the signed-in 声音巴士 account; null before. */
    public PersonalContent.UserProfile voiceBusProfile;

    /** The profile as the personal page shows it, one item a line. */
    public static String formatProfile(PersonalContent.UserProfile profile) {
        return "昵称：" + (profile.nickname.isEmpty() ? "未设置昵称" : profile.nickname)
                + "\nUID：" + profile.uid
                + "\n用户组：" + (profile.groupName.isEmpty() ? "未提供" : profile.groupName)
                + "\n节目数量：" + profile.programCount
                + "\n专辑数量：" + profile.albumCount
                + "\n注册时间：" + (profile.createdAt.isEmpty() ? "未提供" : profile.createdAt);
    }

    /**
     * Stores the 声音巴士 login encrypted with its keystore key (the inverse of
     * AccountManager.loadSession); a failed write throws, so the caller keeps the old state.
     */
    public static void saveVoiceBusSession(MainActivity activity, VBusAccountHelper.StoredSession session) {
        VBusAccountHelper.AccountManager manager = new VBusAccountHelper.AccountManager(activity);
        synchronized (VBusAccountHelper.STORAGE_LOCK) {
            VBusAccountHelper.EncryptedBlob blob = VBusAccountHelper.encryptSession(session,
                    manager.keyProvider.getOrCreateKey(), manager.random);
            try {
                if (!manager.store.writeBlob(blob)) throw new VBusAccountHelper.AccountException("无法保存声音巴士登录信息");
            } finally {
                blob.wipe();
            }
        }
    }

    /** The same for a changed account record (a new nickname): the stored cookies stay with it. */
    public static void saveVoiceBusSession(MainActivity activity, VBusAccountHelper.AccountSession account) {
        VBusAccountHelper.StoredSession stored = new VBusAccountHelper.AccountManager(activity).loadSession();
        saveVoiceBusSession(activity, new VBusAccountHelper.StoredSession(account, stored == null ? "" : stored.cookies));
    }

    /**
     * The account page's entries into these screens (88-start's reloadAccountPage calls it once
     * P1 is in): signed out 登录 and 注册账号; signed in 账号菜单, 疯狂幸运抽 and 音乐平台账号.
     */
    public void addAccountButtons(LinearLayout page, boolean signedIn) {
        if (!signedIn) {
            addButton(page, "登录").setOnClickListener(v -> promptLogin());
            addButton(page, "注册账号").setOnClickListener(v -> showRegisterDialog());
            return;
        }
        addButton(page, "账号菜单").setOnClickListener(v -> showAccountMenu());
        addButton(page, "疯狂幸运抽").setOnClickListener(v -> showLuckyDraw());
        addButton(page, "音乐平台账号").setOnClickListener(v -> showMusicAccounts());
    }
