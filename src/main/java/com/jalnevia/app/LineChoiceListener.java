/*
 * Handles a pick in the line-choice dialog. The dialog position is mapped through lineIndexes to a
 * line number, and the activity switches to that line; if it is already the current line, a toast
 * says so. Positions outside the list, including negative dialog button indexes, are ignored.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class LineChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList lineIndexes;

    public LineChoiceListener(MainActivity mainActivity, ArrayList arrayList) {
        this.activity = mainActivity;
        this.lineIndexes = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (i >= 0 && i < this.lineIndexes.size()) {
            int intValue = ((Integer) this.lineIndexes.get(i)).intValue();
            String str = MainActivity.TAG;
            MainActivity mainActivity = this.activity;
            if (intValue != mainActivity.currentLine()) {
                MainActivity mainActivity2 = this.activity;
                // A negative current index is passed as 0, so the switch always gets a valid
                // starting position.
                mainActivity2.switchLine(intValue, Math.max(0, mainActivity2.currentIndex()), true);
                return;
            }
            this.activity.showToast("已经是当前线路。");
        }
    }
}
