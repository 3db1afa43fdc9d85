/*
 * Hands a MediaPlayer release to MainActivity.releasePlayer away from the calling thread, passing
 * the callback through. It submits to the activity's releaseExecutor first. If submitting throws,
 * it starts a named daemon thread instead, and if that also fails the release is dropped silently.
 */
package com.jalnevia.app;

import org.videolan.libvlc.MediaPlayer;

// 定义 PlayerReleaseRunnable 类实现 Runnable 接口，用于处理播放器释放操作
public final class PlayerReleaseRunnable implements Runnable {

    public final MainActivity activity;
    public final MediaPlayer player;
    public final boolean stopFirst;
    public final boolean waitForRelease;
    public final Runnable callback;

    public PlayerReleaseRunnable(MainActivity mainActivity, MediaPlayer mediaPlayer, PendingActionRunnable callback) {
        this.activity = mainActivity;
        this.player = mediaPlayer;
        this.stopFirst = true;
        // The only constructor fixes both flags to true, so every instance stops the player first
        // and waits for the release.
        this.waitForRelease = true;
        this.callback = callback;
    }

    // 重写 run 方法，定义线程的执行逻辑
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        try {
            activity.releaseExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.releasePlayer(activity, player, stopFirst, waitForRelease, callback);
                }
            });
        } catch (final Exception e1) {
            // 执行器不可用时改用守护线程释放
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MainActivity.releasePlayer(activity, player, stopFirst, waitForRelease, callback);
                }
            };
            String str2 = MainActivity.TAG;
            try {
                Thread thread = new Thread(runnable, "jalnevia-player-release");
                // As a daemon, the thread does not keep the process alive if the release hangs.
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e2) {
            }
        }
    }
}
