/*
 * Reports whether one permission is currently granted, as a label string. kind picks notifications
 * for 0, PermissionPanel's full-screen status text for 1, and storage access for any other value.
 * The value is recomputed on every get call.
 */
package com.jalnevia.app;

import android.os.Build;
import android.os.Environment;

public final class PermissionStatusSupplier implements PermissionPanel.StatusSource {
    public final int kind;
    public final PermissionPanel checker;

    public PermissionStatusSupplier(PermissionPanel panel, int kind) {
        this.kind = kind;
        this.checker = panel;
    }

    @Override
    public final String get() {
        String status;
        boolean granted;
        int i = this.kind;
        PermissionPanel panel = this.checker;
        String allowed = "\u5df2\u5141\u8bb8";
        String notAllowed = "\u672a\u5141\u8bb8";
        switch (i) {
            case 0 -> status = panel.notificationsEnabled() ? allowed : notAllowed;
            case 1 -> status = PermissionPanel.fullScreenStatus(panel);
            default -> {
                // From API 30, storage access means all-files access via
                // Environment.isExternalStorageManager. Earlier versions check the
                // WRITE_EXTERNAL_STORAGE runtime permission instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    granted = Environment.isExternalStorageManager();
                } else {
                    granted = panel.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                status = granted ? allowed : notAllowed;
            }
        }
        return status;
    }
}
