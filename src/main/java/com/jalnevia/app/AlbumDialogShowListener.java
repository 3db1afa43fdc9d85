/*
 * Runs when the album dialog appears. It styles the dialog through MainActivity.styleDialog, then
 * installs a SaveAlbumClickListener on the positive button. That listener, and the SaveAlbumTask
 * it starts, read this object's fields.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

// Replaces the positive button's default dismiss behaviour with validation and saving.
public final class AlbumDialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final AppDialog dialog;
    public final VBusAccountHelper.AccountSession album;
    public final EditText nameField;
    public final EditText artistField;
    /**
     * Null means the dialog creates a new album; non-null means it edits this album, which picks
     * the update request and the "编辑专辑" result title.
     */
    public final AudioService.AlbumDetail editing;
    public final TextView statusView;

        public AlbumDialogShowListener(MainActivity a, AppDialog d, VBusAccountHelper.AccountSession alb,
                                EditText n, EditText ar, AudioService.AlbumDetail e, TextView sv) {
            this.activity = a;
            this.dialog = d;
            this.album = alb;
            this.nameField = n;
            this.artistField = ar;
            this.editing = e;
            this.statusView = sv;
        }

                @Override
                public final void onShow(DialogInterface i) {
            MainActivity a = activity;
            a.styleDialog(dialog);
            // The button is fetched in onShow, after the dialog is visible. The new listener gets
            // both this object and the button, so it can disable and re-enable the button around
            // the save.
            final Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            save.setOnClickListener(new SaveAlbumClickListener(this, save));
        }
}
