/*
 * Runs a program write request on a background thread and reports the outcome to the upload
 * dialog. A local upload resolves the dialog's audio URI, prepares it and sends it through
 * voiceBusApi.uploadAudio; any other request uses executeRequest. In both cases the response is
 * parsed by AudioService.parseWriteResult. The activity's programTask fields mark the current
 * task: onCancelled and onPostExecute clear them only while they still point at this task, and a
 * superseded task's result is dropped.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class UploadTask extends AsyncTask<Void, Void, AudioService.WriteResult> {
    public final MainActivity activity;
    public final AudioService.RequestDescriptor program;
    public final MainActivity.DialogState dialogHolder;
    public final AudioUploads.UploadCancelToken session;
    public final AudioUploads.ProgressListener credentials;
    public final VBusAccountHelper.AccountSession client;
    /**
     * failure and needsRelogin are written in doInBackground and read in onPostExecute; both stay
     * unset on success.
     */
    public Throwable failure;
    public boolean needsRelogin;

    public UploadTask(MainActivity activity, AudioService.RequestDescriptor program, MainActivity.DialogState dialogHolder,
               AudioUploads.UploadCancelToken session, ListenerBinding credentials, VBusAccountHelper.AccountSession client) {
        this.activity = activity;
        this.program = program;
        this.dialogHolder = dialogHolder;
        this.session = session;
        this.credentials = credentials;
        this.client = client;
    }

    @Override
    public AudioService.WriteResult doInBackground(Void... params) {
        try {
            if (program.localUpload) {
                AudioUploads.PreparedUpload prepared = AudioUploads.prepareUpload(
                        AudioUploads.resolveSource(activity.getContentResolver(), dialogHolder.audioUri),
                        session,
                        credentials
                );
                VBusNetworkClient.VBusNetworkResponse response = activity.voiceBusApi.uploadAudio(
                        program, client, prepared, session, credentials
                );
                if (!response.isSuccess()) {
                    // A non-success response is thrown here so that the catch below records it as
                    // failure.
                    throw new VBusNetworkClient.VBusNetworkException(program.failureMessage);
                }
                return AudioService.parseWriteResult(program, response.body);
            } else {
                return AudioService.parseWriteResult(program, activity.voiceBusApi.executeRequest(program, client));
            }
        } catch (AudioUploads.UploadCancelledException e) {
            // A cancelled upload is flagged through needsRelogin rather than failure; for local
            // uploads, onPostExecute reports it as cancelled at 0%.
            needsRelogin = true;
            return null;
        } catch (Throwable e) {
            failure = e;
            return null;
        }
    }

    @Override
    public void onCancelled() {
        if (activity.programTask == this) {
            activity.programTask = null;
            activity.programTaskRequest = null;
            activity.programTaskState = null;
        }
    }

    @Override
    public void onPostExecute(AudioService.WriteResult result) {
        if (activity.programTask != this) return;
        activity.programTask = null; activity.programTaskRequest = null; activity.programTaskState = null;
        MainActivity.DialogState dialogHolder = this.dialogHolder;
        dialogHolder.submitting = false;
        // After the task fields are cleared, nothing is shown if the dialog was replaced, was
        // closed or is no longer active.
        if (activity.activeUploadDialog != dialogHolder || dialogHolder.dialog == null || !dialogHolder.dialog.isActive()) return;
        dialogHolder.dialog.setCancelable(true);
        MainActivity.setFormEnabled(dialogHolder, true);
        String tip;
        if (program.localUpload && needsRelogin) {
            tip = "上传已取消，0%";
            MainActivity.setUploadStatus(dialogHolder, tip);
        } else if (result == null || failure != null) {
            tip = program.failureMessage;
            // An empty failureMessage falls back to a generic retry message.
            if (tip.length() == 0) tip = "声音巴士操作失败，请稍后重试";
            dialogHolder.statusView.setText(tip);
            dialogHolder.statusView.setContentDescription(tip);
        } else {
            // On success the dialog closes, the programs tab opens and the early return skips the
            // toast. For non-local requests, the title depends on whether action is update, and
            // the text comes from result.message.
            dialogHolder.dialog.dismiss(); activity.activeUploadDialog = null;
            if (program.localUpload) {
                MainActivity.showResultAndOpenTab(activity, "上传完成", "上传成功", "programs");
            } else {
                MainActivity.showResultAndOpenTab(activity, !"update".equals(program.action) ? "发布节目" : "编辑节目", result.message, "programs");
            }
            return;
        }
        activity.showToast(tip);
    }
}
