/*
 * Mode 0 asks the server whether Beta access is allowed and posts the answer, which is false on
 * any failure, to the owner's handler. Any other mode ends a failed Beta check: it re-enables the
 * button, shows the failure dialog if the owner is still available and not cancelled, and checks
 * access again.
 */
package com.jalnevia.app;

import org.json.JSONObject;

public final class BetaAccessTask implements Runnable {
    public final int mode;
    public final BetaUpdater owner;

    public BetaAccessTask(BetaUpdater owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean allowed = false;
                try {
                    JSONObject response = owner.host.requestWithRetry("GET", "/api/beta/access", null);
                    allowed = response.optBoolean("allowed", false);
                } catch (Exception ignored) {
                }
                owner.mainHandler.post(new StateUpdateTask(0, owner, allowed));
                break;
            }
            default:
                owner.pendingDismiss = false;
                owner.button.setEnabled(true);
                if (owner.isAvailable() && !owner.cancelled.get()) {
                    owner.showDialog("检查Beta失败，请确认授权和网络后重试。");
                }
                owner.checkAccess();
        }
    }
}
