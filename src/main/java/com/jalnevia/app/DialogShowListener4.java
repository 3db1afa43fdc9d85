/*
 * Show listener that wires up a choice dialog once it is on screen. It disables the dialog's
 * positive button and sends list taps to an ItemClickListener. Confirmation goes to a
 * ChoiceConfirmListener that carries the session entry, id, cancel dialog, button, title and
 * message.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final ListView listView;
    public final int[] positions;
    public final LoginSession entry;
    public final long id;
    public final AppDialog cancelDialog;
    public final Button button;
    public final String title;
    public final String message;

    public DialogShowListener4(MainActivity activity, AppDialog dialog, ListView listView, int[] positions, LoginSession entry, long id, AppDialog cancelDialog, Button button, String title, String message) {
        this.activity = activity;
        this.dialog = dialog;
        this.listView = listView;
        this.positions = positions;
        this.entry = entry;
        this.id = id;
        this.cancelDialog = cancelDialog;
        this.button = button;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final int[] selectedIndex = positions;
        final LoginSession entry = this.entry;
        final long id = this.id;
        final AppDialog cancelDialog = this.cancelDialog;
        final Button button = this.button;
        final String title = this.title;
        final String message = this.message;
        final String tag = MainActivity.TAG;
        activity.getClass();
        final AppDialog dialog = this.dialog;
        // The positive button is looked up with -1, the value of DialogInterface.BUTTON_POSITIVE,
        // only after the dialog is shown, and it starts disabled.
        View positiveButton = dialog.getButton(-1);
        positiveButton.setEnabled(false);
        // The item listener and the confirm listener share the same positions array object, so an
        // index one of them stores in it is seen by the other; the item listener also gets the
        // disabled button.
        listView.setOnItemClickListener(new ItemClickListener(selectedIndex, positiveButton, 1));
        positiveButton.setOnClickListener(new ChoiceConfirmListener(activity, selectedIndex, entry, id, cancelDialog, button, dialog, title, message));
    }
}
