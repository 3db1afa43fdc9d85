/*
 * Plays the fallback song from a confirmation dialog, but only if the player still matches the
 * state captured when the dialog was built. That state is the same key, play index, loop-mode
 * string and current song. If any of them changed while the dialog was open, the click does
 * nothing.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
    public final MainActivity.SongInfo expected;

    public final MainActivity.SongInfo fallback;

    public final MainActivity.AsyncTaskOwner owner;

    public final String key;

    public final int index;

    public final String title;

    public ConfirmClickListener3(MainActivity.AsyncTaskOwner owner,
                                 String key, int index, String title, MainActivity.SongInfo expected,
                                 MainActivity.SongInfo fallback) {
        this.owner = owner;
        this.key = key;
        this.index = index;
        this.title = title;
        this.expected = expected;
        this.fallback = fallback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.owner.host;
        String key = this.key;
        int index = this.index;
        String title = this.title;
        MainActivity.SongInfo record = this.expected;
        MainActivity.SongInfo dialogRecord = this.fallback;
        // currentSong is compared by reference, so an equal but newly created SongInfo counts as a
        // change.
        if (activity.matchesKey(key)
                && index == activity.playIndex
                && title.equals(activity.loopMode)
                && record == activity.currentSong) {
            activity.playSong(dialogRecord);
        }
    }
}
