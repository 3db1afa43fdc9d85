/*
 * Handles a pick from a dialog list of strings: a valid index dismisses the dialog and passes the
 * chosen string to MainActivity.onItemPicked.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ItemPickClickListener
implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] options;

    public ItemPickClickListener(MainActivity mainActivity, String[] arrstring) {
        this.activity = mainActivity;
        this.options = arrstring;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Negative values, as sent for dialog buttons, and indexes past the array are ignored,
        // leaving the dialog open.
        if (which < 0 || which >= this.options.length) return;
        dialogInterface.dismiss();
        String source = this.options[which];
        MainActivity.onItemPicked(this.activity, source);
    }
}
