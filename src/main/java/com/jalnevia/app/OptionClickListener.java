/*
 * Dialog click handler that ignores which item was tapped and always calls
 * MainActivity.handleSongAction with the stored song info, action and activity.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.SongInfo source;
    public final MainActivity.SongAction target;

    public OptionClickListener(MainActivity.SongInfo source, MainActivity.SongAction target, MainActivity activity) {
        this.activity = activity;
        this.source = source;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.handleSongAction(this.source, this.target, this.activity);
    }
}
