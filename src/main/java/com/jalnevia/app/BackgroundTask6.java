/*
 * One Runnable type that does three jobs, chosen by mode, and keeps their arguments in shared
 * generic slots. Mode 0 only hands a copy of itself, with mode 1, to BackgroundExecutor. Mode 1
 * verifies the OCR models, builds and closes an engine on the activated model directory, and posts
 * the outcome to the main Handler as a DownloadStateUpdater. Mode 2, which only the second
 * constructor sets, submits a secondary-device cancel request through
 * MainActivity.submitUserAction.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Checks the subtitle recognition models off the UI thread, or cancels a secondary device. */
public final class BackgroundTask6 implements Runnable {
        /**
         * Values 0 and 1 come from the first constructor's argument and 2 from the second
         * constructor. Any value other than 0 or 1 runs the device-cancel branch, whose casts
         * expect the second constructor's arguments.
         */
        public final int mode;
        /**
         * The slots hold different types per constructor: for modes 0 and 1 they are the cancel
         * token, cancel check, activity and main Handler; for mode 2 they are the activity, user
         * JSON, device id and dialog.
         */
        public final Object primary;
        public final Object secondary;
        public final Object tertiary;
        public final Object quaternary;
        public final View content;
        public final TextView statusView;
        public final Runnable callback;
        public final Object extra;

        /**
         * Used for modes 0 and 1. The progress bar goes into content and the confirm button into
         * extra, and run casts them back from those same positions.
         */
        public BackgroundTask6(OcrModelManager.CancelToken token,
                BooleanSupplier cancelled, Activity activity,
                Handler mainHandler, TextView status,
                ProgressBar progress, Button confirmButton, Runnable onReady,
                int mode) {
            this.mode = mode;
            primary = token;
            secondary = cancelled;
            tertiary = activity;
            quaternary = mainHandler;
            statusView = status;
            content = progress;
            extra = confirmButton;
            callback = onReady;
        }

        /**
         * Always builds mode 2, so callers of this constructor cannot choose the branch.
         */
        public BackgroundTask6(MainActivity activity, JSONObject user,
                String secondaryDeviceId, AppDialog dialog,
                LinearLayout body, TextView statusView, Runnable onComplete,
                Runnable onFail) {
            mode = 2;
            primary = activity;
            secondary = user;
            tertiary = secondaryDeviceId;
            quaternary = dialog;
            content = body;
            this.statusView = statusView;
            callback = onComplete;
            extra = onFail;
        }

        @Override
        public void run() {
            int operation = mode;
            Object right = extra;
            View body = content;
            Object dialog = quaternary;
            Object middle = tertiary;
            Object left = secondary;
            Object subject = primary;
            switch (operation) {
                case 0: {
                    OcrModelManager.CancelToken token = (OcrModelManager.CancelToken) subject;
                    BooleanSupplier cancelled = (BooleanSupplier) left;
                    Activity activity = (Activity) middle;
                    Handler mainHandler = (Handler) dialog;
                    TextView status = statusView;
                    ProgressBar progress = (ProgressBar) body;
                    Button confirmButton = (Button) right;
                    Runnable onReady = callback;
                    BackgroundTask6 task = new BackgroundTask6(token, cancelled,
                            activity, mainHandler, status, progress,
                            confirmButton, onReady, 1);
                    // The copy is identical except for mode 1, so the actual checking runs on the
                    // executor and not on the thread that ran mode 0.
                    BackgroundExecutor.executor.execute(task);
                    break;
                }
                case 1: {
                    OcrModelManager.CancelToken token = (OcrModelManager.CancelToken) subject;
                    BooleanSupplier cancelled = (BooleanSupplier) left;
                    Activity activity = (Activity) middle;
                    Handler mainHandler = (Handler) dialog;
                    TextView status = statusView;
                    ProgressBar progress = (ProgressBar) body;
                    Button confirmButton = (Button) right;
                    Runnable onReady = callback;
                    boolean ready = false;
                    // This text stays in place whenever anything below throws, because the other
                    // messages are assigned only after the last cancellation check of their
                    // branch.
                    String result = "字幕组件检查失败，请重试；如果仍失败，请重启好追。";
                    try {
                        token.throwIfCancelled();
                        // A false return from the supplier ends the task without posting any
                        // update; only true lets the check go on. The same rule is applied again
                        // after verification.
                        if (!cancelled.getAsBoolean()) return;
                        OcrModelManager models = OcrModelManager.getInstance(activity);
                        ready = models.verifyAll(token);
                        token.throwIfCancelled();
                        if (!cancelled.getAsBoolean()) return;
                        if (ready) {
                            // Opening an engine on the activated directory and closing it at once
                            // confirms that the models load. Nothing is kept, and a failure here
                            // resets ready to false through the catch below.
                            new OcrEngine(models.activateModelDir(token)).close();
                            token.throwIfCancelled();
                            result = "字幕识别组件已就绪。";
                        } else {
                            result = "尚未下载，点击开始下载即可准备字幕识别。";
                        }
                    } catch (Throwable ignored) {
                        ready = false;
                    }
                    // The UI change is posted through the main Handler, so views are only touched
                    // from that Handler's thread. The cancel check travels along to the updater.
                    mainHandler.post(new DownloadStateUpdater(
                            cancelled, status, result, progress, ready,
                            confirmButton, onReady));
                    break;
                }
                default: {
                    MainActivity activity = (MainActivity) subject;
                    JSONObject user = (JSONObject) left;
                    String secondaryDeviceId = (String) middle;
                    AppDialog dialog2 = (AppDialog) dialog;
                    LinearLayout body2 = (LinearLayout) body;
                    TextView statusView = this.statusView;
                    Runnable onComplete = callback;
                    Runnable onFail = (Runnable) right;
                    try {
                        // The body names the parent phone and user id from the queried user plus
                        // the device to cancel. onComplete is passed wrapped in a
                        // RunnableCallbackAdapter, and onFail is passed as is.
                        activity.submitUserAction(dialog2, body2, statusView, "users/secondary-devices",
                                new JSONObject().put("parentPhone", user.optString("phone"))
                                        .put("userId", user.optLong("id"))
                                        .put("action", "cancel")
                                        .put("deviceId", secondaryDeviceId),
                                new RunnableCallbackAdapter(onComplete), onFail, user);
                    } catch (Exception exception) {
                        // This catch covers both a failure while building the JSON body and any
                        // exception thrown by submitUserAction. Either way, the status asks for
                        // the user to be queried again.
                        TextSetter.setTextIfChanged(statusView, "目标用户无效，请重新查询。");
                    }
                }
            }
        }
    }
