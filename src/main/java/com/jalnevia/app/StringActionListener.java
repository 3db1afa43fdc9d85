/*
 * Dialog click handler that opens the stored value through the activity's openLink, whichever
 * button was pressed.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class StringActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String value;
    public StringActionListener(MainActivity activity, String value) { this.activity = activity; this.value = value; }
    @Override public final void onClick(DialogInterface d, int which) {
        String tag = MainActivity.TAG;
        activity.openLink(value);
    }
}
