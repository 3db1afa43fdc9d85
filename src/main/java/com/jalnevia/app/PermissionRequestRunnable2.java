/*
 * Opens a system settings screen for a permission: the overlay permission for action 0, and the
 * exact-alarm permission for any other action.
 */
package com.jalnevia.app;

import android.os.Build;

public final class PermissionRequestRunnable2 implements Runnable {
    public final int action;
    public final PermissionPanel panel;

    public PermissionRequestRunnable2(PermissionPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void run() {
        int action = this.action;
        PermissionPanel panel = this.panel;
        switch (action) {
            case 0:
                panel.openSettingsFor("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                return;
            default:
                // The exact-alarm settings action exists from API 31; on older systems a message
                // is shown instead of opening settings.
                if (Build.VERSION.SDK_INT >= 31) {
                    panel.openSettingsFor("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                } else {
                    TextSetter.showMessage(panel.activity, "\u6b64\u7cfb\u7edf\u65e0\u9700\u5355\u72ec\u6388\u4e88\u7cbe\u786e\u8ba1\u65f6\u6743\u9650\u3002");
                }
                return;
        }
    }
}
