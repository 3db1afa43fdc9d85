package com.jalnevia.app;

import java.util.ArrayList;

/**
 * If the dialog is still the current one for the same list, dismisses it and
 * hands the clamped index back to the host.
 */
public final class DeferredSelectRunnable implements Runnable {
    public final PlaylistApi host;
    public final AppDialog dialog;
    public final String key, label; public final ArrayList items; public final int index;
    public DeferredSelectRunnable(PlaylistApi h, AppDialog d, String k, ArrayList i, String l, int x){
        host=h; dialog=d; key=k; items=i; label=l; index=x;}
    @Override public final void run(){
        MainActivity.ActivityGate a = (MainActivity.ActivityGate) host.host;
        // Drops the selection silently if anything changed since posting: the host went inactive,
        // the dialog was closed or replaced, the playlist differs, or songs is a different list
        // (compared by identity).
        if (!a.isActive() || !dialog.isActive()
                || a.activity.dialogStack.top() != dialog
                || !host.playlistId.equals(key) || host.songs != items) {
            return;
        }
        dialog.dismiss();
        // Clamps the index into range: 7 on a 5-item list gives 4, and an empty list gives 0.
        a.showPlaylist(host, key, label, items, Math.max(0, Math.min(index, items.size() - 1))); }
}
