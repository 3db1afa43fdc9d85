/*
 * Handles the result of one clock settings save: an exception, or null on success. It narrows in
 * steps. The pending-save count always drops. A success refreshes the settings only while the page
 * is still active. The success or failure action runs only if the page generation, the edit
 * generation and the settings panel are all unchanged.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ClockSaveCallback implements Consumer {
    public final MainActivity activity;
    public final BooleanSupplier isActive;
    public final int pageGeneration;
    public final int editGeneration;
    public final LinearLayout panel;
    public final Runnable onFailure;
    public final Runnable onSuccess;

    public ClockSaveCallback(MainActivity activity, ConditionCheck isActive, int pageGeneration, int editGeneration,
            LinearLayout panel, Runnable onFailure, Runnable onSuccess) {
        this.activity = activity;
        this.isActive = isActive;
        this.pageGeneration = pageGeneration;
        this.editGeneration = editGeneration;
        this.panel = panel;
        this.onFailure = onFailure;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void accept(Object value) {
        Exception ex = (Exception) value;
        MainActivity activity = this.activity;
        // The count drops even for stale results, so the indicator shows done only when the last
        // outstanding save reports back. For example, 2 pending gives 1 and then 0.
        int pending = --activity.pendingClockSaves;
        MainActivity.updateSaveIndicator(activity.settingsPanel, pending == 0);
        if (!isActive.getAsBoolean()) {
            return;
        }
        if (ex == null) {
            activity.clockSettingsVersion++;
            activity.refreshClockSettings();
            JalneviaClockService.postRefresh(activity);
        }
        // If a newer target or edit started after this save, only the version bump above takes
        // effect and the UI actions are skipped.
        if (this.pageGeneration != activity.clockSettingsTarget || this.editGeneration != activity.clockEditGeneration) {
            return;
        }
        View panel = this.panel;
        // A null panel skips this check; otherwise it must still be the settings panel and be
        // attached under this window's decor view.
        if (panel != null && (activity.settingsPanel != panel || panel.getRootView() != activity.getWindow().getDecorView())) {
            return;
        }
        if (ex != null) {
            this.onFailure.run();
            activity.showToast("好追时钟设置保存失败，请重试。");
        } else {
            this.onSuccess.run();
        }

    }
}
