package com.jalnevia.app;

import android.app.Dialog;

import java.io.File;

/**
 * Kind 5 (the only kind its caller uses): the Beta package has been downloaded and checked
 * (DispatchTask2 kind 0); on the main thread the download dialog closes, the download may be
 * started again, and the package goes to the install step. installDownloaded itself drops the
 * file when the updater is no longer usable, and a cancel that came after the last check
 * removes it here.
 */
public final class InstallResult implements Runnable {
    public final int kind;
    public final BetaUpdater updater;
    public final Dialog dialog;
    public final File file;
    /** Kind 11: the activity, the captured volume key and its owner's clock settings (VolumeKeyRunnable kind 1). */
    public final MainActivity activity;
    public final MainActivity.Checker checker;
    public final ClockSettingsStore.ClockSettings settings;

    public InstallResult(BetaUpdater updater, Dialog dialog, File file, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.dialog = dialog;
        this.file = file;
        this.activity = null;
        this.checker = null;
        this.settings = null;
    }

    public InstallResult(MainActivity activity, MainActivity.Checker checker, ClockSettingsStore.ClockSettings settings, int kind) {
        this.kind = kind;
        this.updater = null;
        this.dialog = null;
        this.file = null;
        this.activity = activity;
        this.checker = checker;
        this.settings = settings;
    }

    @Override
    public void run() {
        if (kind == 11) {
            // A volume key no timer shortcut took: the 快捷键报时 gesture, or the key as usual.
            activity.handleVolumeShortcut(checker, settings);
            return;
        }
        // As on the failure path (ActionRunnable kind 4): the flag is cleared and the dialog
        // closed before anything else, so a later click can start another download.
        updater.pendingDismiss = false;
        dialog.dismiss();
        if (updater.cancelled.get()) {
            file.delete();
            return;
        }
        updater.installDownloaded(file);
    }
}
