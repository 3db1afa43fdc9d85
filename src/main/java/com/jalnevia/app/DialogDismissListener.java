/*
 * Handles dialog dismissal in one of three ways chosen by kind. Kinds 0 and 1 move focus back to a
 * view, and kind 0 falls back to the view tagged manager-back when its view is disabled. Any other
 * kind cancels an AsyncTask tied to the dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final MainActivity activity;
    public final Object target;

    public DialogDismissListener(MainActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
	public final void onDismiss(DialogInterface d) {
		switch (kind) {
			case 0: {
				MainActivity m = activity;
				View v = (View) target;
				String tag = MainActivity.TAG;
				m.getClass();
				// Kind 0 tolerates a null view and moves focus only while the view is on screen.
				if (v != null && v.isShown()) {
					m.requestFocusFor(!v.isEnabled() ? v.getRootView().findViewWithTag("manager-back") : v);
				}
				break;
			}
			case 1: {
				MainActivity m = activity;
				View v = (View) target;
				String tag = MainActivity.TAG;
				m.getClass();
				// Kind 1 refocuses only when no other dialog remains on dialogStack.
				if (v.isShown() && m.dialogStack.top() == null) m.requestFocusFor(v);
				break;
			}
			default: {
				MainActivity m = activity;
				AsyncTask task = (AsyncTask) target;
				String tag = MainActivity.TAG;
				m.getClass();
				task.cancel(true);
				// The activity's reference is cleared only if it still points at this task, so a
				// newer task stays recorded.
				if (m.activeDialogTask == task) m.activeDialogTask = null;
				break;
			}
		}
	}
}
