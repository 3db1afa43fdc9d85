/*
 * Dialog click handler with two uses chosen by mode; its three Object fields are cast to match the
 * mode.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

import app.callbacks.ActionCallback;

import java.util.function.BooleanSupplier;

public final class ButtonChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object subject;
    public final Object condition;
    public final Object view;

    public ButtonChoiceListener(Object subject, Object condition, Object view, int mode) {
        this.mode = mode;
        this.subject = subject;
        this.condition = condition;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                TimerPage timerPage = (TimerPage) subject;
                final BooleanSupplier canRun = (BooleanSupplier) condition;
                final ClockTimerData.TimerProject entry = (ClockTimerData.TimerProject) view;
                ActionCallback callback = new ActionCallback(timerPage, entry, 14);
                // The condition is read at click time, so a state that changed after the dialog
                // opened stops the action.
                if (canRun.getAsBoolean()) {
                    timerPage.runGuarded(callback);
                }
                break;
            default:
                int[] selectedType = (int[]) subject;
                final Runnable bindView = (Runnable) condition;
                final Button button = (Button) view;
                // Every non-zero mode: the clicked position becomes the selected type, the view is
                // rebound to it, the dialog closes and focus returns to the given button.
                selectedType[0] = which;
                bindView.run();
                dialog.dismiss();
                button.requestFocus();
        }
    }
}
