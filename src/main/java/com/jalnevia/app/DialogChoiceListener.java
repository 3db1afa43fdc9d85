/*
 * Routes a dialog item click to one of two targets chosen by kind: kind 0 passes the clicked index
 * to a NovelSearchPanel's switchSource, and any other kind casts the target to an OptionPicker and
 * calls select with that index.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogChoiceListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((NovelSearchPanel) target).switchSource(i);
                break;
            default:
                ((WidgetFactory.OptionPicker) target).select(i);
                break;
        }

    }
}
