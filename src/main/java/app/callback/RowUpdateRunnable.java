package app.callback;

import android.widget.TextView;

import java.util.ArrayList;

import com.jalnevia.app.AppDialog;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PlaylistApi;
import com.jalnevia.app.TextSetter;

/**
 * Posted by the batch add (PlaylistAddRunnable) before each song is sent: shows which song of how
 * many is on its way, while the host is active and the dialog is still one of the sync's open
 * dialogs, so a closed dialog is not written to.
 */
public final class RowUpdateRunnable implements Runnable {
    public final PlaylistApi sync;
    public final AppDialog dialog;
    public final TextView statusView;
    public final int index;
    public final ArrayList songs;

    public RowUpdateRunnable(PlaylistApi sync, AppDialog dialog, TextView statusView, int index, ArrayList songs) {
        this.sync = sync;
        this.dialog = dialog;
        this.statusView = statusView;
        this.index = index;
        this.songs = songs;
    }

    @Override
    public final void run() {
        if (!((MainActivity.SessionApi) sync.host).isActive() || !sync.activeDialogs.contains(dialog)) return;
        MainActivity.SongInfo song = (MainActivity.SongInfo) songs.get(index);
        TextSetter.setTextIfChanged(statusView,
                "正在加入第 " + (index + 1) + "/" + songs.size() + " 首：" + song.name);
    }
}
