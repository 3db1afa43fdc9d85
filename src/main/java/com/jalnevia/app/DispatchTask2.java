/*
 * Runs one of several jobs chosen by kind, with five untyped arguments cast positionally by each
 * case, so every constructor call must match that case's order. Kind 0 downloads a beta package on
 * a worker thread, checking size and SHA-256, then posts progress and the result to the main
 * handler. Kind 1 opens an account store under a class lock if a guard still accepts, then posts
 * the outcome. Kind 2 runs an IO action and posts a kind 3 task to the main looper. That task
 * calls back only while its loading dialog is still active and on top. Any other kind shows a load
 * error toast after rechecking the page.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.callback.ActionRunnable;
import app.callback.DispatchRunnable;
import com.jalnevia.app.InstallResult;
import app.callback.TaskRunnable;

public final class DispatchTask2 implements Runnable {
    public final int kind;
    public final Object arg1, arg2, arg3, arg4, arg5;

    /**
     * The arguments come first and kind comes last.
     */
    public DispatchTask2(Object a1, Object a2, Object a3, Object a4, Object a5, int kind) {
        this.kind = kind;
        this.arg1 = a1; this.arg2 = a2; this.arg3 = a3; this.arg4 = a4; this.arg5 = a5;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: // Beta 安装包下载线程体
                BetaUpdater updater = (BetaUpdater) arg1;
                BetaUpdater.ReleaseInfo release = (BetaUpdater.ReleaseInfo) arg2;
                ProgressBar progress = (ProgressBar) arg3;
                TextView progressText = (TextView) arg4;
                AlertDialog progressDialog = (AlertDialog) arg5;
                File file = null;
                boolean prepared = false;
                // On failure, stage minus 1 picks the message. For example, a write error at stage
                // 4 gives 3, the storage message, while a read error at stage 5 gives 4, the
                // connection message.
                int stage = 1; // 当前步骤，失败时据此选择提示文案
                long total = 0;
                try {
                    file = ApkUpdateStore.createDownloadFile(updater.activity);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    stage = 2;
                    String packageUrl = updater.requestPermit();
                    int lastPercent = -1;
                    stage = 3;
                    try (okhttp3.Response response = updater.openDownload("/package/android/" + release.fileName, packageUrl)) {
                        // Stage 6 makes a size mismatch report as an incomplete package.
                        stage = 6;
                        if (response.body().contentLength() != release.packageSize) throw new IOException("安装包大小不匹配");
                        stage = 4;
                        try (OutputStream output = new FileOutputStream(file)) {
                            byte[] buffer = new byte[65536];
                            InputStream input = response.body().byteStream();
                            int read;
                            // Stage changes inside the loop separate read errors (5) from
                            // integrity errors (6) and write errors (4).
                            stage = 5;
                            while ((read = input.read(buffer)) != -1) {
                                updater.throwIfCancelled();
                                total += read;
                                stage = 6;
                                // Stops as soon as more bytes arrive than the declared size.
                                if (total > release.packageSize) throw new IOException();
                                digest.update(buffer, 0, read);
                                stage = 4;
                                output.write(buffer, 0, read);
                                stage = 5;
                                // Progress is posted only when the whole percent changes. For
                                // example, 65,536 of 1,000,000 bytes gives 6, so there are about
                                // 101 posts at most.
                                int percent = (int) (total * 100 / release.packageSize);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    updater.mainHandler.post(new TaskRunnable(progress, percent, progressText, 1));
                                }
                            }
                            // An error while closing the output stream counts as a storage
                            // failure.
                            stage = 4;
                        }
                    }
                    stage = 6;
                    // Hex digest comparison plus the exact byte count confirm the package.
                    if (total != release.packageSize || !BetaUpdater.toHex(digest.digest()).equals(release.packageSha256)) throw new IOException("安装包校验失败");
                    stage = 7;
                    updater.verifyPackage(file, release);
                    stage = 8;
                    // The permit is checked again, and cancellation too, before the file is handed
                    // over.
                    updater.requestPermit();
                    updater.throwIfCancelled();
                    // prepared stops the finally block from deleting the verified file.
                    prepared = true;
                    updater.mainHandler.post(new InstallResult(updater, progressDialog, file, 5));
                } catch (Exception error) {
                    String message;
                    // A 401 or 403 overrides the stage-based message.
                    if (error instanceof BetaUpdater.BetaHttpException
                            && (((BetaUpdater.BetaHttpException) error).httpCode == 401
                            || ((BetaUpdater.BetaHttpException) error).httpCode == 403)) {
                        message = "新版尝鲜授权已失效，请重新登录或联系管理员。";
                    } else {
                        switch (stage - 1) {
                            case 1: message = "无法确认新版尝鲜授权，请检查登录状态和网络后重试。"; break;
                            case 5: message = "Beta安装包不完整或校验失败，请重新下载。"; break;
                            case 6: message = "Beta安装包与当前应用不匹配，无法安装，请联系管理员。"; break;
                            case 7: message = "无法确认新版尝鲜授权，请检查登录状态和网络后重试。"; break;
                            case 0:
                            case 3: message = "无法保存Beta下载文件，请检查存储空间后重试。"; break;
                            default: message = "Beta下载连接失败或中断，请检查网络后重试。";
                        }
                    }
                    // Failure details are logged only while the updater is available, not
                    // cancelled, and the session is valid.
                    if (updater.isAvailable() && !updater.cancelled.get()) {
                        BetaUpdater.BetaHost host = updater.host;
                        String detail = BetaUpdater.describeFailure(stage, total, release, error) + ", installed=" + BetaUpdater.betaLabel(updater.activity) + ", sdk=" + Build.VERSION.SDK_INT;
                        BetaUpdater.BetaHost activityHost = host;
                        if (activityHost.isSessionValid()) {
                            MainActivity.logEvent(updater.activity, "beta_download_failed", detail);
                        }
                    }
                    updater.mainHandler.post(new ActionRunnable(updater, progressDialog, message, 4));
                } finally {
                    // A partial file is deleted, forgetFiles runs in every case, and currentCall
                    // is cleared.
                    if (!prepared && file != null) file.delete();
                    ApkUpdateStore.forgetFiles(file);
                    updater.currentCall = null;
                }
                return;
            case 1: {
                BooleanSupplier acceptCallback = (BooleanSupplier) arg1;
                android.content.Context context = (android.content.Context) arg2;
                String userId = (String) arg3;
                android.os.Handler mainHandler = (android.os.Handler) arg4;
                AccountStore.FailureListener callback = (AccountStore.FailureListener) arg5;
                AccountStore createdStore = null;
                Exception failure = null;
                try {
                    // The guard check and store creation run under the same lock, so no other
                    // holder of the AccountStore class lock runs between them.
                    synchronized (AccountStore.class) {
                        // A rejected guard is reported as a CancellationException through the same
                        // failure path.
                        if (!acceptCallback.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                        createdStore = AccountStore.getOrCreate(context, userId);
                    }
                } catch (Exception error) {
                    failure = error;
                }
                // Exactly one of store and failure is usually set; both go to the callback on the
                // main thread.
                mainHandler.post(new DispatchRunnable(callback, createdStore, failure, 2));
                return;
            }
            case 2: {
                AtomicBoolean cancelled = (AtomicBoolean) arg1;
                IoExecutor.IoAction action = (IoExecutor.IoAction) arg2;
                AppDialog loadingDialog = (AppDialog) arg3;
                MainActivity activity = (MainActivity) arg4;
                java.util.function.Consumer<Exception> callback = (java.util.function.Consumer<Exception>) arg5;
                // A task cancelled before it starts skips the action entirely.
                if (cancelled.get()) return;
                Exception failure = null;
                try {
                    action.run();
                } catch (Exception error) {
                    failure = error;
                }
                // Arguments are reordered to match case 3: cancelled, dialog, activity, callback,
                // failure.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new DispatchTask2(cancelled, loadingDialog, activity, callback, failure, 3));
                return;
            }
            case 3: {
                AtomicBoolean cancelled = (AtomicBoolean) arg1;
                AppDialog loadingDialog = (AppDialog) arg2;
                MainActivity activity = (MainActivity) arg3;
                java.util.function.Consumer<Exception> callback = (java.util.function.Consumer<Exception>) arg4;
                Exception failure = (Exception) arg5;
                if (cancelled.get()) return;
                // A dialog that has closed or been covered gets dismissed, and the result is
                // dropped without calling back.
                if (!loadingDialog.isActive() || activity.dialogStack.top() != loadingDialog) {
                    loadingDialog.dismiss();
                    return;
                }
                // A null failure means the action succeeded.
                callback.accept(failure);
                return;
            }
            default: // 回到主线程后再次确认错误、账号与界面仍有效，才显示加载错误
                MainActivity activity = (MainActivity) arg1;
                String error = (String) arg2;
                AccountStore failedStore = (AccountStore) arg3;
                String userId = (String) arg4;
                HourPickerButton root = (HourPickerButton) arg5;
                // The toast shows only if the store still holds this same error, the activity is
                // not finishing, the user is unchanged, and the root view is shown.
                if (error.equals(failedStore.errorMessage) && !activity.isFinishing() && userId.equals(AccountStore.currentUserId(activity)) && root != null && root.isShown()) activity.showToast(error);
                return;
        }
    }
}
