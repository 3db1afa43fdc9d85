/*
 * Keeps a caller-owned checked array in step with a multi-choice dialog, and announces each toggle
 * as the item's label followed by a selected or unselected phrase.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class MultiChoiceAnnounceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final MainActivity activity;
    public final boolean[] checked;
    public final String[] labels;

    public MultiChoiceAnnounceListener(MainActivity outer, boolean[] chk, String[] names) {
        this.activity = outer;
        this.checked = chk;
        this.labels = names;
    }

    @Override
    public void onClick(DialogInterface d, int w, boolean on) {
        if (w < 0 || w >= checked.length) return;
        // The array is written in place, so the caller reads the final selection from the same
        // array it passed in.
        checked[w] = on;
        activity.announce(labels[w] + (on ? "选中" : "取消选中"));
    }
}
