/*
 * Forwards a dialog button click to MainActivity.handleSongAction with the song and action
 * captured at construction. The dialog and the which-button index are ignored, so every button
 * wired to this listener acts the same.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.SongAction item;
    public final MainActivity.SongInfo holder;

    public DialogConfirmListener(MainActivity.SongInfo holder, MainActivity.SongAction item, MainActivity activity) {
        this.activity = activity;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.handleSongAction(holder, item, activity);
    }
}
