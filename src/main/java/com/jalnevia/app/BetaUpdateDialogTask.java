/*
 * Reports the result of a beta update check back to the BetaUpdater host. It clears the host's
 * pending-dismiss flag and re-enables its button. Then, unless the host is unavailable or the
 * check was cancelled, it shows either a plain message or an AlertDialog describing the release,
 * whose positive button hands the release to a DialogClickHandler.
 */
package com.jalnevia.app;

import android.app.AlertDialog;

public final class BetaUpdateDialogTask implements Runnable {

    public final BetaUpdater dialogHost;

    public final boolean beta;

    public final BetaUpdater.ReleaseInfo info;

    public BetaUpdateDialogTask(BetaUpdater dialogHost, boolean beta, BetaUpdater.ReleaseInfo info) {
        this.dialogHost = dialogHost;
        this.beta = beta;
        this.info = info;
    }

    @Override
    public void run() {
        BetaUpdater host = dialogHost;
        host.pendingDismiss = false;
        host.button.setEnabled(true);
        // The button is re-enabled and the flag cleared before this check, so a cancelled or
        // unavailable host is still left with a usable button.
        if (!host.isAvailable() || host.cancelled.get()) {
            return;
        }
        // When beta is false only a message is shown, and info is read only past this point.
        if (!beta) {
            host.showDialog("\u5f53\u524d\u6ca1\u6709\u66f4\u65b0\u7684Beta\u7248");
            return;
        }
        BetaUpdater.ReleaseInfo release = info;
        new AlertDialog.Builder(host.activity)
                .setTitle("\u65b0\u7248\u5c1d\u9c9c " + release.versionName + " Beta")
                .setMessage(release.changelog + "\n\n\u5c06\u8986\u76d6\u5b89\u88c5\u5f53\u524d\u597d\u8ffd\uff0c\u4fdd\u7559\u5e94\u7528\u6570\u636e\u3002")
                .setPositiveButton("\u4e0b\u8f7dBeta\u7248",
                        new DialogClickHandler(host, release, 0))
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }
}
