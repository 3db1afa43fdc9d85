/*
 * Once the dialog is shown, attaches listeners to its three buttons. The confirm path checks the
 * form, selection and login. It builds a create or update request depending on whether editTarget
 * is null. It locks the form and resets the shared progress cursor. It then starts an UploadTask
 * on the thread pool. Pick and cancel respect the same submitting flag, so the buttons cannot
 * start overlapping work.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wires the publish, pick-audio and cancel buttons of the program upload
 * dialog once it is shown.
 */
public final class UploadDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity; public final AppDialog dialog; public final AudioService.ProgramDetail editTarget; public final MainActivity.DialogState form;
    public UploadDialogShowListener(MainActivity activity, AppDialog dialog, AudioService.ProgramDetail editTarget, MainActivity.DialogState form) { this.activity = activity; this.dialog = dialog; this.editTarget = editTarget; this.form = form; }
    @Override public final void onShow(DialogInterface di) {
        activity.styleDialog(this.dialog);
        View confirm=this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View pick=this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        View cancel=this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // A null editTarget means publishing a new program; otherwise the dialog edits editTarget.
        confirm.setContentDescription(editTarget==null?"发布声音巴士节目":"保存声音巴士节目修改");
        pick.setContentDescription("使用系统文件选择器选择本地音频");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View ignored) {
                // Ignores the click if there is no form, a submission is already running, or this
                // form is no longer the activity's active upload dialog.
                if (form == null || form.submitting || activity.activeUploadDialog != form) return;
                int index = form.selectedIndex;
                // A negative index means no album is selected; an index past the list end is also
                // rejected.
                if (index < 0) return;
                ArrayList<AudioService.AlbumChoice> options = activity.uploadAlbums;
                if (index >= options.size()) return;
                VBusAccountHelper.AccountSession login = activity.currentVoiceAccount();
                // A missing session or an empty token asks the user to log in again.
                if (login == null || MainActivity.orDefault(login.token, "").length() == 0) {
                    activity.showMessage("请重新登录声音巴士账号。");
                    return;
                }
                String token = login.token;
                AudioService.AlbumChoice option = options.get(form.selectedIndex);
                AudioService.ProgramDetail target;
                AudioService.RequestDescriptor plan;
                // Draft and request builders signal invalid input with RuntimeException; its
                // message is shown, with a generic incomplete-information text when the message is
                // null.
                try {
                    Uri audioUri = form.audioUri;
                    String audio = audioUri == null ? "" : audioUri.toString();
                    String title = form.titleInput.getText() == null ? "" : form.titleInput.getText().toString();
                    String summary = form.summaryInput.getText() == null ? "" : form.summaryInput.getText().toString();
                    String author = form.authorInput.getText() == null ? "" : form.authorInput.getText().toString();
                    String tags = form.tagsInput.getText() != null ? form.tagsInput.getText().toString() : "";
                    target = editTarget;
                    AudioService.ProgramDraft programForm;
                    if (target == null) {
                        // Create and update drafts take the same arguments; only the builder
                        // differs.
                        programForm = AudioService.buildProgramCreateDraft(login.uid, title, summary, option.id, tags, author, audio, options);
                    } else {
                        programForm = AudioService.buildProgramUpdateDraft(login.uid, title, summary, option.id, tags, author, audio, options);
                    }
                    String userId = login.uid;
                    // Updates also get a detail refresh plan built from the target id, user id and
                    // token.
                    plan = target == null ? AudioService.buildProgramCreateRequest(programForm, token)
                            : AudioService.buildProgramUpdateRequest(AudioService.buildDetailRefreshPlan("program", "update", target.id, userId, token), target, programForm, token);
                } catch (RuntimeException e) {
                    activity.showMessage(MainActivity.orDefault(e.getMessage(), "节目信息不完整"));
                    return;
                }
                boolean needsUpload = plan.localUpload;
                // A request that needs a local upload cannot go ahead without a chosen audio URI.
                if (needsUpload && form.audioUri == null) {
                    activity.showMessage("请重新选择本地音频文件。");
                    return;
                }
                // The form is marked submitting and disabled before any background work starts, so
                // a second click stops at the guard above.
                form.submitting = true;
                form.uploading = needsUpload;
                MainActivity.setFormEnabled(form, false);
                AudioUploads.TransferCursor progress = form.cursor;
                // The cursor is reset while holding its own lock, the same monitor other code
                // synchronizing on it would use; the index and position go to their type minimums.
                synchronized (progress) {
                    progress.text = "";
                    progress.index = Integer.MIN_VALUE;
                    progress.position = Long.MIN_VALUE;
                }
                // A new cancel token is stored on the activity and passed to the task, so a later
                // cancel reaches this upload.
                AudioUploads.UploadCancelToken handle = activity.uploadHandle = new AudioUploads.UploadCancelToken();
                // Uploads show the progress bar and register a progress sink; plain submissions
                // only set the status text and copy it into the content description.
                if (plan.localUpload) {
                    form.progressBar.setVisibility(View.VISIBLE);
                    MainActivity.setUploadStatus(form, "文件校验，0%");
                    activity.uploadProgressSink = new ListenerBinding(activity, form);
                } else {
                    form.statusView.setText(target == null ? "正在发布节目" : "正在保存节目修改");
                    TextView status = form.statusView;
                    status.setContentDescription(status.getText());
                }
                activity.showMessage(form.statusView.getText().toString());
                // The task is stored in activity.programTask and runs on the thread pool executor
                // rather than the default serial AsyncTask executor.
                ListenerBinding onFinish = new ListenerBinding(activity, form);
                (activity.programTask = new UploadTask(activity, plan, form, handle, onFinish, login))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View ignored) {
                // Picking is allowed only while this form is active and not submitting.
                if (form != null && !form.submitting && activity.activeUploadDialog == form) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The broad type combined with EXTRA_MIME_TYPES limits the picker to the
                    // listed audio formats.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"audio/mpeg", "audio/ogg", "application/ogg", "audio/mp4", "audio/x-m4a",
                            "audio/flac", "audio/x-flac", "audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave"});
                    // Read and persistable grants let the chosen URI be used after the picker
                    // returns; request code 7301 marks this result.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    try {
                        activity.startActivityForResult(intent, 7301);
                    } catch (Exception e) {
                        activity.showMessage("无法打开系统文件选择器。");
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View ignored) {
                // An upload in progress is cancelled, a non-upload submission just shows a wait
                // message and keeps the dialog open, and only an idle form dismisses the dialog.
                boolean submitting = form.submitting;
                if (submitting && form.uploading) {
                    activity.cancelUpload(true);
                } else if (submitting) {
                    activity.showMessage("节目提交正在处理，请稍候。");
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

}
