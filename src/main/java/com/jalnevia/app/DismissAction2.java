/*
 * Runs cleanup when a dialog is dismissed, with the target and its handling picked by kind. Kind 0
 * clears a picker reference, kind 1 stops a cloud-files page, and kind 2 resets MainActivity's
 * dialogShowing flag. Any other kind returns focus to a button.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.net.HttpURLConnection;

public final class DismissAction2 implements DialogInterface.OnDismissListener {
    public final Object target;

    public final int kind;

    public DismissAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        Object target = this.target;
        switch (kind) {
            default:
                View v = (Button) target;
                if (v.isShown()) {
                    v.requestFocus();
                    v.performAccessibilityAction(64, null);
                }
                return;
            case 0:
                AppDialog picker = (AppDialog) target;
                // The shared reference is cleared only while it still points at this picker, so
                // dismissing an older dialog leaves a newer one registered.
                if (ClockTimerHelper.pickerRef.get() == picker) 
                    ClockTimerHelper.pickerRef.clear();
                return;
            case 1:
                CloudFilesActivityController self =
                    (CloudFilesActivityController) target;
                // The flags are set, the pending refresher is removed and any open connection is
                // disconnected, so no further work lands on the closed page.
                self.cancelled = true;
                self.aborted = true;
                self.handler.removeCallbacks(self.refresher);
                HttpURLConnection c = self.connection;
                if (c != null) 
                    c.disconnect();
                if (self.secondaryDialog != null)
                    self.secondaryDialog.dismiss();
                return;
            case 2:
                ((MainActivity) target).dialogShowing = false;
        }
    }
}
