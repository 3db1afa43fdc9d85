/*
 * Runs on the dialog's side once a playlist load finishes. It drops the result if the host is no
 * longer alive, if the dialog is inactive, or if another dialog is on top of MainActivity's dialog
 * stack. Otherwise it stores the title, songs, keys and revision on the PlaylistApi and asks the
 * host to show the list.
 */
package com.jalnevia.app;

import java.util.ArrayList;

/** Carries a completed playlist fetch from background work back to the still-active dialog. */
        public final class ApplyCallbackTask implements Runnable {
            public final PlaylistApi owner;
            public final AppDialog listener;
            public final String title;
            public final String subtitle;
            public final ArrayList items;
            public final ArrayList extras;
            public final long timestamp;
            public final int selectedIndex;

            public ApplyCallbackTask(PlaylistApi owner,
                    AppDialog listener, String title,
                    String subtitle, ArrayList items,
                    ArrayList extras, long timestamp, int selectedIndex) {
                this.owner = owner;
                this.listener = listener;
                this.title = title;
                this.subtitle = subtitle;
                this.items = items;
                this.extras = extras;
                this.timestamp = timestamp;
                this.selectedIndex = selectedIndex;
            }

            @Override
            public void run() {
                String title = this.title;
                String subtitle = this.subtitle;
                PlaylistApi owner = this.owner;
                MainActivity.DialogHost host =
                        (MainActivity.DialogHost) owner.host;
                if (!host.isAlive()) return;
                AppDialog listener = this.listener;
                // The identity check against the top of the stack discards a result whose dialog
                // is still open but covered by another one.
                if (!listener.isActive()|| ((MainActivity) owner.context).dialogStack.top()
                                != listener) {
                    return;
                }
                // Nothing is written to owner until every check passes, so a dropped result leaves
                // the previous playlist state untouched.
                owner.playlistId = title;
                owner.songs = (ArrayList<MainActivity.SongInfo>) items;
                owner.keys = extras;
                owner.revision = timestamp;
                // The selection is clamped into 0..last: selectedIndex 7 with 3 songs gives min(7,
                // 2) = 2, and an empty list gives last = -1, which max turns into 0.
                int last = owner.songs.size() - 1;
                host.showPlaylist(owner, title, subtitle, owner.songs, Math.max(0, Math.min(
                            selectedIndex, last)));
            }
        }
