/*
 * Runs one login request off the main thread, then on the main thread handles one of four
 * outcomes: a stale result, a failure, a device-selection request, or a completed login. A result
 * counts only while its requestId matches the activity's current login attempt and its dialog is
 * still the one held by loginDialogHolder. Failures are reduced to a fixed set of labels and
 * logged before the user sees an error. Success stores the tokens and user fields, bumps the
 * session generation, refreshes the screens, and saves or clears the remembered password.
 */
package com.jalnevia.app;

import java.util.Arrays;

public final class LoginTask2 extends android.os.AsyncTask {
    /**
     * Set by doInBackground when the login call throws, and read by onPostExecute. It stays null
     * when no exception occurred.
     */
    public java.lang.Exception error;
    public final MainActivity activity;
    public final java.lang.String username, password;
    public final org.json.JSONObject payload;
    /**
     * The constructor fixes this to true, so login always receives true and every failure log
     * reports replaceDevice=true.
     */
    public final boolean replaceDevice;
    public final java.lang.String deviceId;
    public final long requestId;
    public final AppDialog dialog;
    public final android.widget.Button loginButton;
    /**
     * Compared against SystemClock.elapsedRealtime, so it must come from that clock. It gives the
     * duration logged for business and unknown failures.
     */
    public final long startedAt;
    public final boolean rememberPassword;

