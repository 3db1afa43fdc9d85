/*
 * Runnable for a TimerPage whose action code picks one of two steps. 0 creates a PermissionPanel,
 * stores it as the activity's active panel, shows its dialog and then runs its pending callbacks.
 * Any other value passes a v_2 built with 12 and the page to runGuarded.
 */
package com.jalnevia.app;

public final class ActivityActionTask implements Runnable {
    public final TimerPage owner;

    public final int action;

    public ActivityActionTask(TimerPage owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:{
                PermissionPanel panel = new PermissionPanel(owner.activity);
                owner.activity.activePermissionPanel = panel;
                panel.dialog.show();
               panel.runPendingCallbacks();
                return;
            }
            default:{
                owner.runGuarded(new androidx.core.view.v_2(12, owner));
            }
        }
    }
}
