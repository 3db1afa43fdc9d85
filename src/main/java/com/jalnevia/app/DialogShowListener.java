/*
 * When the AlertDialog appears, its negative button is passed to AiChatPage.postUpdate; the dialog
 * stored at construction is used, not the callback argument.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final AiChatPage owner;

    public DialogShowListener(AiChatPage owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
       AiChatPage.postUpdate(this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }
}
