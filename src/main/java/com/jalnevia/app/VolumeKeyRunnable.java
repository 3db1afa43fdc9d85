/*
 * Reads stored values and hands the result to the activity's main handler. Mode 0 reads the
 * volume_up and volume_down ints and posts a KeyDispatchRunnable with them and a failure flag.
 * Other modes read clock settings for the checker's key and post an InstallResult, passing null
 * settings when the read throws.
 */
package com.jalnevia.app;

public final class VolumeKeyRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MainActivity.Checker config;
    public VolumeKeyRunnable(MainActivity mainActivity, MainActivity.Checker config, int mode) {
        this.mode = mode;
        activity = mainActivity;
        this.config = config;
    }
    @Override
    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
case 0:
MainActivity.Checker mainChecker = config;
int volumeUp = 0;
int volumeDown = 0;
// failed starts true and is cleared only after both reads succeed. If the second read throws,
// volumeUp keeps its value but the result is still flagged as failed.
boolean failed = true;
try {
    volumeUp = ClockTimerHelper.readIntPref(activity, "volume_up");
    volumeDown = ClockTimerHelper.readIntPref(activity, "volume_down");
    failed = false;
}
catch (Exception exception) {
    // failed stays true and the unread value stays 0
}
int readVolumeUp = volumeUp;
int readVolumeDown = volumeDown;
boolean readFailed = failed;
activity.mainHandler.post(new KeyDispatchRunnable(activity, mainChecker, readFailed, readVolumeUp, readVolumeDown));
return;
default:
MainActivity.Checker fallbackChecker = config;
ClockSettingsStore.ClockSettings fallbackSettings = null;
try {
    fallbackSettings = ClockSettingsStore.readSettings(activity, fallbackChecker.key);
}
catch (Exception exception) {
    // settings stay null when they cannot be read
}
activity.mainHandler.post(new InstallResult(activity, fallbackChecker, fallbackSettings, 11));
        }
    }
}
