/*
 * Records each toggle made in a multi-choice dialog into a boolean array that the caller shares.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class CheckedItemListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checkedItems;

    public CheckedItemListener(boolean[] checkedItems, int kind) { this.kind = kind; this.checkedItems = checkedItems; }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean checked) {
        // Both kinds store the toggle the same way: the slot at which takes the new checked state.
        // This means which must be below the array length.
        switch (kind) {
        case 0:
            checkedItems[which] = checked;
            break;
        case 1:
        default:
            checkedItems[which] = checked;
            break;
        }
    }
}
