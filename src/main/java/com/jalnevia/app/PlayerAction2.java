/*
 * Runs one action for a TimerPage tab index. Kind 0 switches to that tab directly and reports
 * failures in the status view. Other kinds pass a DeferredTask2 for the index to the page's
 * runGuarded.
 */
package com.jalnevia.app;

public final class PlayerAction2 implements Runnable {
    public final int kind;
    public final TimerPage p;
    public final int index;

    public PlayerAction2(
        TimerPage p,
        int index,
        int kind) {
        this.kind = kind;
        this.p = p;
        this.index = index;
    }

    @Override
    public void run() {
        int idx = this.index;
        TimerPage tp = this.p;
        switch (kind) {
        case 0:
            try {
                tp.checkAccount();
                // If any step throws, the remaining steps are skipped. The exception message, or a
                // generic retry text when there is none, replaces the status.
                tp.requireData().updatePage(idx, null, null);
                tp.showTab(idx);
                // The status is cleared only when no save is in progress, so a save message stays
                // visible.
                if (!tp.saving) tp.statusView.setText("");
                tp.refreshUi();
            }
            catch (Exception e) {
                String message=e.getMessage();
                tp.statusView.setText(message == null ? "操作失败，请重试。" : message);
            }
            break;
        default:
            tp.runGuarded(
                new DeferredTask2(
                    idx,
                    1,
                    tp));
            break;
        }
    }
}
