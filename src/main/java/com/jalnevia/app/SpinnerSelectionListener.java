/*
 * Copies the chosen spinner position into slot 0 of a caller-supplied array, so the owner reads it
 * later; clearing the selection leaves the last value.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int[] selection;

    public SpinnerSelectionListener(int[] iArr) {
        this.selection = iArr;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        this.selection[0] = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
