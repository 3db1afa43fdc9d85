/*
 * Dialog dismiss listener whose kind decides how target is used. Kind 2 sets an AtomicBoolean
 * flag. Kind 1 saves a favorites panel's selected position, bumps its request counter and stops
 * its poll task. Kind 3 refocuses the activity's last focused view. Kind 0 runs a Runnable. Kind
 * 4, or any other value, posts a DelayedGestureTask to a button.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicBoolean;

import app.audio.DelayedGestureTask;

public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 2: {
                AtomicBoolean cancelled = (AtomicBoolean) target;
                String str = MainActivity.TAG;
                cancelled.set(true);
                break;
            }
            case 1: {
                FavoritesPanel panel = (FavoritesPanel) target;
                panel.saveListPosition(panel.listView.getSelectedItemPosition());
                // The counter is bumped and pollTask removed from the main handler, so the panel's
                // polling stops when the dialog goes away.
                panel.requestCounter++;
                panel.mainHandler.removeCallbacks(panel.pollTask);
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                View view = activity.focusTracker.lastFocused;
                // A null or hidden view is skipped, so focus is never requested on a view that is
                // not on screen.
                if (view != null && view.isShown()) {
                    activity.focusTracker.lastFocused.requestFocus();
                }
                break;
            }
            case 0: {
                Runnable action = (Runnable) target;
                action.run();
                break;
            }
            case 4:
            default: {
                Button button = (Button) target;
                // Posting puts the task on the button's message queue, so it runs after this
                // dismiss callback has returned.
                button.post(new DelayedGestureTask(19, button));
                break;
            }
        }
    }
}
