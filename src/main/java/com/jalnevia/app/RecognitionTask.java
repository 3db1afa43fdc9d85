package com.jalnevia.app;

import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs one of several jobs picked by kind. owner, payload, extra and token change meaning per kind
 * and are cast to match.
 */
public final class RecognitionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int token;
    public final Object extra;

    public RecognitionTask(int token, int kind, Object owner, Object payload, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.token = token;
        this.extra = extra;
    }

    public RecognitionTask(MainActivity activity, int token, Object payload, Serializable extra, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.token = token;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Kind 4 has no case of its own and is handled by the default branch, as is any kind outside 0
     * to 3.
     */
    public RecognitionTask(int token, MainActivity.AnalysisSession session, SongRecognitionActivity activity, byte[] audioData) {
        this.kind = 4;
        this.owner = activity;
        this.payload = session;
        this.extra = audioData;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                FileImportHost owner = (FileImportHost) this.owner;
                FileImportHost.ImportAction action = (FileImportHost.ImportAction) this.payload;
                int token = this.token;
                Runnable successCallback = (Runnable) this.extra;
                Handler handler = owner.handler;
                // The action runs on the thread calling run(). Only its success or failure is
                // posted back to the owner's handler, each carrying the token.
                try {
                    action.run();
                    handler.post(new Callbacks.ActionRunnable(owner, token, successCallback, 7));
                } catch (Exception e) {
                    handler.post(new FileLoadResultRunnable(owner, token, 1));
                }
            }
            case 1 -> {
                MainActivity activity = (MainActivity) this.owner;
                int taskRevision = this.token;
                MainActivity.AccountInfo account = (MainActivity.AccountInfo) this.payload;
                String message = (String) this.extra;
                // The toast is dropped if the generation moved on, the account changed, the UI is
                // hidden or the activity is ending.
                if (taskRevision != AccessibilityHelper.generation) return;
                if (!activity.isCurrentAccount(account)) return;
                if (!activity.uiVisible) return;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                AccessibilityHelper.showToast(activity, message);
            }
            case 2 -> {
                MainActivity activity = (MainActivity) this.owner;
                int taskRevision = this.token;
                String userId = (String) this.payload;
                Exception error = (Exception) this.extra;
                if (taskRevision != activity.liveConfigGeneration) return;
                if (!activity.isCurrentUser(userId)) return;
                boolean succeeded = error == null;
                if (taskRevision != activity.liveConfigGeneration) return;
                // This line is reached only for the current generation and user, so a stale
                // completion never resets liveConfigAttempt.
                activity.liveConfigAttempt = -1;
                String status;
                if (succeeded) {
                    LiveSourceList sources = activity.liveSources;
                    boolean anyUnavailable = false;
                    if (sources != null) {
                        synchronized (sources) {
                            for (int index = 0; index < sources.entries.length(); index++) {
                                // An entry without an "available" field counts as available.
                                if (!sources.entries.optJSONObject(index).optBoolean("available", true)) {
                                    anyUnavailable = true;
                                    break;
                                }
                            }
                        }
                    }
                    status = anyUnavailable
                            ? "部分直播来源暂不可用，将自动复查。"
                            : "直播配置已更新，暂无可用频道。";
                } else {
                    status = "直播配置下载未完成，将自动重试。";
                }
                activity.liveConfigStatus = status;
                activity.refreshLiveStatus();
            }
            case 3 -> {
                MainActivity activity = (MainActivity) this.owner;
                String userId = (String) this.payload;
                int taskRevision = this.token;
                MainActivity.CatalogView catalog = (MainActivity.CatalogView) this.extra;
                // Results for another user or an older config generation are discarded before any
                // groups are shown.
                if (activity.isFinishing()) return;
                if (!activity.isCurrentUser(userId)) return;
                if (taskRevision != activity.liveConfigGeneration) return;
                ArrayList<MainActivity.ChannelGroup> groups = catalog.groups;
                int preferredGroup = activity.preferredGroupIndex(groups);
                activity.showChannelGroups(preferredGroup, groups);
            }
            default -> {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.owner;
                MainActivity.AnalysisSession session = (MainActivity.AnalysisSession) this.payload;
                byte[] audioData = (byte[]) this.extra;
                int token = this.token;
                String errorMessage;
                JSONObject result;
                try {
                    // Preparation and recognition run on the calling thread. Exactly one outcome
                    // is posted: a result with an empty message, or a null result with a message.
                    session.prepare();
                    result = MainActivity.ApiClient.recognizeSong(audioData, session);
                    errorMessage = "";
                } catch (Exception e) {
                    // ApiException messages pass through unchanged, and any other failure gets the
                    // fixed network message.
                    if (e instanceof MainActivity.ApiClient.ApiException) {
                        errorMessage = e.getMessage();
                    } else {
                        errorMessage = "识别未完成，请检查网络后重试。";
                    }
                    result = null;
                }
                activity.mainHandler.post(new BackgroundTask3(activity, token, result, errorMessage, 2));
            }
        }
    }
}
