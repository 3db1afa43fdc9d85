/*
 * Finishes a pending clock download once preparation ends, and does nothing if the task's token is
 * stale or nothing is pending. It clears the pending flag and the pending alarm fields before
 * using them, so a repeat run does nothing. The captured settings are applied only when
 * canApplyAlarm allows it and are discarded otherwise.
 */
package com.jalnevia.app;

public final class PrepareFinishedRunnable implements Runnable {
    public final MainActivity.ItemCallbackImpl task;

    public PrepareFinishedRunnable(MainActivity.ItemCallbackImpl task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.expected != task.activity.downloadToken || !task.activity.clockDownloadPending) return;
        task.activity.clockDownloadPending = false;
        ClockSettingsStore.ClockSettings applyAlarm = task.activity.canApplyAlarm() ? task.activity.pendingAlarmSettings : null;
        boolean alarmFlag = task.activity.pendingAlarmFlag;
        int applySession = task.activity.clockSettingsTarget;
        task.activity.pendingAlarmSettings = null;
        task.activity.pendingAlarmFlag = false;
        if (applyAlarm != null) {
            task.activity.applyClockSettings(applyAlarm, applySession, new ReadyCallback(task.activity, "素材准备完成，好追时钟设置已生效。", applyAlarm, alarmFlag), new TaskRunnable3(4));
        }
    }
}
