/*
 * Routes MediaPlayer completion to one of three actions chosen by mode: 0 runs target as a
 * Runnable, 1 treats target as an AudioTaskController, and any other value releases a
 * MediaPlayerHolder.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Object target;

    public CompletionHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void onCompletion(MediaPlayer completedPlayer) {
        int currentMode = mode;
        Object currentTarget = this.target;
        switch (currentMode) {
        case 0: {
            Runnable runnable = (Runnable)currentTarget;
            runnable.run();
            break; }
        case 1: {
            AudioTaskController client = (AudioTaskController)currentTarget;
            // Only the controller's current player counts; a completion from a player it has
            // already replaced is ignored, so the newer playback keeps running.
            if (completedPlayer == client.player) {
                client.stopPlayback();
                TextSetter.setTextIfChanged(client.statusView, "播放结束。");
            }
            break; }
        default: {
            MediaPlayerHolder holder = (MediaPlayerHolder)currentTarget;
            holder.release(true);
            break; }
        }
    }
}
