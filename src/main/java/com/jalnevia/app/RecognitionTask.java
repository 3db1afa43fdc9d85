/*
 * Runnable that does one of several small jobs chosen by kind: loading a song list and posting
 * success or failure, showing a toast, applying a live-config download result, showing channel
 * groups, starting a recording, reporting a failed recording, or sending audio for song
 * recognition. Each constructor fixes the kind and the meaning of owner, payload and extra, which
 * run() casts back per case, so a kind must be paired with the objects its case expects. Cases 1,
 * 2, 3 and 5 first compare token against a current generation or request id and do nothing when it
 * is stale.
 */
package com.jalnevia.app;

import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class RecognitionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int token;
    public final Object extra;

    /**
     * Arguments run token, kind, owner, payload, extra; the MainActivity constructor below takes
     * the same values in another order, with kind last.
     */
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
     * The song recognition screen's own steps, run on its main thread: kind 0 starts recording
     * once the prompt sound has ended, kind 1 reports that a recording could not be prepared for
     * recognition. They are kept apart from kinds 0 and 1 above as kinds 5 and 6.
     */
    public RecognitionTask(SongRecognitionActivity activity, int token, int kind) {
        // Kind 0 becomes 5, and any other value, such as 1 or 7, becomes 6.
        this.kind = kind == 0 ? 5 : 6;
        this.owner = activity;
        this.payload = null;
        this.extra = null;
        this.token = token;
    }

    /**
     * Kind 4 has no case of its own and is handled by the default branch, as is any kind outside 0
     * to 3 and 5 to 6.
     */
    public RecognitionTask(int token, MainActivity.ReaderHost session, SongRecognitionActivity activity, byte[] audioData) {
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
                SongListLoader owner = (SongListLoader) this.owner;
                SongListLoader.Loader action = (SongListLoader.Loader) this.payload;
                int token = this.token;
                Runnable successCallback = (Runnable) this.extra;
                Handler handler = owner.handler;
                try {
                    // The loader runs on whichever thread runs this task, and only the outcome is
                    // posted to owner.handler; any Exception from the loader selects the failure
                    // runnable, while Errors propagate.
                    action.run();
                    handler.post(new app.core.ActionRunnable(owner, token, successCallback, 7));
                } catch (Exception e) {
                    handler.post(new FileLoadResultRunnable(owner, token, 1));
                }
            }
            case 1 -> {
                MainActivity activity = (MainActivity) this.owner;
                int taskRevision = this.token;
                MainActivity.AccountInfo account = (MainActivity.AccountInfo) this.payload;
                String message = (String) this.extra;
                // Every guard must pass for the toast: same accessibility generation, same
                // account, activity resumed, and not finishing or destroyed, so a message from a
                // stale or backgrounded session is dropped silently.
                if (taskRevision != AccessibilityHelper.generation) return;
                if (!activity.isAccountCurrent(account)) return;
                if (!activity.resumed) return;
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
                // -1 marks that no download attempt is pending, which ends the configPending wait
                // that SearchResultsUpdater derives from liveConfigAttempt >= 0.
                activity.liveConfigAttempt = -1;
                String status;
                if (succeeded) {
                    CatalogCache sources = activity.catalogCache;
                    boolean anyUnavailable = false;
                    if (sources != null) {
                        // Sources are read while holding the cache's monitor; a source without an
                        // available key counts as available, since optBoolean defaults to true.
                        // One false entry is enough: with three sources and the second
                        // unavailable, the scan stops at index 1.
                        synchronized (sources) {
                            for (int index = 0; index < sources.sources.length(); index++) {
                                if (!sources.sources.optJSONObject(index).optBoolean("available", true)) {
                                    anyUnavailable = true;
                                    break;
                                }
                            }
                        }
                    }
                    // After a successful download the status names either unavailable sources,
                    // which will be rechecked, or an updated config that has no channels yet.
                    status = anyUnavailable
                            ? "部分直播来源暂不可用，将自动复查。"
                            : "直播配置已更新，暂无可用频道。";
                } else if (MainActivity.ApiClient.isNonRetryable(error)) {
                    // The server refused (a non-member's permit answers 403): the user hears its
                    // own reason, which a retry alone does not change.
                    status = MainActivity.describeError(activity, MainActivity.ApiClient.httpFailure(error), "直播配置下载未完成，将自动重试。");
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
                if (activity.isFinishing()) return;
                if (!activity.isCurrentUser(userId)) return;
                if (taskRevision != activity.liveConfigGeneration) return;
                // The preferred index is computed from the same groups list that is passed on, so
                // it always refers into that list.
                ArrayList<MainActivity.ChannelGroup> groups = catalog.categories;
                int preferredGroup = activity.preferredGroupIndex(groups);
                activity.showChannelGroups(preferredGroup, groups);
            }
            case 5 -> {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.owner;
                SongRecognizer.Session state = activity.recognitionSession;
                // Only the preparation this token started may begin recording: a cancel or pause
                // while the prompt played bumped requestId or left phase 3.
                if (!activity.resumed || state.state != 3 || state.requestId != this.token) return;
                state.state = 1;
                // A fresh capture is stored in activity.recorder and handed to the BackgroundTask5
                // submitted below with the same token, so the UI and the background job share one
                // recorder.
                SongRecognitionActivity.AudioCapture capture = new SongRecognitionActivity.AudioCapture();
                activity.recorder = capture;
                activity.lastDurationSeconds = -1;
                activity.startButton.setText("结束并识别");
                activity.startButton.setEnabled(true);
                activity.statusText.setText("正在录音，至少录制3秒后点击结束并识别。");
                activity.mainHandler.post(activity.durationTicker);
                // The capture stops by itself at 20 seconds; the auto-stop then starts recognition.
                activity.mainHandler.postDelayed(activity.autoStopTask, 20000L);
                // Keeping the Future in recognitionTask gives the activity a handle on the running
                // capture job.
                activity.recognitionTask = activity.executor.submit(new BackgroundTask5(activity, capture, this.token, 1));
            }
            case 6 -> {
                // Posted as a result of this request, so it is dropped once the request is stale.
                ((SongRecognitionActivity) this.owner).onRecognitionResult(this.token, "录音处理失败，请重新录音。", null);
            }
            default -> {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.owner;
                MainActivity.ReaderHost session = (MainActivity.ReaderHost) this.payload;
                byte[] audioData = (byte[]) this.extra;
                int token = this.token;
                String errorMessage;
                JSONObject result;
                try {
                    // ensureActive comes first, so a failure there skips the upload and takes the
                    // same error path as a failed request.
                    session.ensureActive();
                    result = MainActivity.ApiClient.recognizeSong(audioData, session);
                    errorMessage = "";
                } catch (Exception e) {
                    // ApiException messages reach the user as they are; any other Exception gets a
                    // generic network hint, and result stays null.
                    if (e instanceof MainActivity.ApiClient.ApiException) {
                        errorMessage = e.getMessage();
                    } else {
                        errorMessage = "识别未完成，请检查网络后重试。";
                    }
                    result = null;
                }
                // Success posts a non-null result with an empty message and failure posts a null
                // result with a message, so either value tells the outcome; 2 selects
                // BackgroundTask3's mode.
                activity.mainHandler.post(new BackgroundTask3(activity, token, result, errorMessage, 2));
            }
        }
    }
}
