/*
 * When the rename dialog is shown, this listener focuses the text input and gives the positive
 * button a RenameConfirmListener for the item.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogFocusListener implements DialogInterface.OnShowListener {
    public final AiChatPage panel;
    public final EditText input;
    public final AlertDialog dialog;
    public final long itemId;

    public DialogFocusListener(long itemId, AlertDialog dialog, EditText input, AiChatPage panel) {
        this.panel = panel;
        this.input = input;
        this.dialog = dialog;
        this.itemId = itemId;
    }

    @Override
    public final void onShow(DialogInterface shownDialog) {
        EditText input = this.input;
        input.requestFocus();
        AlertDialog dialog = this.dialog;
        // AlertDialog buttons exist only once the dialog is shown, so the wiring happens here. A
        // listener set directly on the button also replaces the default dismiss-on-click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new RenameConfirmListener(this.itemId, dialog, input, this.panel));
    }
}
