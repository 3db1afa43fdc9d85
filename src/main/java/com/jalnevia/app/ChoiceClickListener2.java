/*
 * Stores a list-dialog pick in the choice, applies it through applySelectedChoice and dismisses
 * the dialog. Negative button codes or indexes past the item count are ignored, leaving the dialog
 * open.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final MainActivity.OptionChoice choice;

    public ChoiceClickListener2(MainActivity activity, MainActivity.OptionChoice choice) {
        this.activity = activity;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which >= 0 && which < this.choice.items.size()) {
            this.choice.selected = which;
            MainActivity.applySelectedChoice(this.choice);
            dialog.dismiss();
        }
    }
}
