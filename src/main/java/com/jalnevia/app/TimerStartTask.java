package com.jalnevia.app;

import android.os.SystemClock;

import app.callbacks.TaskWrapper;

/**
 * Mode 0 starts a timer from the page's current input. Every other mode only calls refresh(2) on
 * the page.
 */
public final class TimerStartTask implements TimerPage.Job {
    public final int mode;
    public final TimerPage page;

    public TimerStartTask(TimerPage service, int mode) {
        this.mode = mode;
        page = service;
    }

    @Override
    public final void execute() {
        switch (mode) {
            case 0: {
                TimerPage page = this.page;
                // While the page is busy, a start request is dropped without any message.
                if (!page.busy) {
                    ClockTimerStore store = page.store();
                    // An existing running record takes priority. The prompt is shown instead, so a
                    // second timer is never started.
                    if (store.getRecord() != null) {
                        TimerState.RunningTimer running = page.store().getRecord();
                        if (running != null) {
                            String id = running.id;
                            PageAction action = new PageAction(page, 5);
                            RunningTimerPrompt.show(page.host, id, action);
                        }
                    } else {
                        // Both clocks are read once, before the starter is built, so the countdown
                        // and project paths get the same pair of values.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long currentTimeMillis = System.currentTimeMillis();
                        Object starter;
                        if (page.countdownMode) {
                            String text = page.durationText;
                            boolean minutes = page.inMinutes;
                            long parsed;
                            try {
                                String trimmed = text.trim();
                                // The regex rejects empty input, signs and inner spaces. A digit
                                // string too long for a long makes parseLong throw, and that ends
                                // in the same message.
                                if (!trimmed.matches("[0-9]+")) {
                                    throw new IllegalArgumentException();
                                }
                                parsed = Long.parseLong(trimmed);
                                // Both limits allow the same longest duration: 9999 minutes × 60 =
                                // 599940 seconds.
                                if (parsed < 1L || parsed > (minutes ? 9999L : 599940L)) {
                                    throw new IllegalArgumentException();
                                }
                            } catch (Exception e) {
                                throw new IllegalArgumentException(minutes
                                        ? "倒计时时长须为1至9999的整数分钟，1就是1分钟。"
                                        : "倒计时时长须为1至599940的整数秒，1就是1秒。");
                            }
                            // For example, 25 minutes becomes 1500 seconds.
                            long seconds = minutes ? parsed * 60L : parsed;
                            starter = new CountdownStart(page, seconds, elapsedRealtime, currentTimeMillis);
                        } else {
                            TimerState.Project selected = page.selectedProject();
                            if (selected == null) {
                                // With no project selected, the result is reported as null and
                                // nothing starts.
                                page.reportResult(null);
                                return;
                            }
                            TimerState.Project copy = TimerState.Project.fromData(selected.toData());
                            boolean enabled = page.settings.enabled;
                            starter = new ProjectStart(page, copy, enabled, elapsedRealtime, currentTimeMillis);
                        }
                        // The shared error message is cleared before the start task is queued.
                        TimerController.errorMessage = "";
                        page.runTask(new TaskWrapper(page, store, starter, 2),
                                new ai.onnxruntime.providers.a_2(8), page.worker, null);
                    }
                }
                return;
            }
            default:
                this.page.refresh(2);
                return;
        }
    }
}
