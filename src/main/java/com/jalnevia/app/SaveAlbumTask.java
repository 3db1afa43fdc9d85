/*
 * Sends the album create or update request on a background thread and applies the result on the
 * main thread. Nothing happens there if the dialog is no longer active. Otherwise the buttons are
 * unlocked. Success dismisses the dialog, clears the cached album detail and shows the result with
 * the albums tab. Failure leaves the dialog open with a failure status.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;

public final class SaveAlbumTask extends AsyncTask<Void, Void, AudioService.WriteResult> {

    /**
     * Set on the worker thread and read in onPostExecute; every Throwable, Errors included, ends
     * up here.
     */
    public Throwable error;
    public final SaveAlbumClickListener clickListener;
    public final AudioService.RequestDescriptor request;
    public final VBusAccountHelper.AccountSession session;

        public SaveAlbumTask(SaveAlbumClickListener a, AudioService.RequestDescriptor r, VBusAccountHelper.AccountSession s) {
            this.clickListener = a;
            this.request = r;
            this.session = s;
        }

                @Override
                public final AudioService.WriteResult doInBackground(Void[] unused) {
            try {
                return AudioService.parseWriteResult(request,
                        clickListener.dialogListener.activity.voiceBusApi.executeRequest(request, session));
            } catch (Throwable e) {
                error = e;
                return null;
            }
        }

                @Override
                public final void onPostExecute(AudioService.WriteResult result) {
            SaveAlbumClickListener lsn = clickListener;
            // An inactive dialog means the buttons stay disabled and no result is shown.
            if (!lsn.dialogListener.dialog.isActive()) return;
            lsn.button.setEnabled(true);
            AlbumDialogShowListener dl = lsn.dialogListener;
            dl.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            MainActivity a = dl.activity;
            // Success needs a parsed result and no recorded error.
            if (result != null && error == null) {
                dl.dialog.dismiss();
                // The cached album detail is cleared before the result is shown.
                a.albumDetailSnapshot = null;
                MainActivity.showResultAndOpenTab(a, dl.editing == null ? "新建专辑" : "编辑专辑", result.message, "albums");
            } else {
                // Failure shows the request's own failure message or a generic one, never the
                // exception text, and keeps the dialog open for another try.
                String msg = (request != null && request.failureMessage.length() != 0)
                        ? request.failureMessage : "声音巴士操作失败，请稍后重试";
                dl.statusView.setText(msg); dl.statusView.setContentDescription(msg); a.announce(msg);
            }
        }
}
