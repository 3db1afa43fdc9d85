/*
 * Saves a chosen timer alert mode in two steps. As a guarded edit, it maps the mode index through
 * TimerAlertUtil.alertOrder and commits the result to shared preferences. As a page job, it pushes
 * the same mode into the page's AccountStore and then switches the visible tab to it.
 */
package com.jalnevia.app;

import android.content.Context;

import java.util.function.BooleanSupplier;

public final class AlertModeSaver implements TimerPage.Job, AccountStore.StateGuard {
    public final TimerPage page;
    public final int mode;

    public AlertModeSaver(TimerPage page, int mode) {
        this.page = page;
        this.mode = mode;
    }

    @Override
    public final void edit2(BooleanSupplier checker) {
        AccountStore.ensureActive(checker);
        int value = TimerAlertUtil.alertOrder[mode];
        // Only stored values from 1 to 7 are accepted, so an alertOrder entry outside that range
        // is rejected before anything is written.
        if (value < 1 || value > 7) throw new IllegalArgumentException("提醒方式无效。");
        // commit() writes synchronously and returns false when the write fails, so a failed save
        // surfaces as an exception.
        if (!page.activity.getSharedPreferences("clock_timer_controls", Context.MODE_PRIVATE).edit().putInt("alerts", value).commit())
            throw new IllegalStateException("提醒方式保存失败。");
    }

    @Override
    public final void run() {
        AccountStore x = page.requireData();
        x.updatePage(mode, null, null);
        page.showTab(mode);
    }
}
