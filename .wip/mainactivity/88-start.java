import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;

    // ---- Section 88 (H6): the start after the user agreement (J1), the playback speed picker,
    // the automatic diagnostic upload (J38) and the 我的账号 page (J6/J7).

    // ---- J1: the first-start agreement and what follows it

    /**
     * The update configuration the start read (what the agreement check was given); kept so the
     * start can be resumed (continueFlow) after something interrupted it.
     */
    public ConfigParser startupConfig;

    /**
     * The agreement step of the start. With the consent stored (jalnevia_settings
     * agreement_accepted) the start goes straight on; otherwise the agreement the server
     * configures is fetched with the support contacts (CustomerSupport), and ResultHandler mode 0
     * shows it, or a retry dialog when it could not be read. The launcher calls this once the
     * update configuration is known (an empty ConfigParser when it could not be read).
     */
    public void startAgreementCheck(ConfigParser config) {
        startupConfig = config == null ? new ConfigParser() : config;
        agreementAccepted = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("agreement_accepted", false);
        if (agreementAccepted) {
            continueAfterAgreement(startupConfig);
            return;
        }
        // One load at a time: a second start (onNewIntent, a retry) joins the pending one.
        if (agreementLoading) return;
        agreementLoading = true;
        CustomerSupport support = getCustomerSupport();
        support.panelList.add(new ResultHandler(this, startupConfig, 0));
        support.requestRefresh(true);
    }

    /**
     * The rest of the start, once the agreement is accepted (or none is configured): the notice
     * the server may have for startup, and word of a newer release when the configuration names
     * one. Runs once per start; a second call (a repeated agreement result) does nothing.
     */
    public void continueAfterAgreement(ConfigParser config) {
        if (isFinishing() || isDestroyed() || startupContinued) return;
        startupContinued = true;
        startupConfig = config == null ? new ConfigParser() : config;
        new StartupNoticeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // 93-p3: the announcement board when it has news, this start's maintenance of the cache and
        // history files, and the release check (told once the screen is idle).
        applyStoredSettings();
        checkAnnouncements();
        startStartupMaintenance();
        startStartupCheck();
        int installed = currentVersionCode();
        if (startupConfig.isValid() && startupConfig.versionCode > installed) {
            String name = startupConfig.versionName.isEmpty() ? String.valueOf(startupConfig.versionCode) : startupConfig.versionName;
            // A release the installed version is below the minimum of must be installed first.
            showMessage(startupConfig.minVersionCode > installed
                    ? "发现必须安装的新版本 " + name + "，请在设置中更新后继续使用。"
                    : "发现新版本 " + name + "，可在设置中更新。");
        }
    }

    /** Set once the start went past the agreement; continueAfterAgreement runs only once. */
    public boolean startupContinued;

    /** Resumes the start where it waited (ActionRunnable2 kind 3), with the configuration it read. */
    public void continueFlow() {
        continueAfterAgreement(startupConfig);
    }

    /** The versionCode of the installed app; 0 when the package manager cannot tell. */
    public int currentVersionCode() {
        try {
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- busy state and screen refreshes (ActionRunnable2)

    // busy / setBusy(boolean): 86-lists.wip (the speed picker and ResultHandler use them).

    /** The title of the screen now shown (an in-screen dialog's title while one is open). */
    public String getTitleText() {
        CharSequence title = getTitle();
        return title == null || title.length() == 0 ? getString(R.string.app_name) : title.toString();
    }

    /**
     * Brings the shown screen up to date: the account page is rebuilt from the stored account,
     * a list screen redraws its rows, and the title follows the top dialog.
     */
    public void refreshContent() {
        if (isFinishing() || isDestroyed()) return;
        if (isAccountPageShown()) {
            reloadAccountPage();
        } else if (contentList != null && contentList.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) contentList.getAdapter()).notifyDataSetChanged();
        }
        refreshTitle();
    }

    /** Set while a coalesced refresh is posted (requestRefresh); the posted run clears it first. */
    public boolean pendingRefresh;

    /** Asks for one refresh on the main thread; requests made before it runs are merged into it. */
    public void requestRefresh() {
        if (pendingRefresh) return;
        pendingRefresh = true;
        mainHandler.post(new ActionRunnable2(this, 10));
    }

    /** The refresh a coalesced request (ActionRunnable2's default kind) runs. */
    public void refreshNow() {
        refreshContent();
    }

    /**
     * Lays the screen out again after its size or the system bars changed: the content root's
     * insets are applied anew and the focused view is kept in sight.
     */
    public void updateLayout() {
        View root = contentRoot;
        if (root == null) return;
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null) applyRootInsets(insets);
        root.requestLayout();
        onContentResized();
    }

    /**
     * Re-reads the signed-in account and the screens showing it (ActionRunnable2 kind 9); with
     * announce the screen reader is told the account state.
     */
    public void refreshState(boolean announce) {
        refreshAccount();
        if (isAccountPageShown()) reloadAccountPage();
        refreshTitle();
        if (announce) announce(savedToken().isEmpty() ? "未登录" : "已登录：" + accountLabel());
    }

    /**
     * After a login (ActionRunnable2 kind 7, posted by LoginTask2): the playback permission of the
     * new account is checked in the background and kept renewed, so members can play at once and
     * a lapsed membership is noticed. force asks the server even when a recent answer is cached.
     */
    public void updatePlayback(boolean force) {
        if (savedToken().isEmpty()) return;
        final android.content.Context app = getApplicationContext();
        PlaybackAccess.startRenewal(app);
        BackgroundExecutor.executor.execute(() -> {
            try {
                boolean allowed = PlaybackAccess.ensurePlaybackAccess(app, force);
                logEvent(app, "playback_access_checked", allowed ? "allowed" : "denied");
            } catch (Exception e) {
                // The renewal thread tries again; the player itself checks before each stream.
                logEvent(app, "playback_access_check_failed", failureDetail(e.getMessage(), "request_failed"));
            }
        });
    }

    // ---- the playback speed picker (DialogClickHandler kind 1, SpeedDialogShowListener)

    /** The preset speeds of the picker, in list order; the item after them is 自定义. */
    public static final float[] SPEED_OPTIONS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 3.0f};

    /** The playback speed chosen (1 is normal); kept in jalnevia_settings playback_speed_v1. */
    public float playbackSpeed = Float.NaN;

    /**
     * What the speed applies to: the item now playing (its ApiClient.songKey). A pick made in a
     * list opened for another item is dropped; "" while nothing plays.
     */
    public String getCurrentSpeedKey() {
        return currentStreamKey == null ? "" : currentStreamKey;
    }

    /** A speed can be chosen while an item is open in the player, playing or paused. */
    public boolean canSelectSpeed() {
        return !isFinishing() && !isDestroyed() && !getCurrentSpeedKey().isEmpty()
                && (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused());
    }

    /** The speed now chosen, as the custom input starts with it. */
    public float getCustomSpeed() {
        if (Float.isNaN(playbackSpeed)) {
            playbackSpeed = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getFloat("playback_speed_v1", 1.0f);
        }
        return playbackSpeed;
    }

    /** Chooses a speed (0.2 to 3 times) and keeps it for the next start. */
    public void setSpeed(float speed) {
        float value = Math.max(0.2f, Math.min(3.0f, speed));
        playbackSpeed = value;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putFloat("playback_speed_v1", value).apply();
    }

    /** Tells the user the speed now in force. */
    public void refreshSpeed() {
        String text = "播放速度：" + speedLabel(getCustomSpeed());
        if (statusView != null) statusView.setText(text);
        announce(text);
    }

    /** "1.5倍" for 1.5, "正常" for 1. */
    public static String speedLabel(float speed) {
        if (Math.abs(speed - 1.0f) < 0.001f) return "正常";
        String text = String.format(Locale.ROOT, "%.2f", speed).replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + "倍";
    }

    /**
     * Opens the speed list for the item now playing: the preset speeds, the current one marked,
     * then 自定义. A pick is handled by DialogClickHandler kind 1, and dropped when another item
     * plays by then.
     */
    public void showSpeedDialog() {
        if (!canSelectSpeed()) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        float current = getCustomSpeed();
        String[] items = new String[SPEED_OPTIONS.length + 1];
        int checked = -1;
        for (int i = 0; i < SPEED_OPTIONS.length; i++) {
            items[i] = speedLabel(SPEED_OPTIONS[i]);
            if (Math.abs(SPEED_OPTIONS[i] - current) < 0.001f) checked = i;
        }
        items[SPEED_OPTIONS.length] = checked < 0 ? "自定义（当前" + speedLabel(current) + "）" : "自定义";
        android.app.AlertDialog dialog = dialogBuilder(getCurrentFocus())
                .setTitle("播放速度")
                .setSingleChoiceItems(items, checked, new DialogClickHandler(this, getCurrentSpeedKey(), 1))
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    // ---- J38: the automatic diagnostic upload (DiagnosticUploadTask)

    /** Guards the marker and cursor of the automatic upload in jalnevia_settings. */
    public final Object diagnosticLock = new Object();
    /** Set while an upload task runs; a second one is not started meanwhile. */
    public boolean diagnosticUploadRunning;
    /** Failed uploads in a row (at most 10); each doubles the wait before the next. */
    public int diagnosticFailures;
    /** System.currentTimeMillis() before which no automatic upload starts; 0 for none. */
    public long nextDiagnosticTime;

    /** The user allowed the diagnostic log to be sent automatically (off unless switched on). */
    public boolean isDiagnosticEnabled() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("automatic_diagnostic_upload_v1", false);
    }

    /**
     * Switches the automatic upload on or off. Switching off forgets the upload's marker, so
     * a task still running finds itself stale and sends nothing more.
     */
    public void setDiagnosticEnabled(boolean enabled) {
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putBoolean("automatic_diagnostic_upload_v1", enabled).commit();
        if (!enabled) resetAutoUploadSession(null);
    }

    /**
     * Starts one automatic upload when it is due: switched on, signed in, none running and the
     * back-off over. The first upload of a session writes a marker line into the log; each
     * upload sends what the log holds after that line and then removes it (LogAppendTask), so
     * nothing is sent twice. Returns whether a task was started.
     */
    public boolean startDiagnosticUpload() {
        if (!isDiagnosticEnabled() || diagnosticUploadRunning || savedToken().isEmpty()
                || System.currentTimeMillis() < nextDiagnosticTime) return false;
        Account account = currentAccount();
        String marker;
        String cursor;
        synchronized (diagnosticLock) {
            SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
            marker = prefs.getString("automatic_diagnostic_marker_v1", "");
            cursor = prefs.getString("automatic_diagnostic_cursor_text_v1", "");
            if (marker.isEmpty()) {
                marker = " [diagnostic_auto_cursor] marker=" + UUID.randomUUID();
                if (!prefs.edit().putString("automatic_diagnostic_marker_v1", marker)
                        .remove("automatic_diagnostic_cursor_text_v1").commit()) return false;
                cursor = "";
                appendDiagnosticLine(getApplicationContext(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new java.util.Date()) + marker + "\n");
                // The marker line is written by the log's writer thread; the first upload waits
                // for the next turn so it finds the line there.
                nextDiagnosticTime = System.currentTimeMillis() + 60000L;
                return false;
            }
        }
        JSONObject form = clientInfo();
        try {
            form.put("reason", "automatic");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        diagnosticUploadRunning = true;
        new DiagnosticUploadTask(this, account, marker, cursor, form, "/api/diagnostics", "automatic_upload")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /** Appends text to the diagnostic log through its one pending writer (DiagnosticLog). */
    public static void appendDiagnosticLine(android.content.Context context, String line) {
        android.content.Context app = context.getApplicationContext();
        synchronized (DiagnosticLog.stateLock) {
            DiagnosticLog.DiagnosticWriter writer = DiagnosticLog.pendingWriter;
            if (writer == null) {
                writer = new DiagnosticLog.DiagnosticWriter(app, new TaskCallable(0, app));
                DiagnosticLog.pendingWriter = writer;
                DiagnosticLog.writerExecutor.execute(writer);
            }
            writer.append(line);
        }
    }

    /**
     * The marker line of the upload is no longer in the log (it was cleared or cut): this upload
     * session is over. The marker is forgotten so the next start writes a new one, at once.
     */
    public void finishDiagnosticUpload() {
        synchronized (diagnosticLock) {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .remove("automatic_diagnostic_marker_v1")
                    .remove("automatic_diagnostic_cursor_text_v1")
                    .apply();
        }
        diagnosticFailures = 0;
        nextDiagnosticTime = 0L;
    }

    /**
     * Ends the automatic upload session of a login the server refused even with a fresh token:
     * the marker is forgotten, so uploads resume with a new marker under the next login. account
     * names the login whose session it was; null ends whichever is stored.
     */
    public void resetAutoUploadSession(Account account) {
        if (account != null && !isAccountCurrent(account)) return;
        synchronized (diagnosticLock) {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .remove("automatic_diagnostic_marker_v1")
                    .remove("automatic_diagnostic_cursor_text_v1")
                    .apply();
        }
    }

    /**
     * An upload that failed for the session alone (the token was refused or expired): worth one
     * more try with a refreshed token.
     */
    public static boolean isRetryableError(Exception error) {
        if (!(error instanceof ApiClient.ApiException)) return false;
        ApiClient.ApiException api = (ApiClient.ApiException) error;
        return api.status == 401 && !"account_banned".equals(api.code)
                && !"session_replaced".equals(api.code) && !"secondary_device_disabled".equals(api.code);
    }

    /**
     * A failure that says nothing about the server: the task was superseded (a stale task throws
     * MainActivity.ApiException) or interrupted. It changes neither the failure count nor the
     * schedule.
     */
    public static boolean isFatalDiagnosticError(Exception error) {
        return error instanceof MainActivity.ApiException
                || error instanceof InterruptedException
                || error instanceof java.util.concurrent.CancellationException;
    }

    /** The detail of a failure for the log: the message, made safe and short, or fallback when blank. */
    public static String failureDetail(String message, String fallback) {
        String text = message == null ? "" : message.trim();
        return text.isEmpty() ? fallback : sanitize(truncate(200, text));
    }

    /**
     * A fresh token after the server refused usedToken: when the stored token is still the refused
     * one it is refreshed now; when another request refreshed it meanwhile, that newer token is
     * taken. reason goes into the log line.
     */
    public String refreshToken(String usedToken, String reason) throws java.io.IOException, org.json.JSONException {
        boolean stale = savedToken().equals(usedToken == null ? "" : usedToken);
        String token = SessionManager.getValidToken(SessionManager.generation, this, stale);
        logEvent(this, "token_refreshed", reason == null ? "" : reason);
        return token;
    }

    // ---- the session of an account and its expiry

    /** The server refused the session: the token is invalid, replaced or the account barred. */
    public static boolean isSessionExpired(Throwable error) {
        return AccountSessions.isAuthFailure(error);
    }

    /**
     * A request made for account found its session refused. When that login is still the stored
     * one it is signed out (AccountSessions, as for any refused token) and the user is told;
     * a reply for an earlier login changes nothing.
     */
    public void handleSessionExpired(Account account) {
        if (account == null || !isAccountCurrent(account)) return;
        String token = savedToken();
        if (token.isEmpty()) return;
        ApiClient.ApiException refused = new ApiClient.ApiException(401, "unauthorized", "登录已失效，请重新登录。");
        AccountSessions.logoutOnAuthError(getApplicationContext(), token, refused);
        showMessage("登录已失效，请重新登录。");
        refreshState(false);
    }

    // ---- 我的账号 (screen 4): the account page, section 3

    /** The login the account page was built for; null until it was first shown. */
    public Account currentAccount;

    /** Takes a new snapshot of the signed-in account (after a login, a logout or a refresh). */
    public void refreshAccount() {
        currentAccount = currentAccount();
    }

    /** The account page (我的账号, section 3 of screen 4) is the screen shown. */
    public boolean isAccountPageShown() {
        return currentScreen == 4 && currentSection == 3 && accountPage != null;
    }

    /**
     * The 我的账号 screen is shown for the login account was taken for: dialogs opened from it (the
     * points page) act only then.
     */
    public boolean isAccountPageActive(Account account) {
        return isAccountCurrent(account) && currentScreen == 4;
    }

    /** A profile form may be edited: its login is still the signed-in one. */
    public boolean canEditAccount(Account account) {
        return isAccountCurrent(account) && !savedToken().isEmpty();
    }

    /** The account page's view while it is shown; null before. */
    public LinearLayout accountPage;

    /** "昵称（手机号）" of the signed-in user, or the phone alone. */
    public String accountLabel() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String nickname = prefs.getString("user_nickname", "").trim();
        String phone = savedPhone();
        return nickname.isEmpty() ? phone : nickname + "（" + phone + "）";
    }

    /** Opens the 我的账号 page for the signed-in account. */
    public void showAccountPage() {
        refreshAccount();
        currentScreen = 4;
        currentSection = 3;
        screenSession.next();
        reloadAccountPage();
    }

    /**
     * Builds the account page from the stored account: who is signed in, the membership and
     * what it allows, with 刷新 (re-reads the account) and 退出账号; signed out, it says so.
     */
    public void reloadAccountPage() {
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "我的账号");
        title.setAccessibilityHeading(true);
        if (savedToken().isEmpty()) {
            addLabel(page, "尚未登录。登录后可同步歌单、收藏和播放记录。");
        } else {
            addLabel(page, "账号：" + accountLabel());
            boolean vip = prefs.getBoolean("user_is_vip", false);
            String vipText = prefs.getString("user_vip_text", "").trim();
            long expires = prefs.getLong("user_vip_expires_at", 0L);
            addLabel(page, vip ? "会员：" + (vipText.isEmpty() ? "有效，到期：" + formatExpiry(expires) : vipText) : "会员：未开通");
            if (prefs.getBoolean("user_is_manager", false)) addLabel(page, "身份：管理员");
            Button refresh = addButton(page, "刷新账号信息");
            // Re-reads the account from the server (a membership granted meanwhile), then redraws.
            refresh.setOnClickListener(v -> {
                Account account = currentAccount();
                BackgroundExecutor.executor.execute(() -> {
                    try {
                        refreshAccount(true);
                    } catch (Exception e) {
                        mainHandler.post(() -> {
                            if (isSessionExpired(e)) handleSessionExpired(account);
                            else showToast("账号状态刷新失败：" + messageOr(e.getMessage(), "请稍后再试"));
                        });
                    }
                });
            });
            Button logout = addButton(page, "退出账号");
            logout.setOnClickListener(new LogoutClickListener3(this));
        }
        addAccountButtons(page, !savedToken().isEmpty());
        Button back = addButton(page, "返回主菜单");
        back.setOnClickListener(v -> {
            accountPage = null;
            returnToMainMenu();
        });
        accountPage = page;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
    }

    /**
     * A looked-up user (管理中心 history, ChapterLoader) shown in the row that was chosen: its
     * text and spoken label become the user's phone, nickname and membership.
     */
    public void bindUserInfo(JSONObject user, View view) {
        if (user == null || view == null) return;
        String text = "手机号：" + user.optString("phone") + "，昵称：" + user.optString("nickname")
                + "，" + (user.optBoolean("isVip") ? "VIP到期：" + formatExpiry(user.optLong("vipExpireAt")) : "非VIP");
        if (view instanceof TextView) ((TextView) view).setText(text);
        view.setContentDescription(text);
        requestFocusFor(view);
    }

    /**
     * 附属设备 (管理中心): moves the chosen device of user to the other platform (安卓 / 电脑) after
     * a confirmation; status is the device summary the dialog loaded. On success the device list
     * is loaded again (reload); after any outcome onFail restores the form when it failed.
     */
    public void applyAccountBinding(AppDialog dialog, LinearLayout form, TextView status, JSONObject user, Account account,
            JSONObject summary, JSONObject device, Runnable reload, Runnable onFail) {
        if (!dialog.isActive()) return;
        if (!isAccountCurrent(account)) {
            showInactive(form);
            TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
            return;
        }
        boolean desktop = "desktop".equals(device.optString("platform"));
        String target = desktop ? "安卓" : "电脑";
        String warning = "将" + device.optString("label", "附属设备") + "改为" + target + "设备"
                + (summary.optString("parentLabel").isEmpty() ? "" : "（主账号：" + summary.optString("parentLabel") + "）")
                + "，该设备当前的登录将失效。";
        confirmUserAction(user, "修改附属设备平台", warning, status, () -> {
            try {
                JSONObject body = new JSONObject()
                        .put("parentPhone", user.optString("phone"))
                        .put("userId", user.optLong("id"))
                        .put("action", "update")
                        .put("deviceId", device.optString("id"))
                        .put("platform", desktop ? "android" : "desktop");
                submitUserAction(dialog, form, status, "users/secondary-devices", body, result -> reload.run(), onFail, user);
            } catch (org.json.JSONException e) {
                TextSetter.setTextIfChanged(status, "目标用户无效，请重新查询。");
            }
        });
    }

    /**
     * The next check of the 疯狂幸运抽 switch for the account menu list (BackgroundTask kind 3,
     * posted by ToggleListCallback every 5 s): asks the server whether the draw is open and hands
     * the answer to a new ToggleListCallback, which shows or hides the entry and schedules the
     * check after this one. items is the list's entries; requestId ties the chain to its list.
     */
    public void fillVersionList(ListView list, ArrayList items, long requestId) {
        if (isFinishing() || isDestroyed() || list == null) return;
        Account account = currentAccount != null ? currentAccount : currentAccount();
        BackgroundExecutor.executor.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            try {
                result = ApiClient.request("GET", "/api/lucky-draw/status", null, getAuthToken(account), 10);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject reply = result;
            final Exception error = failure;
            mainHandler.post(() -> new ToggleListCallback(this, requestId, list, account, items).onComplete(reply, error));
        });
    }

    // ---- 权限设置: the state of each permission (PermissionPanel.showStatus and the permission buttons)

    /**
     * The state of one item of the permission page, as its code says which: 1 notifications,
     * 2 file access, 3 exact alarms, 4/5 battery optimisation (not) ignored, 6 installing
     * updates, 7 full-screen reminders, 8 showing over other apps, anything else the general
     * note. The answer's code is 6 when the permission is missing (a request is worth making),
     * 0 otherwise; its text is what the page shows.
     */
    public PermissionHelper.PermissionStatus getPermissionStatus(int item) {
        String name;
        boolean allowed;
        switch (item) {
            case 1: {
                name = "通知";
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                allowed = manager != null && manager.areNotificationsEnabled()
                        && (android.os.Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED);
                break;
            }
            case 2:
                name = "文件访问";
                allowed = hasStorageAccess();
                break;
            case 3: {
                name = "精确计时提醒";
                AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                allowed = android.os.Build.VERSION.SDK_INT < 31 || alarms != null && alarms.canScheduleExactAlarms();
                break;
            }
            case 4:
            case 5: {
                name = "后台运行";
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                allowed = power != null && power.isIgnoringBatteryOptimizations(getPackageName());
                break;
            }
            case 6:
                name = "安装更新";
                allowed = getPackageManager().canRequestPackageInstalls();
                break;
            case 7: {
                name = "全屏提醒";
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                allowed = android.os.Build.VERSION.SDK_INT < 34 || manager != null && manager.canUseFullScreenIntent();
                break;
            }
            case 8:
                name = "显示在其他应用上层";
                allowed = Settings.canDrawOverlays(this);
                break;
            default:
                return new PermissionHelper.PermissionStatus(0, "已返回，请查看各项权限的实际状态；系统未提供查询的权限需在系统页面自行核对。");
        }
        return new PermissionHelper.PermissionStatus(allowed ? 0 : 6,
                name + "：" + (allowed ? "已允许。" : "未允许。可再次设置，或使用下方好追应用详情入口。"));
    }

    // ---- 好追时钟: 添加计时项目 from the empty project picker (TaggedClickListener kind 1)

    /**
     * The project picker had no project and was closed by its 添加计时项目 button: 好追时钟 opens
     * on its project tab with the form for a new project.
     */
    public void afterDialogDismiss() {
        if (isFinishing() || isDestroyed()) return;
        timerPage = new TimerPage(this);
        timerPage.showTab(0);
        timerPage.showProjectDialog(null);
    }
