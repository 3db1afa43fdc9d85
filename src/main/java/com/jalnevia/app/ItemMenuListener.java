/*
 * Dispatches the three entries of a listen-record menu: index 0 asks before deleting the record, 1
 * opens the record options, and 2 opens the playlist picker for the song.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ItemMenuListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final MainActivity.ListenRecord item;
    public final MainActivity.SongInfo list;

    public ItemMenuListener(MainActivity activity, MainActivity.ListenRecord item, MainActivity.SongInfo list) {
        this.activity = activity;
        this.item = item;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        if (which == 0) {
            final MainActivity.ListenRecord item = this.item;
            // A null record has nothing to delete, so no confirmation is shown.
            if (item == null) {
                return;
            }
            // Only the yes button acts, through DeleteConfirmListener2; the no button has no
            // listener and just closes the dialog.
            ai.onnxruntime.b_2.c(activity, activity, "删除好听记录", "是否删除本条记录？")
                    .setPositiveButton("是", new DeleteConfirmListener2(activity, item))
                    .setNegativeButton("否", null)
                    .show();
        } else if (which == 1) {
            activity.openRecordOptions();
        } else if (which == 2) {
            final PlaylistApi playlistSync = activity.getPlaylistSync();
            // When no playlist sync is available, this entry does nothing.
            if (playlistSync != null) playlistSync.showPlaylistPicker(this.list, null);
        }
    }
}
