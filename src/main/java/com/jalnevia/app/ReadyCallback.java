package com.jalnevia.app;

/**
 * What runs once settings prepared with the clock's sound assets are saved (PrepareFinishedRunnable
 * passes it to applyClockSettings as onApplied): the message says they are in force, the page's
 * copy of the settings follows, and when the settings page asked for them (pageAsked, the
 * preparation's pendingAlarmFlag) the page is shown again so every control shows what now applies.
 */
public final class ReadyCallback implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final ClockSettingsStore.ClockSettings settings;
    public final boolean pageAsked;

    public ReadyCallback(MainActivity activity, String message, ClockSettingsStore.ClockSettings settings,
            boolean pageAsked) {
        this.activity = activity;
        this.message = message;
        this.settings = settings;
        this.pageAsked = pageAsked;
    }

    @Override
    public void run() {
        activity.clockSettings = settings;
        // Replaces the last progress line kept for the page, so every later build of the page
        // shows that preparation ended.
        activity.statusSource = message;
        if (pageAsked && activity.isClockPageShown()) activity.openClockSettings();
        activity.showMessage(message);
    }
}
