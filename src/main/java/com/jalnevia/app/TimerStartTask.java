/*
 * A TimerPage job. In mode 0 it toggles the timer: if a timer is running it asks the activity to
 * confirm stopping it; otherwise it builds a starter for a quick countdown or for the selected
 * project and passes it to page.save. Any other mode switches the page to tab 2. Mode 0 does
 * nothing while the page is saving.
 */
package com.jalnevia.app;

import android.os.SystemClock;

import app.callbacks.TaskWrapper;

public final class TimerStartTask implements TimerPage.Job {
    public final int mode;
    public final TimerPage page;

    public TimerStartTask(TimerPage service, int mode) {
        this.mode = mode;
        page = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                TimerPage page = this.page;
                if (!page.saving) {
                    AccountStore store = page.requireData();
                    if (store.getRecord() != null) {
                        ClockTimerData.RunningTimer running = page.requireData().getRecord();
                        if (running != null) {
                            String id = running.id;
                            page.activity.confirmTimerStop(id);
                        }
                    } else {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long currentTimeMillis = System.currentTimeMillis();
                        Object starter;
                        if (page.quickMode) {
                            String text = page.quickInput;
                            boolean minutes = page.minuteUnit;
                            long parsed;
                            try {
                                String trimmed = text.trim();
                                // The digits-only check rejects signs, spaces inside the number
                                // and decimals. A number too long for a long fails in parseLong
                                // and is caught below.
                                if (!trimmed.matches("[0-9]+")) {
                                    throw new IllegalArgumentException();
                                }
                                parsed = Long.parseLong(trimmed);
                                // 599940 seconds is exactly 9999 minutes, so both units allow the
                                // same longest countdown.
                                if (parsed < 1L || parsed > (minutes ? 9999L : 599940L)) {
                                    throw new IllegalArgumentException();
                                }
                            } catch (Exception e) {
                                // Every parse or range failure becomes one
                                // IllegalArgumentException whose message gives the allowed range
                                // in the chosen unit; it propagates out of run.
                                throw new IllegalArgumentException(minutes
                                        ? "倒计时时长须为1至9999的整数分钟，1就是1分钟。"
                                        : "倒计时时长须为1至599940的整数秒，1就是1秒。");
                            }
                            // For example, 5 in minute mode becomes 300 seconds.
                            long seconds = minutes ? parsed * 60L : parsed;
                            starter = new CountdownCreator(page, seconds, elapsedRealtime, currentTimeMillis);
                        } else {
                            ClockTimerData.TimerProject selected = page.currentItem();
                            if (selected == null) {
                                TextSetter.showMessage(page.activity, "尚无项目，请先添加计时项目。");
                                return;
                            }
                            // Round trip through toJson and fromJson, so the starter gets the
                            // result instead of the selected project object.
                            ClockTimerData.TimerProject copy = ClockTimerData.TimerProject.fromJson(selected.toJson());
                            boolean enabled = page.store.down;
                            starter = new ConversationCallback2(page, copy, enabled, elapsedRealtime, currentTimeMillis);
                        }
                        // Clears the shared controller error before saving, so an earlier error is
                        // not shown for this start.
                        TimerController.errorMessage = "";
                        page.save(new TaskWrapper(page, store, starter, 2),
                                page::refreshUi, page.statusView, null);
                    }
                }
                return;
            }
            default:
                this.page.showTab(2);
                return;
        }
    }
}
