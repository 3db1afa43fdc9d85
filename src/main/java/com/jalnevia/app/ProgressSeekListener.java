/*
 * Turns progress-bar changes into seeks on the current media. A user change outside a drag (for
 * example, a key or accessibility step) is debounced: it reschedules a DispatchTask3 120 ms later,
 * carrying the playback serial, song and account at that moment. A drag snapshots the same three
 * values when it starts, and on release it seeks only if none of them has changed.
 */
package com.jalnevia.app;

import android.widget.SeekBar;

public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the last scheduled delayed seek so that a newer change or a new drag can cancel it.
     */
    public DispatchTask3 pendingSeek;
    public final MainActivity activity;
    /**
     * These three fields hold the snapshot taken when a drag begins. They are compared on release
     * to detect that playback has moved on.
     */
    public int trackStart;
    public MainActivity.SongInfo trackItem;
    public MainActivity.Account trackSession;

    public ProgressSeekListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        AccessibleSeekBar accessibleProgress = (AccessibleSeekBar) seekBar;
        accessibleProgress.progressAnnounceAllowed = true;
        int dur = PlaybackKeepAliveService.getDurationMs();
        // Without a positive duration there is nothing to map progress onto, so no description is
        // set and no seek is made.
        if (dur <= 0) return;
        int max = seekBar.getMax();
        MainActivity a = activity;
        int pos = MainActivity.progressToPosition(a, dur, progress, max);
        // The spoken description is updated before the dragging check, so it also follows the
        // thumb during a drag.
        accessibleProgress.progressDescription = "播放进度，" + MainActivity.formatTime(pos) + "，共" + MainActivity.formatTime(dur);
        if (accessibleProgress.userDragging) return;
        if (pendingSeek != null) a.mainHandler.removeCallbacks(pendingSeek);
        // interactionLocked is set while a delayed seek is pending and cleared when a drag starts.
        accessibleProgress.interactionLocked = true;
        a.mainHandler.postDelayed(
                pendingSeek = new DispatchTask3(this, seekBar, a.playbackSerial, a.currentSong, a.currentAccount(), pos),
                120);
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
        // A drag supersedes any pending delayed seek, so that seek is cancelled before the drag
        // snapshot is taken.
        if (pendingSeek != null) {
            activity.mainHandler.removeCallbacks(pendingSeek);
            pendingSeek = null;
        }
        AccessibleSeekBar accessibleSeek = (AccessibleSeekBar) s;
        accessibleSeek.interactionLocked = false;
        trackStart = activity.playbackSerial;
        trackItem = activity.currentSong;
        trackSession = activity.currentAccount();
        accessibleSeek.userDragging = true;
        accessibleSeek.touchCancelled = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {
        AccessibleSeekBar dragSeek = (AccessibleSeekBar) s;
        dragSeek.userDragging = false;
        // A cancelled touch ends the drag without seeking.
        if (dragSeek.touchCancelled) return;
        MainActivity a = activity;
        // 只在事件来自当前主界面进度条、且拖动开始时的播放会话仍然有效时跳转，
        // 避免用户在松手前切歌时把新媒体当场跳转。
        if (s != a.progressBar
                || a.playbackMode != 12
                || a.isFinishing()
                || trackStart != a.playbackSerial
                || trackItem != a.currentSong
                || !a.isAccountCurrent(trackSession)) return;
        // The duration is read again at release because it may have changed during the drag. A
        // zero or negative value produces an announcement naming the media kind instead of a seek.
        int dur = PlaybackKeepAliveService.getDurationMs();
        if (dur <= 0) {
            a.announce("当前" + MainActivity.mediaKindLabel(a.currentSong == null ? a.currentMediaKind : a.currentSong.kind) + "暂时无法调整进度。");
            return;
        }
        a.seekTo(MainActivity.progressToPosition(a, dur, s.getProgress(), s.getMax()), false);
    }
}
