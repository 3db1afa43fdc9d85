/*
 * Builds the save request on a worker thread from the open rule state's episode list and the
 * dialog's values, and finishes on the main thread. doInBackground keeps any thrown error in error
 * and the parsed rule list in rules, then returns the server answer, or null on failure.
 * onPostExecute frees ruleState.task and turns the button back on. It then either reports the
 * failure, passing an expired login to the session handler, or installs the rules and closes the
 * dialog. A null result with no error means the task stopped before sending, so nothing is shown.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Saves the intro/outro skip setting of one video (片头片尾规则, shared by every episode of it)
 * with the signed-in account (POST /api/skip-rules), then keeps the rule list the server answers.
 * Started by SkipSettingsClickListener; the rule state it belongs to must still be open when the
 * answer comes, or nothing on screen changes.
 */
public final class SaveSkipSettingsTask extends AsyncTask<Void, Void, JSONObject> {
    public final MainActivity activity;
    public final MainActivity.SkipRuleState ruleState;
    public final String videoId;
    public final String episodeKey;
    public final String mixGuid;
    public final String videoTitle;
    public final String episodeOrder;
    public final int episodeIndex;
    public final int episodeCount;
    public final int endingSeconds;
    public final int openingSeconds;
    public final JSONObject client;
    public final Button button;
    public final AppDialog dialog;
    /**
     * Written on the worker thread and read in onPostExecute; set only when building, sending or
     * parsing threw.
     */
    public Throwable error;
    public ArrayList<Rules.SkipRule> rules;

    public SaveSkipSettingsTask(MainActivity activity, MainActivity.SkipRuleState ruleState, String videoId, String episodeKey,
            String mixGuid, String videoTitle, String episodeOrder, int episodeIndex, int episodeCount, int endingSeconds,
            int openingSeconds, JSONObject client, Button button, AppDialog dialog) {
        this.activity = activity;
        this.ruleState = ruleState;
        this.videoId = videoId;
        this.episodeKey = episodeKey;
        this.mixGuid = mixGuid;
        this.videoTitle = videoTitle;
        this.episodeOrder = episodeOrder;
        this.episodeIndex = episodeIndex;
        this.episodeCount = episodeCount;
        this.endingSeconds = endingSeconds;
        this.openingSeconds = openingSeconds;
        this.client = client;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final JSONObject doInBackground(Void... ignored) {
        try {
            // A closed rule state or a cancelled task sends nothing and leaves error null, so no
            // message appears later.
            if (!ruleState.isOpen() || isCancelled()) return null;
            MainActivity.EpisodeList list = ruleState.episodeList;
            // With no episode list, the detail URL, title, source key and title match are all
            // derived from empty strings.
            String detailUrl = list == null ? "" : list.detailUrl;
            JSONObject body = new JSONObject();
            body.put("sourceKey", Rules.sourceKeyFromUrl(detailUrl));
            body.put("detailUrl", detailUrl);
            body.put("videoTitle", list == null ? "" : list.title);
            body.put("titleContains", Rules.normalizeTitle(list == null ? "" : list.title));
            // Seconds on the dialog, milliseconds on the server.
            body.put("openingMs", Math.max(0, openingSeconds) * 1000L);
            // Negative values go out as 0: endingSeconds 75 becomes 75000 ms, and -3 becomes 0.
            body.put("endingMs", Math.max(0, endingSeconds) * 1000L);
            body.put("videoId", videoId == null ? "" : videoId);
            body.put("mixGuid", mixGuid == null ? "" : mixGuid);
            body.put("episodeKey", episodeKey);
            body.put("episodeTitle", videoTitle);
            body.put("episodeOrder", episodeOrder);
            body.put("episodeIndex", episodeIndex);
            body.put("episodeCount", episodeCount);
            // The client object is added only when one was given; otherwise the key is absent from
            // the body.
            if (client != null) body.put("client", client);
            JSONObject answer = MainActivity.ApiClient.request("POST", "/api/skip-rules", body, activity.requireSessionKey(), 20);
            // Rules are parsed from the whole answer's text; a parse failure lands in the catch
            // and counts as a failed save.
            rules = Rules.parseRules(answer.toString());
            return answer;
        } catch (Throwable e) {
            error = e;
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject result) {
        // Clears the running-task slot only while it still holds this task, so a newer save
        // started meanwhile keeps its slot.
        if (ruleState.task == this) ruleState.task = null;
        // A dialog closed meanwhile (or replaced by another episode's) is left alone.
        if (!ruleState.isOpen() || activity.skipRuleState != ruleState) return;
        // Turned on again before any outcome branch, so a failed save can be retried from the same
        // dialog.
        button.setEnabled(true);
        if (result == null) {
            if (error == null) return;
            if (MainActivity.isLoginExpired(error)) {
                activity.handleSessionExpired(activity.currentAccount());
                return;
            }
            activity.showMessage("保存跳过设置失败：" + MainActivity.messageOr(error.getMessage(), "请稍后重试"));
            return;
        }
        // A null rule list becomes an empty one, so videoSkipRules is never set to null here.
        activity.videoSkipRules = rules == null ? new ArrayList<>() : rules;
        if (dialog != null) dialog.dismiss();
        // The message shows the seconds as given to the task, not the clamped values that were
        // sent.
        activity.showMessage("已保存跳过设置：片头" + openingSeconds + "秒，片尾" + endingSeconds + "秒。");
    }
}
