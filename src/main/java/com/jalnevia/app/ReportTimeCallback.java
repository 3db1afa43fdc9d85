/*
 * Reacts to the start or end picker of the hourly report window, and every change updates the
 * label. A submitted change is checked against condition, merged into the stored settings and
 * saved through the account store. It is then copied into the activity's cached settings, and the
 * clock service is asked to refresh.
 */
package com.jalnevia.app;

import android.widget.TextView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class ReportTimeCallback implements HourPickerButton.OnHourChangeListener {
    public final MainActivity activity;
    public final BooleanSupplier condition;
    public final TextView label;
    public final String title;
    public final boolean isStart;
    public ReportTimeCallback(MainActivity activity, StateValidator condition,
                              TextView label, String title, boolean isStart) {
        this.activity = activity;
        this.condition = condition;
        this.label = label;
        this.title = title;
        this.isStart = isStart;
    }
    @Override
    public final void onTimeSelected(int hour, boolean submitted) {
        // A submitted value that fails the condition is dropped before the label changes. Moves
        // that are not submitted only update the label; for example, hour 7 appears as 07:00 after
        // the title.
        if (submitted && !condition.getAsBoolean()) {
            return;
        }

        label.setText(ai.onnxruntime.a_2.k(title, "：").append(String.format(Locale.US, "%02d:00", hour)).toString());
        if (!submitted) {
            return;
        }

        ClockSettingsStore.ClockSettings settings = ClockSettingsStore.loadSettings(activity);
        // Only the edited end changes; the other keeps its saved value.
        ClockSettingsStore.ClockSettings updated = isStart
            ? settings.withHours(hour, settings.endHour)
            : settings.withHours(settings.startHour, hour);

        String accountKey = AccountStore.currentUserId(activity);
        HourPickerButton button = isStart ? activity.startTimeRow : activity.endTimeRow;

        try {
            AccountStore store = AccountStore.getOrCreate(activity, AccountStore.currentUserId(activity));
            store.setReportTime(updated.startHour, updated.endHour, new DialogCallback(activity, store, accountKey, button, 1));
        } catch (Exception exception) {

            HourPickerButton fallbackButton = isStart ? activity.startTimeRow : activity.endTimeRow;
            if (fallbackButton != null) {
                fallbackButton.setHourQuietly(isStart ? settings.startHour : settings.endHour);
            }
            activity.showToast("保存报时时间失败，请重试。");
            return;
        }

        // Both the waiting copy and the current copy of the settings get the new hours, so later
        // reads match what was saved.
        activity.keepWaitingClockSettings(updated, waiting -> waiting.withHours(updated.startHour, updated.endHour));
        if (activity.clockSettings != null) {
            activity.clockSettings = activity.clockSettings.withHours(updated.startHour, updated.endHour);
        }

        JalneviaClockService.postRefresh(activity);

    }
}
