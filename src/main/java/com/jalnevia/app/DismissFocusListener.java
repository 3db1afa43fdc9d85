/*
 * Dismiss listener that asks MainActivity.canRestoreFocus whether the dialog and button still
 * qualify, then posts the focus move to the button's message queue instead of doing it during
 * dismissal.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

// Moves keyboard and accessibility focus back to the button after the dialog closes.
public final class DismissFocusListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final Button button;
    public DismissFocusListener(MainActivity activity, AppDialog dialog, Button button) { this.activity = activity; this.dialog = dialog; this.button = button; }

    @Override
    public final void onDismiss(DialogInterface dismissed) {
        String tag=MainActivity.TAG;
        MainActivity owner=activity;
        AppDialog d=dialog;
        Button b=button;
        // The check runs again inside the posted lambda because the activity state can change
        // between dismissal and the posted run.
        if(!owner.canRestoreFocus(d,b))return;
        // A null button skips the post entirely.
        if(b!=null)b.post(() -> {String dialogTag=MainActivity.TAG; if(!owner.canRestoreFocus(d,b))return; b.requestFocus(); b.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,null); });
    }
}
