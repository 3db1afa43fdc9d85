/*
 * Saves profile changes off the main thread and applies the outcome on it. doInBackground posts
 * the payload to /api/profile with the account's auth token and keeps any exception in error
 * instead of throwing. onPostExecute does nothing once the dialog is inactive; otherwise it clears
 * the busy state and runs onSaved. Only while the account is still current does it store the
 * returned revision and nickname, refresh, close the dialog and confirm, or else show a failure.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Profile save task: POSTs the profile, and when the dialog and account are
 * still current, stores the confirmed revision and nickname and closes the
 * dialog on success, or reports the failure.
 */
public final class ProfileUpdateTask extends AsyncTask {
    public Exception error;
    public final MainActivity activity;
    public final MainActivity.Account account;
    public final JSONObject payload;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final Runnable onSaved;
    /**
     * One-element holder shared with the caller; slot 0 receives the server's profileRevision
     * after a save.
     */
    public final long[] revisionHolder;
    public final String fallbackNickname;
    public ProfileUpdateTask(
            final MainActivity activity,
            final MainActivity.Account account,
            final JSONObject payload,
            final AppDialog dialog,
            final LinearLayout container,
            final Runnable onSaved,
            final long[] revisionHolder,
            final String fallbackNickname) {
        this.activity = activity;
        this.account = account;
        this.payload = payload;
        this.dialog = dialog;
        this.container = container;
        this.onSaved = onSaved;
        this.revisionHolder = revisionHolder;
        this.fallbackNickname = fallbackNickname;
    }

    @Override
    public final Object doInBackground(final Object[] parameters) {
        JSONObject profile;
        try {
            final String session = activity.getAuthToken(account);
            profile = MainActivity.ApiClient.request("POST",
                    "/api/profile",
                    payload,
                    session,
                    20);
        } catch (final Exception e) {
            // The exception is kept for onPostExecute, which builds the failure message from it.
            error = e;
            profile = null;
        }
        return profile;
    }

    @Override
    public final void onPostExecute(final Object object) {
        final JSONObject profile = (JSONObject) object;
        if (!activity.isDialogActive(dialog, null)) return;
        MainActivity.setDialogBusy(dialog, container, false);
        // onSaved runs even if the account has changed, as long as the dialog is still active.
        onSaved.run();
        if (!activity.isAccountCurrent(account)) return;
        final String message;
        // Success needs no exception, a reply and ok set to true. A reply with ok but no user
        // object is still reported as a failure.
        if (error == null && profile != null && profile.optBoolean("ok")) {
            final JSONObject user = profile.optJSONObject("user");
            if (user != null) {
                // A missing profileRevision stores 0, and a missing nickname falls back to the
                // caller's value.
                revisionHolder[0] = user.optLong("profileRevision");
                activity.getSharedPreferences("jalnevia_settings", MainActivity.MODE_PRIVATE)
                        .edit()
                        .putString("user_nickname", user.optString(
                                "nickname",
                                fallbackNickname))
                        .apply();
                activity.refreshState(false);
                dialog.dismiss();
                MainActivity.onProfileSaved(activity);
                activity.showMessageDialog("修改资料", "资料已保存");
                return;
            } else message = "没有取得更新后的资料，请重新读取核对。";

        } else message = MainActivity.ApiClient.errorMessage("资料保存未完成，请重试。", error);

        activity.showMessageDialog("资料保存失败", message);
    }
}
