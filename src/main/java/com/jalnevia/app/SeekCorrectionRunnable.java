/*
 * Checks the player a short time after a seek. It exits early unless its token still equals
 * seekCheckToken, playback mode is 3, video is active, a player exists and no source switch is
 * running. While the player is in state 2 it re-posts itself; in state 3 it compares the position
 * with startPosition. When the position is off, it retries the seek, seeks to targetPosition, or
 * shows a toast. Each re-post increments seekCheckToken and carries the new value, so any older
 * pending check fails the token test.
 */
package com.jalnevia.app;

public final class SeekCorrectionRunnable implements Runnable {
    public final MainActivity activity;
    public final int startPosition;
    public final int targetPosition;
    public final int retryCount;
    public final int token;

    public SeekCorrectionRunnable(MainActivity activity, int token, int startPosition, int targetPosition, int retryCount) {
        this.activity = activity;
        this.token = token;
        this.startPosition = startPosition;
        this.targetPosition = targetPosition;
        this.retryCount = retryCount;
    }

    // 快进后校验播放位置，未到达则重试或恢复。
    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        if (token != mainActivity.seekCheckToken || mainActivity.playbackMode != 3 || !mainActivity.videoActive || mainActivity.player == null || mainActivity.switchingSource) {
            return;
        }
        try {
            int playbackState = mainActivity.player.getPlaybackState();
            if (playbackState == 2) {
                // In state 2 a recheck is posted after 900 ms only while retryCount is at most 1;
                // from 0 that means checks at 1 and 2, then it stops.
                if (retryCount <= 1) {
                    mainActivity.seekCheckToken++;
                    mainActivity.mainHandler.postDelayed(new SeekCorrectionRunnable(mainActivity, mainActivity.seekCheckToken, startPosition, targetPosition, retryCount + 1), 900L);
                }
                return;
            }
            if (playbackState == 3) {
                int currentPositionMs = mainActivity.currentPositionMs();
                int durationMs = mainActivity.durationMs();
                // Tolerance is 1% of the duration but at least 5000 ms: a 1,200,000 ms track gives
                // 12,000, a 300,000 ms track gives 5000, and an unknown duration gives 5000.
                int playbackTolerance = Math.max(5000, durationMs > 0 ? durationMs / 100 : 5000);
                if (Math.abs(currentPositionMs - startPosition) <= playbackTolerance) {
                    return;
                }
                // After one retry, or when the player is not seekable, the check gives up on
                // startPosition.
                if (retryCount >= 1 || !mainActivity.isSeekable()) {
                    // Only when the position is at 3000 ms or less, targetPosition is above 3000,
                    // and targetPosition is farther than the tolerance from startPosition does it
                    // seek back to targetPosition; otherwise it only shows the toast.
                    if (currentPositionMs > 3000 || targetPosition <= 3000 || Math.abs(targetPosition - startPosition) <= playbackTolerance) {
                        mainActivity.showToast("当前线路暂时无法快进到该位置，请换线路或稍后再试。");
                        mainActivity.refreshPlayerUi();
                        return;
                    } else {
                        mainActivity.resumePositionMs = targetPosition;
                        mainActivity.seekPlayer(targetPosition, mainActivity.player);
                        mainActivity.refreshPlayerUi();
                        mainActivity.showToast("当前线路不支持快进到该位置，已恢复到快进前位置，请换线路或稍后再试。");
                        return;
                    }
                }
                // First attempt: seek again to startPosition and check again after 900 ms.
                mainActivity.seekPlayer(startPosition, mainActivity.player);
                mainActivity.seekCheckToken++;
                mainActivity.mainHandler.postDelayed(new SeekCorrectionRunnable(mainActivity, mainActivity.seekCheckToken, startPosition, targetPosition, retryCount + 1), 900L);
            }
        } catch (Exception e) {
        }
    }
}
