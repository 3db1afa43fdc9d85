/*
 * Dialog click handler that, whichever button was pressed, asks the RegisterTask's activity to
 * show the login prompt.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ConfirmListener2 implements DialogInterface.OnClickListener {
    public final RegisterTask host;
    public ConfirmListener2(RegisterTask host) { this.host = host; }
    @Override public final void onClick(DialogInterface d, int which) {
        MainActivity a = host.activity;
        String tag = MainActivity.TAG;
        a.promptLogin();
    }
}
