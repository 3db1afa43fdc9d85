/*
 * Posted runnable that sets the activity's live config progress text. It ignores updates from an
 * older generation or an inactive key, and updates after the activity ends. A total below 0 means
 * reading and 0 means saving; otherwise it shows done/total, for example "3/5".
 */
package com.jalnevia.app;

public final class LiveConfigStatusUpdater implements Runnable {
    public final MainActivity activity;
    public final int generation, total, done;
    public final String key;
    public LiveConfigStatusUpdater(int generation, int total, int done, MainActivity a, String key) {
        activity = a; this.generation = generation; this.key = key; this.total = total; this.done = done;
    }
    @Override public final void run() {
        MainActivity a = activity;
        String tag = MainActivity.TAG;
        if (a.isFinishing() || a.isDestroyed() || generation != a.liveConfigGeneration || !a.isActiveKey(key)) return;
        a.liveConfigGeneration = generation;
        a.liveConfigStatus = total < 0 ? "正在读取直播配置，请稍候……" : total == 0 ? "正在保存直播配置……" : "正在准备直播配置，已完成 " + done + "/" + total + " 个来源";
        a.refreshLiveStatus();
    }
}
