/*
 * Handles the buttons of the beta-install dialogs in two modes. Mode 0 opens the system screen
 * where installs from this app can be allowed, then shows a follow-up dialog whose positive button
 * is a mode 1 listener for the same file. Mode 1, and any other non-zero mode, passes the
 * downloaded file to BetaUpdater.installDownloaded. Cancelling the follow-up dialog, either by its
 * button or by its cancel listener, goes to handlers that receive the same file.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

public final class InstallDialogListener implements DialogInterface.OnClickListener {
        public final int mode;
        public final BetaUpdater updater;
        public final File file;

        public InstallDialogListener(BetaUpdater updater, File file, int mode) {
            this.mode = mode;
            this.updater = updater;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int operation = mode;
            BetaUpdater updater = this.updater;
            File file = this.file;
            switch (operation) {
                case 0: {
                    // The follow-up builder casts this activity to MainActivity, so the updater's
                    // activity must be one.
                    Activity activity = updater.activity;
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        // The follow-up dialog is shown right after the settings screen is
                        // started, so it sits in this activity when the user comes back.
                        AppDialog.Builder builder = new AppDialog.Builder(
                                (MainActivity) activity);
                        builder.title = "新版尝鲜";
                        builder.message = "允许安装后，点击继续安装。";
                        builder.setButton(DialogInterface.BUTTON_POSITIVE,
                                "继续安装",
                                new InstallDialogListener(updater, file, 1));
                        builder.setButton(DialogInterface.BUTTON_NEGATIVE,
                                "取消", new CancelDeleteListener(file, 1));
                        AppDialog resumedDialog = new AppDialog(builder);
                        resumedDialog.cancelListener =
                                new CancelAction(1, file);
                        resumedDialog.show();
                    } catch (Exception ignored) {
                        file.delete();
                        updater.showDialog("无法打开安装设置");
                    }
                    break;
                }
                default: {
                    updater.installDownloaded(file);
                }
            }
        }
    }
