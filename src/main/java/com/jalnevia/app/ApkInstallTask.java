/*
 * Runs one step of installing a downloaded beta APK, and the kind given to the constructor picks
 * the step. Kind 0 runs on the main thread. It either hands the APK to the system installer
 * through a FileProvider URI, or asks the user to allow installs from this app. Any other kind
 * first prepares the install through the installer and saves login state, then posts a kind 0 task
 * to the main handler. Every path that gives up clears LoginStateGuard.updateInProgress, and all
 * of them except the permission dialog also delete the APK.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ApkInstallTask implements Runnable {
    @Override
    public final void run() {
        // Kind 0 is the install step on the main thread; every other value is the preparation step
        // that posts kind 0 when it succeeds.
        switch (this.kind) {
            case 0:
        // The update is dropped if the installer is no longer available or was cancelled after the
        // download finished.
        if (!installer.isAvailable() || installer.cancelled.get()) {
            LoginStateGuard.updateInProgress = false;
            apkFile.delete();
            return;
        }
        // Without install permission, the update flag is cleared but the APK is kept, because the
        // dialog's listeners receive apkFile so the install can resume after the user changes the
        // setting.
        if (!installer.activity.getPackageManager().canRequestPackageInstalls()) {
            LoginStateGuard.updateInProgress = false;
            AppDialog.Builder builder = new AppDialog.Builder((MainActivity) installer.activity);
            builder.title = "允许安装Beta版";
            builder.message = "请在设置中允许好追安装应用，返回后点击继续安装。";
            builder.setButton(-1, "去设置", new InstallDialogListener(installer, apkFile, 0));
            builder.setButton(-2, "取消", new CancelDeleteListener(apkFile, 0));
            AppDialog dialog = new AppDialog(builder);
            dialog.cancelListener = new CancelAction(0, apkFile);
            dialog.show();
        } else {
            try {
                // The authority is the package name plus ".fileprovider", so it must match the
                // provider declared for this app.
                Uri uri = FileProvider.getUriForFile(installer.activity, installer.activity.getPackageName() + ".fileprovider", apkFile);
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the
                // content URI.
                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(1);
                // The install is recorded before the installer activity starts.
                ApkUpdateStore.recordInstall(installer.activity, apkFile);
                installer.activity.startActivity(intent);
            } catch (Exception e) {
                LoginStateGuard.updateInProgress = false;
                apkFile.delete();
                installer.showDialog("无法打开Beta安装包");
            }
        }
        return;
                default:
        // Any failure while preparing, or while saving login state, abandons the update and
        // reports it through an UpdateFailureTask on the main handler.
        try {
            installer.requestPermit();
            LoginStateGuard.persistLoginState(installer.activity);
            installer.mainHandler.post(new ApkInstallTask(installer, apkFile, 0));
        } catch (Exception e) {
            LoginStateGuard.updateInProgress = false;
            apkFile.delete();
            installer.mainHandler.post(new UpdateFailureTask(installer, 0));
        }
        return;
        }
    }

    public ApkInstallTask(BetaUpdater installer, File apkFile, int kind) {
        this.kind = kind;
        this.installer = installer;
        this.apkFile = apkFile;
    }

    public final int kind;
    public final BetaUpdater installer;
    public final File apkFile;
}
