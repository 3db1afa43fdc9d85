package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

/**
 * The login device picker (选择登录设备) was cancelled: the login dialog it came from is ready
 * for another try, so its 登录 button is enabled again while that dialog is still shown.
 */
public final class DeviceSelectionCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final AppDialog loginDialog;
    public final Button loginButton;

    public DeviceSelectionCancelListener(MainActivity activity, AppDialog loginDialog, Button loginButton) {
        this.activity = activity;
        this.loginDialog = loginDialog;
        this.loginButton = loginButton;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.isDialogActive(loginDialog, loginButton)) {
            MainActivity.setLoginBusy(loginDialog, loginButton, false);
            activity.requestFocusFor(loginButton);
        }
    }
}
