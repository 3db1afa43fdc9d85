/*
 * Handles a choice from a dialog of actions for one audio history record: index 0 plays it, 1
 * deletes it and 2 regenerates it. The record is looked up again by requestId in the controller's
 * current records instead of being held directly. A list that changed while the dialog was open
 * therefore only shows a status message. Delete and regenerate are allowed only for records whose
 * state is completed or failed, and both go through the controller's submitTask with an action and
 * an error callback.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.callbacks.ActionCallback;
import app.callbacks.ImportTask;
import app.callbacks.MultiCallback;
import org.json.JSONObject;

public final class RecordDeleteListener implements DialogInterface.OnClickListener {
    public final AudioTaskController source;
    public final long generation;
    public final String requestId;

    public RecordDeleteListener(AudioTaskController source, long generation, String requestId) {
        this.source = source;
        this.generation = generation;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        long generation = this.generation;
        AudioTaskController source = this.source;
        // Ignores the click when isSessionValid rejects the generation captured as the dialog was
        // built, or while the controller is busy with another task.
        if (!source.isSessionValid(generation) || source.busy) {
            return;
        }

        JSONObject record = null;
        String target = this.requestId;

        // Linear search in which the first match wins. A record with no requestId yields the empty
        // string from optString, so it matches only an empty target.
        for (JSONObject item : source.records) {
            String recordId = item.optString("requestId");
            if (target.equals(recordId)) {
                record = item;
                break;
            }
        }

        if (record == null) {
            TextSetter.setTextIfChanged(source.statusView, "这条音频记录已变化，请刷新。");
            return;
        }

        source.historyList.requestFocus();
        if (which == 0) {
            source.playWhenReady(record, true);
        } else if (which == 1) {
            String state = record.optString("state");
            String requestId = record.optString("requestId");
            // A missing state reads as the empty string, which is not in this list, so deletion is
            // refused.
            List<String> finished = Arrays.asList("completed", "failed");

            if (!finished.contains(state)) {
                TextSetter.setTextIfChanged(source.statusView, "请等待生成及结算完成后再删除音频。");
                return;
            }

            MultiCallback successCallback = new MultiCallback(source, requestId, 12);
            ActionCallback errorCallback = new ActionCallback(source, requestId, 16);
            source.submitTask(successCallback::call, errorCallback, null);
        } else if (which == 2) {
            String state = record.optString("state");
            List<String> finished = Arrays.asList("completed", "failed");

            if (!finished.contains(state)) {
                TextSetter.setTextIfChanged(source.statusView, "请等待生成及结算完成后再重新生成。");
            } else if (!record.optBoolean("canRegenerate")) {
                TextSetter.setTextIfChanged(source.statusView, "这条旧记录未保留完整提示词，无法重新生成，请重新输入提示词生成。");
            } else {
                // A non-empty pending id stored in preferences under the controller's pending key
                // blocks regeneration. The message asks the user to query that earlier task first,
                // so the same audio is not generated twice.
                String pendingId = source.prefs.getString(source.pendingKey, "");
                if (!pendingId.isEmpty()) {
                    TextSetter.setTextIfChanged(source.statusView, "请先查询原任务，避免重复生成。");
                } else {
                    // The new request gets a fresh random id, and the old record's id is passed
                    // alongside it.
                    String newRequestId = UUID.randomUUID().toString();
                    String oldRequestId = record.optString("requestId");

                    ImportTask request = new ImportTask(source, newRequestId, oldRequestId, 4);
                    RequestCallback action = new RequestCallback(source, 2);
                    source.submitTask(request, action, null);
                }
            }
        }
    }
}
