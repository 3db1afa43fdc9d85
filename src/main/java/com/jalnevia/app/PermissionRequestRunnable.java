/*
 * Runs one of two permission actions for a PermissionPanel. Kind 0 deals with full-screen
 * notification access and any other kind with all-files storage access; each branch checks the
 * Android version to choose between opening a settings screen and a fallback.
 */
package com.jalnevia.app;

import android.os.Build;

public final class PermissionRequestRunnable implements Runnable {
    public final int kind;
    public final PermissionPanel host;

    public PermissionRequestRunnable(PermissionPanel host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // On Android 14 (API 34) and later this access is granted on a settings page;
                // earlier versions only show a status message saying no separate grant is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    this.host.openSettingsFor("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                } else {
                    TextSetter.setTextIfChanged(this.host.statusText, "此系统无需单独授予全屏提醒权限，普通通知请使用上方通知设置。");
                }
                break;
            default:
                // From Android 11 (API 30) all-files access is granted in settings; older versions
                // ask for the WRITE_EXTERNAL_STORAGE runtime permission instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    this.host.openSettingsFor("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                } else {
                    this.host.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                }
        }
    }
}
