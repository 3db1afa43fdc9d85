package com.jalnevia.app;

/**
 * Switches the project timer between countdown and count-up. The choice goes into the page's
 * draft settings (saved after the debounce) and into the page snapshot, so the mode button shows
 * it before the next tick reloads the snapshot.
 */
public final class CountdownModeJob implements TimerPage.Job {
    public final TimerPage page;
    public final boolean countdown;

    public CountdownModeJob(TimerPage page, boolean countdown) {
        this.page = page;
        this.countdown = countdown;
    }

    @Override
    public final void run() {
        // The mode of a running timer is fixed at its start; the button is disabled then, and a
        // save in flight would overwrite the draft, so both cases are refused here as well.
        if (page.saving) throw new IllegalStateException("正在保存，请稍候。");
        if (page.requireData().getRecord() != null) throw new IllegalStateException("计时进行中，结束后才能切换计时方式。");
        page.requireData().updateProject(null, countdown);
        page.store.down = countdown;
    }
}
