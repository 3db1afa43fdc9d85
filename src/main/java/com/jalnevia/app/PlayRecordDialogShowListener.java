/*
 * Shared state of the play-record dialog: selectedFlags and records are index-aligned, and the
 * select-all and delete handlers wired in onShow read and write them through this object.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

public final class PlayRecordDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    /**
     * Checked state per record, set by select-all and read by the delete handler.
     */
    public final boolean[] selectedFlags;
    public final ArrayList records;

    public PlayRecordDialogShowListener(MainActivity activity, AppDialog dialog, boolean[] selectedFlags, ArrayList records) {
        this.activity = activity;
        this.dialog = dialog;
        this.selectedFlags = selectedFlags;
        this.records = records;
    }

    @Override
    public final void onShow(DialogInterface iface) {
        View selectAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A button that getButton does not return is skipped rather than failing.
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new SelectAllClickListener(this));
        }
        View deleteButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new DeletePlayRecordClickListener(this));
        }
    }
}
