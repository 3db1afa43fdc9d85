/*
 * Fetches the startup-unavailable notice and reports one of three results. A two-element title and
 * message array means a notice should be shown. An empty array means none is configured, so the
 * cached notice is cleared. Null means a fetch error or a blank field, which leaves cached values
 * untouched.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class StartupNoticeTask extends AsyncTask<Void, Void, String[]> {
    public final MainActivity activity;

    public StartupNoticeTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final String[] doInBackground(Void[] params) {
        JSONObject config;
        try {
            config = MainActivity.ApiClient.fetchJson("GET", "/api/startup-unavailable-message",
                            null, "", 5)
                    .optJSONObject("config");
            if (config != null && config.optBoolean("configured", false)) {
                String title = config.optString("title", "").trim();
                String message = config.optString("message", "").trim();
                // A blank title or message gives null rather than an empty array, so the cached
                // notice is kept.
                return title.length() == 0 || message.length() == 0
                        ? null : new String[]{title, message};
            }
            // Also reached when the response has no config object.
            return new String[0];
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final void onPostExecute(String[] notice) {
        if (notice != null && notice.length == 0) {
            this.activity.getSharedPreferences("jalnevia_settings", 0)
                    .edit()
                    .remove("startup_unavailable_title_v1")
                    .remove("startup_unavailable_message_v1")
                    .apply();
            return;
        }
        if (notice != null && notice.length == 2) {
            this.activity.showStartupNotice(notice[0], notice[1]);
        }
    }
}
