/*
 * A dialog button listener that ignores which dialog and button fired. It passes its stored song,
 * action and activity to MainActivity.handleSongAction, in the order that method takes them.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ConfirmClickListener4 implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final MainActivity.SongAction option;
    public final MainActivity.SongInfo track;

        public ConfirmClickListener4(MainActivity.SongInfo s, MainActivity.SongAction o, MainActivity a) {
            this.activity = a;
            this.option = o;
            this.track = s;
        }

                @Override
                public final void onClick(DialogInterface d, int w) {
            MainActivity.handleSongAction(track, option, activity);
        }
}
