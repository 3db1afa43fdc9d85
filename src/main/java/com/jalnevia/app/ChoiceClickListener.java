/*
 * Applies the quality option the user tapped in a choice dialog to one song, reading the option
 * from the same list the dialog was built from.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final MainActivity.SongInfo item;

    public ChoiceClickListener(MainActivity.SongInfo item, MainActivity outer, ArrayList options) {
        this.activity = outer;
        this.items = options;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // Dialog button codes are negative, so this bounds check lets only a tapped list row reach
        // the cast and applyQuality.
        if (w < 0 || w >= items.size()) return;
        MainActivity.QualityOption q = (MainActivity.QualityOption) items.get(w);
        MainActivity.applyQuality(activity, item, q);
    }

}
