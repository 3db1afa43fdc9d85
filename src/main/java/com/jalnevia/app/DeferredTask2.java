/*
 * Runs one of three deferred TimerPage jobs picked by mode, with index giving the project or alert
 * position. Mode 0 selects a project, mode 1 bumps a per-index sound counter and saves, and any
 * other mode relabels a Button from TimerAlertUtil.alertLabels.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.TextView;

import app.callbacks.FlowCallback;
import app.core.Sentinel;

public final class DeferredTask2 implements TimerPage.Job {
    public final int mode;
    public final Object target;
    public final int index;

    public DeferredTask2(int index, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override public final void run() {
        int currentMode = this.mode;
        int currentIndex = this.index;
        Object currentTarget = this.target;
        switch (currentMode) {
        case 0: {
            TimerPage page = (TimerPage)currentTarget;
            // Skipped while a save is running or when the index no longer fits the project list,
            // e.g. index 3 after the list has shrunk to 3 items.
            if (!page.saving && currentIndex >= 0 && currentIndex < page.store.projects.size()) {
                String reminderProjectId = page.store.projects.get(currentIndex).id;
                page.requireData().updateProject(reminderProjectId, null);
                page.store.selected = reminderProjectId;
            }
            break; }
        case 1: {
            TimerPage page = (TimerPage)currentTarget;
            if (!page.saving) {
                // incrementAndGet means soundStates is an atomic integer array; the counter
                // changes before save is called, whatever the save's outcome.
                page.soundStates.incrementAndGet(currentIndex);
                Sentinel changeListener = new Sentinel(currentIndex);
                TimerStartTask callback = new TimerStartTask(page, 1);
                TextView statusView = page.statusView;
                AccountStore data = page.requireData();
                page.save(new FlowCallback(data, changeListener, 3), callback, statusView, null);
            }
            break; }
        default: {
            Button alertButton = (Button)currentTarget;
            alertButton.setText("提醒方式：" + TimerAlertUtil.alertLabels[currentIndex]);
            break; }
        }
    }
}
