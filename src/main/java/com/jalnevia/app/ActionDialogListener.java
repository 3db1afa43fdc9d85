/*
 * Bridges a dialog button to MainActivity.handleSongAction, carrying the song and the action that
 * were captured when the dialog was built.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ActionDialogListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity.SongInfo first;
    public final MainActivity.SongAction second;
    public final MainActivity activity;

    public ActionDialogListener(MainActivity.SongInfo first, MainActivity.SongAction second, MainActivity activity) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button index is ignored, so every click runs the same captured song action.
        MainActivity.handleSongAction(this.first, this.second, this.activity);
    }
}
