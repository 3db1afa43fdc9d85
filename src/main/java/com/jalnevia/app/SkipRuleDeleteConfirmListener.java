/*
 * Confirm handler for deleting a show's skip rule: it starts a DeleteSkipRulesTask on the thread
 * pool only if the activity's skip-rule state still belongs to this dialog, episode and index and
 * is open.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONObject;

public final class SkipRuleDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final SkipSettingsClickListener listener;

    public SkipRuleDeleteConfirmListener(SkipSettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SkipSettingsClickListener l = listener;
        MainActivity activity = l.activity;
        int position = l.index;
        MainActivity.Episode source = l.source;
        AppDialog dialog2 = l.dialog;
        Button positiveButton = l.button;
        MainActivity.SkipRuleState currentState = activity.skipRuleState;
        if (currentState != null && currentState.dialog == dialog2 && currentState.episode == source && currentState.episodeIndex == position && currentState.isOpen()) {
            // The enabled positive button is the guard: disabling it before starting makes a
            // second confirm a no-op while the task runs.
            if (positiveButton != null && positiveButton.isEnabled()) {
                positiveButton.setEnabled(false);
                String videoId = currentState.videoId;
                String mixGuid = currentState.mixGuid;
                JSONObject session = activity.clientInfo();
                activity.showMessage("正在删除片头片尾规则");
                DeleteSkipRulesTask task = new DeleteSkipRulesTask(activity, currentState, videoId, mixGuid, session, positiveButton, dialog2);
                // The state keeps a reference to the running task.
                currentState.task = task;
                // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing
                // on the serial default.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }
}
