/*
 * Dialog item handler that sets or clears the audio sleep timer. The tapped index picks a duration
 * in milliseconds, which is sent to PlaybackKeepAliveService with the SET_AUDIO_SLEEP_TIMER action
 * and reported to the activity. A spoken message then confirms the result.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.content.Intent;

public final class SleepTimerClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long[] durations;

    public SleepTimerClickListener(MainActivity activity, long[] durations) {
        this.activity = activity;
        this.durations = durations;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < this.durations.length) {
            long duration = this.durations[selectedIndex];
            String tag = MainActivity.TAG;
            activity.getClass();
            String message;
            // A positive duration needs playback to be playing or paused. Zero or a negative value
            // turns the timer off, is allowed at any time and is sent as 0.
            if (duration > 0L && !PlaybackKeepAliveService.isPlaying() && !PlaybackKeepAliveService.isPaused()) {
                message = "请先开始播放再设置定时。";
            } else {
                Intent intent = new Intent(this.activity, PlaybackKeepAliveService.class);
                intent.setAction("com.jalnevia.app.action.SET_AUDIO_SLEEP_TIMER");
                intent.putExtra("sleep_timer_ms", Math.max(0L, duration));
                this.activity.startService(intent);
                this.activity.onSleepTimerChanged(duration);
                if (duration <= 0L) {
                    message = "已关闭定时。";
                } else {
                    // Minutes come from whole-number division, so 5400000 ms reads as 90 minutes
                    // and 90000 ms as 1.
                    message = "已设置 " + duration / 60000L + " 分钟后停止播放。";
                }
            }

            this.activity.announce(message);
        }
    }
}
