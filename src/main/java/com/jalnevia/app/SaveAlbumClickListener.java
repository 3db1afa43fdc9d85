/*
 * Handles a click on the album dialog's save button. It checks that the signed-in account is
 * unchanged and builds a draft from the two text fields. From the draft it builds a create or
 * update request, then locks the dialog's buttons, shows a progress status and starts a
 * SaveAlbumTask. Each failure before the task starts is announced, and the function returns with
 * the buttons still enabled.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class SaveAlbumClickListener implements View.OnClickListener {

    public final AlbumDialogShowListener dialogListener;
    public final Button button;

        public SaveAlbumClickListener(AlbumDialogShowListener lsn, Button b) {
            this.dialogListener = lsn;
            this.button = b;
        }

                @Override
                public final void onClick(View v) {
            AlbumDialogShowListener lsn = dialogListener;
            EditText n = lsn.nameField;
            EditText ar = lsn.artistField;
            MainActivity a = lsn.activity;
            VBusAccountHelper.AccountSession cur = a.currentVoiceAccount();
            MainActivity a2 = lsn.activity;
            // The signed-in account must still be the one the dialog was opened for.
            if (cur == null || !lsn.album.uid.equals(cur.uid)) {
                a2.announce("声音巴士账号已变更，请重新操作。");
                return;
            }
            AudioService.AlbumDraft draft;
            try {
                // A null field text counts as empty. requireTitle checks the name under the label
                // "专辑名称", and the second field passes through sanitizeText with the limit 20_000.
                draft = new AudioService.AlbumDraft(AudioService.requireTitle(n.getText() == null ? "" : n.getText().toString(),
                        "专辑名称"), AudioService.sanitizeText(20_000, ar.getText() == null ? "" : ar.getText().toString()));
            } catch (RuntimeException e) { a2.announce(MainActivity.textOrDefault(e.getMessage(), "专辑信息不完整")); return; }
            AudioService.RequestDescriptor request;
            try {
                // Editing builds an update request from a detail refresh plan keyed by the album
                // id, account uid and token; otherwise a create request is built.
                request = lsn.editing == null ? AudioService.buildAlbumCreateRequest(draft, cur.token)
                        : AudioService.buildAlbumUpdateRequest(AudioService.buildDetailRefreshPlan("album", "update", lsn.editing.id, cur.uid, cur.token), lsn.editing, draft, cur.token);
            } catch (RuntimeException e) { a2.announce(MainActivity.textOrDefault(e.getMessage(), "专辑信息不完整")); return; }
            // Both buttons are disabled so the user cannot submit twice or cancel while the
            // request runs; SaveAlbumTask re-enables them when it finishes.
            button.setEnabled(false); lsn.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            String text = lsn.editing == null ? "正在新建专辑" : "正在保存专辑修改";
            // The status is set as both text and content description and also announced, so it is
            // heard as well as seen.
            lsn.statusView.setText(text); lsn.statusView.setContentDescription(text); a2.announce(text);
            // The account session checked above goes to the task, and the thread pool lets it run
            // alongside other AsyncTasks.
            new SaveAlbumTask(this, request, cur).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
}
