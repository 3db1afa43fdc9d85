/*
 * Handles a click on a dialog button. While the dialog is active it calls the listener stored at
 * buttonIndex, passing itemIndex as the which value, and then dismisses the dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final AppDialog dialog;
    public final AppDialog.Builder buttons;
    public final int buttonIndex;
    public final int itemIndex;
    public DialogButtonClickListener(AppDialog dialog, AppDialog.Builder buttons,
                                     int buttonIndex, int itemIndex) {
        this.dialog = dialog;
        this.buttons = buttons;
        this.buttonIndex = buttonIndex;
        this.itemIndex = itemIndex;
    }
    @Override
    public final void onClick(View view) {
        if (dialog.isActive()) {
            DialogInterface.OnClickListener listener = buttons.buttonListeners[buttonIndex];
            // A button with no listener still dismisses the dialog; clicks after the dialog stops
            // being active do nothing.
            if (listener != null) {
                listener.onClick(dialog, itemIndex);
            }
            dialog.dismiss();
        }
    }
}
