/*
 * Save handler of the skip settings dialog. It derives the intro skip from the start point and the
 * outro skip from the end point; when both are 0 it asks to delete the shared rule instead.
 * Otherwise it checks the activity's skip-rule state still belongs to this dialog, episode and
 * index, disables the button and starts a SaveSkipSettingsTask on the thread pool with the episode
 * key, title, order and rule count.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class SkipSettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.SkipRuleState state;
    public final Button button;
    public final int start;
    public final MainActivity.TimePoint startPoint;
    public final MainActivity.TimePoint endPoint;
    public final int index;
    public final MainActivity.Episode source;
    public final AppDialog dialog;

    public SkipSettingsClickListener(MainActivity activity, MainActivity.SkipRuleState state, Button button, int start, MainActivity.TimePoint startPoint, MainActivity.TimePoint endPoint, int index, MainActivity.Episode source, AppDialog dialog) {
        this.activity = activity;
        this.state = state;
        this.button = button;
        this.start = start;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.index = index;
        this.source = source;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (!state.isOpen()) {
            return;
        }
        if (!button.isEnabled()) {
            return;
        }
        // Intro skip is start minus the start point's seconds, floored at 0: start 90 with a point
        // at 30 gives 60, a point at 120 gives 0.
        int introSkipSecond = Math.max(0, start - startPoint.seconds);
        int outroSkipSecond = endPoint.seconds;
        MainActivity activity = this.activity;
        // Zero for both means no skip at all, which is handled as deleting the rule after a
        // confirm dialog.
        if (outroSkipSecond == 0 && introSkipSecond == 0) {
            ai.onnxruntime.b_2.c(activity, activity, "删除片头片尾规则", "将删除这部剧的公共片头片尾规则，所有用户都会受到影响")
                    .setPositiveButton("确认删除", new SkipRuleDeleteConfirmListener(this))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        int position = index;
        AppDialog dialog2 = dialog;
        MainActivity.SkipRuleState ruleConfig = activity.skipRuleState;
        if (ruleConfig == null || ruleConfig.dialog != dialog2) {
            return;
        }
        MainActivity.Episode episodeSource = source;
        // Any mismatch here ends the click quietly, with no message and the button left enabled.
        if (ruleConfig.episode != episodeSource || ruleConfig.episodeIndex != position || !ruleConfig.isOpen() || !button.isEnabled()) {
            return;
        }
        // Disabled before the task starts so a second tap cannot launch a second save.
        button.setEnabled(false);
        String videoId = ruleConfig.videoId;
        String episodeSourceKey = MainActivity.episodeKey(episodeSource, position);
        String mixGuid = ruleConfig.mixGuid;
        String displayName = MainActivity.orDefault(episodeSource.title, "").trim();
        int orderMode = activity.episodeOrderMode();
        MainActivity.EpisodeList savedSkipRules = ruleConfig.episodeList;
        String episodeOrder = MainActivity.episodeOrder(savedSkipRules, orderMode);
        // The episode count of the state's list, 0 when the list or its episodes are missing.
        int savedRulesSize = 0;
        if (savedSkipRules != null && savedSkipRules.episodes != null) {
            savedRulesSize = savedSkipRules.episodes.size();
        }
        JSONObject session = activity.clientInfo();
        activity.showMessage("正在保存跳过设置");
        Button positiveButton = button;
        SaveSkipSettingsTask task = new SaveSkipSettingsTask(activity, ruleConfig, videoId, episodeSourceKey, mixGuid, displayName, episodeOrder, position, savedRulesSize, outroSkipSecond, introSkipSecond, session, positiveButton, dialog2);
        ruleConfig.task = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
