/*
 * Mirrors multi-choice dialog clicks into a shared boolean array: entry i gets the new checked
 * state, and indexes outside the array are ignored.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] zArr) {
        this.checked = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        if (i >= 0) {
            boolean[] zArr = this.checked;
            if (i < zArr.length) {
                zArr[i] = z;
            }
        }
    }
}
