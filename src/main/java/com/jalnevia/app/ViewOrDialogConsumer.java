/*
 * Applies the activity's theme to each item passed in, with the action fixed per instance by kind.
 * A Button is checked first because it is also a TextView and would otherwise get only text
 * styling. Dialogs join openDialogs before they are styled.
 */
package com.jalnevia.app;

// Kind 0 styles a text view or button; any other kind registers and styles a dialog.
public final class ViewOrDialogConsumer implements java.util.function.Consumer {
    public final int kind;
    public final MainActivity activity;

    public ViewOrDialogConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object item) {
        switch (this.kind) {
            case 0:
                android.widget.TextView view = (android.widget.TextView)item;
                if (view instanceof android.widget.Button) this.activity.applyButtonTheme((android.widget.Button)view);
                else this.activity.applyTextTheme(view);
                break;
            default:
                // Any non-zero kind expects an AlertDialog, and other items fail this cast.
                android.app.AlertDialog dialog = (android.app.AlertDialog)item;
                this.activity.openDialogs.add(dialog);
                this.activity.applyDialogTheme(dialog);
        }
    }
}