    public LoginTask2(MainActivity activity, java.lang.String username, java.lang.String password, org.json.JSONObject payload, java.lang.String deviceId, long requestId, AppDialog dialog, android.widget.Button loginButton, long startedAt, boolean rememberPassword) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.payload = payload;
        this.replaceDevice = true;
        this.deviceId = deviceId;
        this.requestId = requestId;
        this.dialog = dialog;
        this.loginButton = loginButton;
        this.startedAt = startedAt;
        this.rememberPassword = rememberPassword;
    }

    @Override
    public final Object doInBackground(Object[] unused) {
        org.json.JSONObject accepted = null;
        try {
            accepted = MainActivity.ApiClient.login(this.username, this.password,
                    this.deviceId, this.payload, this.replaceDevice);
        }
        catch (Exception ex) {
            this.error = ex;
        }
        return accepted;
    }

    @Override
    public final void onPostExecute(Object result) {
        org.json.JSONObject response = (org.json.JSONObject)result;
        MainActivity activity = this.activity;
        long before = activity.currentLoginAttempt().id;
        // A newer login attempt or another dialog has taken over.
        if (before != this.requestId || activity.loginDialogHolder.current() != this.dialog) {
            // A stale result is neither shown nor logged. The dialog's busy state is reset only if
            // that dialog is still active.
            if (this.activity.isDialogActive(this.dialog, this.loginButton)) {
                AppDialog popup = this.dialog;
                android.widget.Button button = this.loginButton;
                MainActivity.setLoginBusy(popup, button, false);
            }
            return;
        }
        // A null response, or one without ok=true, is a failure, whether it came from an exception
        // or from a server reply.
        if (response == null || !response.optBoolean("ok", false)) {
            MainActivity value = this.activity;
            java.lang.Throwable cause = this.error;
            boolean replace = this.replaceDevice;
            long started = this.startedAt;
            // Both ends are clamped at zero, so a missing start time never gives a negative
            // duration.
            long duration = java.lang.Math.max(0L,
                    android.os.SystemClock.elapsedRealtime() - java.lang.Math.max(0L, started));
            java.lang.String networkType = value.networkType();
            java.lang.String version = new java.lang.StringBuilder().append(value.versionName()).append("/")
                    .append(value.currentVersionCode()).toString();
            java.lang.Class cardClass = MainActivity.ApiClient.StageException.class;
            MainActivity.ApiClient.StageException cardStage = null;
            MainActivity.ApiClient.ApiException cardBusiness = null;
            // Walks at most 8 links of the cause chain. The first StageException stops the walk.
            // The first ApiException is remembered but the walk goes on, so a StageException
            // wrapped inside an ApiException still classifies the failure as network.
            for (int depth = 0; cause != null && depth < 8; ++depth) {
                if (cardClass.isInstance(cause)) {
                    cardStage = (MainActivity.ApiClient.StageException)cause;
                    break;
                }
                if (cause instanceof MainActivity.ApiClient.ApiException && cardBusiness == null) {
                    cardBusiness = (MainActivity.ApiClient.ApiException)cause;
                }
                cause = cause.getCause();
            }
            java.lang.String failureKind;
            java.lang.String stage;
            int attempts;
            long elapsed;
            java.lang.String businessCode;
            int status;
            if (cardStage != null) {
                failureKind = "network";
                // Network attempts are clamped to 0..4, so a reported 7 logs as 4. Any stage
                // outside the three known names logs as unknown.
                attempts = java.lang.Math.max(0, java.lang.Math.min(4, cardStage.attempts));
                stage = cardStage.stage;
                stage = (stage == null ? "" : stage).trim();
                if (!"pre_request".equals(stage) && !"budget_exhausted".equals(stage) &&
                        !"interrupted".equals(stage)) stage = "unknown";
                elapsed = java.lang.Math.max(0L, cardStage.elapsedMs);
                businessCode = "";
                status = 0;
            } else if (cardBusiness != null) {
                failureKind = "business";
                // Business attempts are clamped to 1..4, so 0 logs as 1 and 9 logs as 4. Server
                // codes collapse to bad_credentials, device_limit or other, and a negative HTTP
                // status logs as 0.
                attempts = java.lang.Math.max(1, java.lang.Math.min(4, cardBusiness.attempts));
                stage = "http_response";
                elapsed = java.lang.Math.max(0L, duration);
                java.lang.String code = cardBusiness.code;
                code = (code == null ? "" : code).trim();
                if ("invalid_credentials".equals(code) || "bad_credentials".equals(code))
                    businessCode = "bad_credentials";
                else if ("device_limit".equals(code)) businessCode = "device_limit";
                else businessCode = "other";
                status = java.lang.Math.max(0, cardBusiness.httpStatus);
            } else {
                // With no classifiable cause, including an ok=false reply with no exception, the
                // failure logs as unknown with zero attempts.
                failureKind = "unknown";
                stage = "unknown";
                attempts = 0;
                elapsed = java.lang.Math.max(0L, duration);
                businessCode = "";
                status = 0;
            }
            // Lowercased with Locale.US so the case mapping does not vary with the device locale,
            // then forced to one of seven known labels.
            networkType = networkType.trim().toLowerCase(java.util.Locale.US);
            if (!"wifi".equals(networkType) && !"cellular".equals(networkType) &&
                    !"ethernet".equals(networkType) && !"vpn".equals(networkType) &&
                    !"none".equals(networkType) && !"other".equals(networkType) &&
                    !"unknown".equals(networkType)) networkType = "unknown";
            java.lang.String extra = new java.lang.StringBuilder()
                    .append("failureKind=").append(failureKind)
                    .append(", attempts=").append(attempts)
                    .append(", stage=").append(stage)
                    .append(", elapsedMs=").append(elapsed)
                    .append(", network=").append(networkType).toString();
            // businessCode is appended only for business failures, while httpStatus, replaceDevice
            // and appVersion are always present.
            if (cardBusiness != null)
                extra = extra + ", businessCode=" + businessCode;
            extra = extra + ", httpStatus=" + status + ", replaceDevice=" + replace +
                    ", appVersion=";
            // The businessCode variable is reused for the version string. It must be 1 to 40
            // letters, digits, dots, underscores, slashes or hyphens: 2.4.1/57 passes, while a
            // value containing a space logs as unknown.
            businessCode = (version == null ? "" : version).trim();
            if (!businessCode.matches("^[0-9A-Za-z._/-]{1,40}$")) businessCode = "unknown";
            extra = extra + businessCode;
            if (extra.length() > 0)
                MainActivity.logEvent(value, "account_login_failed", extra);
            // The failure is logged even when the dialog is gone. Only the user-facing error needs
            // the dialog still active.
            if (!this.activity.isDialogActive(this.dialog, this.loginButton)) return;
            AppDialog popup = this.dialog;
            android.widget.Button button = this.loginButton;
            MainActivity.setLoginBusy(popup, button, false);
            // A credential error closes the login dialog and shows the server's message. Other
            // errors leave the dialog open and go through showDialogError with a described
            // message.
            if (MainActivity.isCredentialError(this.error)) {
                if (this.dialog != null) this.dialog.dismiss();
                this.activity.showCredentialError(((MainActivity.ApiClient.ApiException)this.error).getMessage());
            }
            else {
                java.lang.String message = MainActivity.ApiClient.describeError("登录暂时不可用，请稍后重试。", this.error);
                this.activity.showDialogError(this.loginButton, this.dialog, "登录失败", message);
            }
            return;
        }
        if (!this.activity.isDialogActive(this.dialog, this.loginButton)) return;
        if (response.optBoolean("requiresDeviceSelection", false)) {
            // Let the user choose which device slot this login takes.
            MainActivity host = this.activity;
            AppDialog popup = this.dialog;
            android.widget.Button button = this.loginButton;
            try {
                // LoginSession parses the response. A malformed device list throws into the catch
                // below, which resets the busy state and reports an invalid list.
                LoginSession selection = new LoginSession(response);
                android.widget.LinearLayout layout = new android.widget.LinearLayout(host);
                layout.setOrientation(1);
                host.addLabel(layout,
                        "登录账号：" + selection.accountLabel
                        + "\n请选择这台设备的登录身份。选择已占用的名额会让原设备下线，另一平台不受影响。");
                android.widget.ListView deviceList = new android.widget.ListView(host);
                deviceList.setChoiceMode(1);
                deviceList.setContentDescription("登录设备");
                deviceList.setAdapter(new android.widget.ArrayAdapter(host, android.R.layout.simple_list_item_single_choice,
                        selection.deviceLabels));
                layout.addView(deviceList,
                        new android.widget.LinearLayout.LayoutParams(-1, host.dp(java.lang.Math.min(320, selection.deviceIds.length * 64))));
                // Holds the selected row index, starting at -1 for none. A one-element array lets
                // the show listener share it.
                int[] chosen = {-1};
                AppDialog.Builder builder = new AppDialog.Builder(host);
                builder.title = "选择登录设备";
                builder.view = layout;
                builder.setButton(-1, "登录所选设备", null);
                builder.setButton(-2, "取消", null);
                AppDialog picker = new AppDialog(builder);
                picker.cancelListener = new DeviceSelectionCancelListener(host, popup, button);
                picker.dismissListener = new DialogDismissListener2(host, popup, button);
                // The original login dialog and button go to all three listeners, and the busy
                // state is not reset on this path.
                picker.showListener = new DialogShowListener4(host, picker, deviceList, chosen, selection,
                        this.requestId, popup, button, this.username, this.password);
                picker.show();
            }
            catch (Exception ex) {
                MainActivity.setLoginBusy(popup, button, false);
                host.showDialogError(button, popup, "登录失败", "登录设备列表无效，请重新登录。");
            }
            return;
        }
        org.json.JSONObject user = response.optJSONObject("user");
        MainActivity owner = this.activity;
        java.lang.String rememberedUsername = this.username;
        java.lang.String token = response.optString("token", "");
        java.lang.String refreshToken = response.optString("refreshToken", "");
        long expiry = response.optLong("expiresAt", 0L);
        String nickname = user == null ? "" : MainActivity.displayName(user.optString("nickname", ""), user);
        // Preference writes and the in-memory session reset happen under SessionManager.prefsLock,
        // so other holders of that lock never see them half done. A failed commit is logged, but
        // the login still proceeds.
        synchronized (SessionManager.prefsLock) {
            android.content.SharedPreferences.Editor editor = owner.getSharedPreferences("jalnevia_settings", 0).edit()
                    .putString("username", rememberedUsername == null ? "" : rememberedUsername).putString("user_nickname", MainActivity.valueOrDefault(nickname, "")).putString("user_token", token)
                    .putString("user_refresh_token", refreshToken).putLong("user_token_expires_at", expiry).putLong("user_last_refresh_at_ms", java.lang.System.currentTimeMillis());
            MainActivity.putUserFields(editor, user);
            if (!editor.commit()) MainActivity.logEvent(owner, "session_save_failed", "login");
            owner.clearUserData();
            AppUtils.updateUser(token, user);
            TimeConstants.reset();
            owner.sessionGeneration += 1L;
            // Each login bumps the generation and changes the key: generation 4 becomes session:5.
            // Cached session data is then invalidated.
            owner.sessionKey = new java.lang.StringBuilder().append("session:").append(owner.sessionGeneration).toString();
            owner.sessionCache.invalidate();
        }
        owner.mainHandler.post(new ActionRunnable2(owner, 7));
        owner.mainHandler.post(new MainActivityTask(owner, 3));
        owner.mainHandler.post(new ActivityActionRunnable(owner, 4));
        owner.mainHandler.post(new ActionRunnable2(owner, 8));
        owner.mainHandler.post(new MainActivityTask(owner, 4));
        owner.refreshState(false);
        owner.refreshContent();
        owner.updateState(false);
        owner.refreshTitle();
        // Sync starts only with a saved phone and a logged-in state. Otherwise any pending sync
        // future is taken under syncLock and cancelled outside it, with interruption allowed.
        if (!owner.savedPhone().isEmpty() && AppUtils.isLoggedIn(owner)) owner.startSync(false);
        else {
            java.util.concurrent.Future future;
            synchronized (owner.syncLock) {
                future = owner.takeSyncFuture();
            }
            if (future != null) future.cancel(true);
        }
        RememberedLoginStore remember = new RememberedLoginStore(this.activity);
        boolean credentialResult;
        if (this.rememberPassword) {
            java.lang.String account = this.username;
            java.lang.String secret = this.password;
            byte[] stored = null;
            try {
                // An empty username or password is not saved, and the remembered entry is cleared
                // instead.
                if (account != null && !account.isEmpty() && secret != null && !secret.isEmpty()) {
                    stored = new org.json.JSONObject().put("username", account).put("password", secret).toString().getBytes(
                            java.nio.charset.StandardCharsets.UTF_8);
                    javax.crypto.Cipher encryptor = javax.crypto.Cipher.getInstance(
                            "AES/GCM/NoPadding");
                    // AES-GCM with KEY as associated data. Decryption must supply the same KEY, or
                    // authentication fails.
                    encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, ((ai.onnxruntime.providers.c_2) remember.cipher).get());
                    encryptor.updateAAD(RememberedLoginStore.KEY);
                    byte[] ciphertext = encryptor.doFinal(stored);
                    // The envelope holds version 1, the GCM IV and the ciphertext, Base64-encoded
                    // without line wraps. clear() before putString leaves it as the only entry in
                    // that store.
                    java.lang.String envelope = new org.json.JSONObject().put("version", 1).put(
                            "iv", android.util.Base64.encodeToString(encryptor.getIV(), 2)).put(
                            "ciphertext", android.util.Base64.encodeToString(ciphertext, 2)).toString();
                    credentialResult = remember.prefs.edit().clear().putString("encrypted", envelope).commit();
                }
                else credentialResult = remember.clearLogin();
            }
            catch (Exception ignored) {
                // Saving failed: drop any stale entry and still report the failure.
                remember.clearLogin();
                credentialResult = false;
            }
            finally {
                // Wipe the plaintext credentials from memory.
                if (stored != null)
                    Arrays.fill(stored, (byte)0);
            }
        }
        else credentialResult = remember.clearLogin();
        // A failed password save or clear is reported only after the login has already taken
        // effect.
        this.activity.loginDialogHolder.clear();
        if (!credentialResult)
            this.activity.showMessageDialog("记住密码", "登录成功，但保存或清除已记住的密码失败，请重试。");
        this.activity.showToast("登录成功");
        this.activity.onLoginSucceeded();
        this.activity.closeLoginPanel();
        int selectedTab = this.activity.currentScreen;
        int current = this.activity.currentSection;
        // Content is reloaded only when screen 1 is shown outside section 3.
        if (selectedTab == 1 && current != 3) this.activity.reloadContent(true);
    }
}
