/*
 * Deferred playback step with two modes set by the constructor. Mode 0 runs for MainActivity and
 * resumes a listen record only if the activity is alive and nothing has changed: account, play
 * request id, status view, section 3, music tab 12 and song. It then starts the record with the
 * original id, or clears the pending play and shows a toast if that record is gone. Mode 1 runs
 * for PlaybackKeepAliveService: it checks the session id and playing state, may replace the queue
 * with a copy, then restarts the player with the next intent.
 */
package com.jalnevia.app;

import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public final class PlaybackRunnable implements Runnable {
    public final int mode;
    public final ContextWrapper context;
    public final Object state;
    public final int expectedId;
    public final Object view;
    public final Object holder;
    /**
     * The fields are typed Object because each mode stores different types in them; run casts them
     * back per mode.
     */
    public final Object target;
    public PlaybackRunnable(PlaybackKeepAliveService context, int sessionId, MainActivity.PlaybackCallback callback, PlaybackQueue queue, MainActivity.PlaybackCallback replacementCallback, Intent nextIntent) {
        mode = 1;
        this.context = context;
        expectedId = sessionId;
        state = callback;
        view = queue;
        holder = replacementCallback;
        target = nextIntent;
    }
    public PlaybackRunnable(MainActivity activity, MainActivity.Account account, int expectedId, TextView view, MainActivity.SongInfo song, MainActivity.ListenRecord record) {
        mode = 0;
        context = activity;
        state = account;
        this.expectedId = expectedId;
        this.view = view;
        holder = song;
        target = record;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity)context;
                MainActivity.Account account = (MainActivity.Account)state;
                View playbackIconView = (View)view;
                MainActivity.SongInfo song = (MainActivity.SongInfo)holder;
                MainActivity.ListenRecord originalRecord = (MainActivity.ListenRecord)target;
                // Every condition must hold; if any fails, the run does nothing.
                if (!(mainActivity.isFinishing() || mainActivity.isDestroyed() || !mainActivity.isAccountCurrent(account)) && expectedId == mainActivity.playRequestId && playbackIconView == mainActivity.statusView && mainActivity.currentSection == 3 && mainActivity.musicTab == 12) {
                    if (mainActivity.currentSong == song) {
                        // The record is looked up by id in the current list, so the list's own
                        // copy is started instead of the stored one.
                        for (MainActivity.ListenRecord listenRecord : mainActivity.listenRecords()) {
                            if (!originalRecord.id.equals(listenRecord.id)) continue;
                            mainActivity.startListenRecord(listenRecord);
                            return;
                        }
                        // Incrementing playRequestId makes any other runnable carrying the old id
                        // fail its expectedId check.
                        mainActivity.playRequestId++;
                        mainActivity.pendingPlay = false;
                        mainActivity.resumeAllowed = true;
                        mainActivity.currentSong = null;
                        mainActivity.lastNotice = "";
                        mainActivity.updatePlayer();
                        mainActivity.showToast("\u8fd9\u6761\u6536\u542c\u8bb0\u5f55\u5df2\u5220\u9664\u6216\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u3002");
                        return;
                    }
                    return;
                }
                return;
            default:
                PlaybackKeepAliveService playbackKeepAliveService = (PlaybackKeepAliveService)context;
                int sessionId = expectedId;
                MainActivity.PlaybackCallback queue = (MainActivity.PlaybackCallback)state;
                PlaybackQueue replacementCallback = (PlaybackQueue)view;
                MainActivity.PlaybackCallback playbackObject = (MainActivity.PlaybackCallback)holder;
                Intent nextIntent = (Intent)target;
                // A session id that no longer matches drops the run.
                if (sessionId != playbackKeepAliveService.sessionId) return;
                // If the service is not playing, it is stopped instead of restarted.
                if (!playbackKeepAliveService.isPlaying()) {
                    playbackKeepAliveService.stopService(true);
                    return;
                }
                // A null callback skips the queue replacement and goes straight to the restart.
                if (queue != null) {
                    if (PlaybackKeepAliveService.currentQueue != replacementCallback) {
                        return;
                    }
                    boolean updated;
                    Object object = replacementCallback;
                    // Under the queue object's lock, the copy goes in only if its queue field
                    // still holds playbackObject; if it changed, the restart is abandoned.
                    synchronized (object) {
                        updated = false;
                        if (replacementCallback.queue == playbackObject) {
                            replacementCallback.queue = PlaybackQueue.copyOf(queue);
                            updated = true;
                        }
                    }
                    if (!updated) return;
                }
                // The intent gets the current loop mode and the mobile-data notice flag, and
                // startOffset is reset to 0 before startPlayer.
                nextIntent.putExtra("queue_loop_mode", PlaybackKeepAliveService.queueLoopMode);
                playbackKeepAliveService.startOffset = 0;
                nextIntent.putExtra("mobile_data_play_notice", true);
                playbackKeepAliveService.startPlayer(nextIntent, false);
        }
    }
}
