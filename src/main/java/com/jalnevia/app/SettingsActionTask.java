/*
 * Runs one permission or settings step on a PermissionPanel, chosen by an action code. Codes 0 to
 * 3 are fixed steps, and any other value checks battery-optimization exemption.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class SettingsActionTask implements Runnable {
    public final int action;
    public final PermissionPanel panel;

    public SettingsActionTask(PermissionPanel panel, int i) {
        this.action = i;
        this.panel = panel;
    }

    @Override
    public void run() {
        int i = this.action;
        PermissionPanel permissionPanel = this.panel;
        switch (i) {
            case 0:
                permissionPanel.openSettingsFor("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                return;
            case 1:
                permissionPanel.showStatus(9);
                return;
            case 2:
                // Notification permission is a runtime request only from API 33. Below that, or
                // when it is already granted, status 1 is shown instead.
                if (Build.VERSION.SDK_INT >= 33 && !permissionPanel.hasPermission("android.permission.POST_NOTIFICATIONS")) {
                    permissionPanel.requestPermission("android.permission.POST_NOTIFICATIONS");
                    return;
                }
                permissionPanel.showStatus(1);
                return;
            case 3:
                permissionPanel.requestPermission("android.permission.RECORD_AUDIO");
                return;
            default:
                Context context = permissionPanel.activity;
                // Status 5 when the app is exempt, otherwise 4, including when no PowerManager is
                // available.
                PowerManager powerManager = (PowerManager) context.getSystemService("power");
                boolean ignoring = powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                permissionPanel.showStatus(ignoring ? 5 : 4);
                return;
        }
    }
}
