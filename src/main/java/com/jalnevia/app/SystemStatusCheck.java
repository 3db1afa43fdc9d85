package com.jalnevia.app;

import android.Manifest;
import android.content.Context;
import android.os.PowerManager;

/**
 * The actual state of one system-managed row of the permission page, as the row's button shows
 * it. Kind 0 is installing updates (unknown app sources), 1 the microphone, and any other kind
 * background running (battery optimisation).
 */
public final class SystemStatusCheck implements PermissionPanel.StatusSource {
    public final PermissionPanel panel;
    public final int kind;

    public SystemStatusCheck(PermissionPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final String get() {
        Context context = panel.activity;
        switch (kind) {
            case 0:
                return context.getPackageManager().canRequestPackageInstalls() ? "已允许" : "未允许";
            case 1:
                return panel.hasPermission(Manifest.permission.RECORD_AUDIO) ? "已允许" : "未允许";
            default: {
                // A missing power service counts as restricted, as SettingsActionTask treats it;
                // refreshStatus offers to set it again for this text.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                        ? "已允许" : "受电池优化限制";
            }
        }
    }
}
