/*
 * Opens the presenter's item menu for the current item only while the condition holds, and always
 * returns true, so the long press is consumed even when no menu appears.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.function.BooleanSupplier;

public final class LongPressListener implements View.OnLongClickListener
{
    public final TimerPage presenter;
    public final BooleanSupplier condition;
    public LongPressListener(TimerPage presenter, ActivityAliveCheck condition) { this.presenter = presenter; this.condition = condition; }

    @Override public final boolean onLongClick(View v)
    {
        TimerPage presenter = this.presenter;
        if (condition.getAsBoolean()) presenter.showItemMenu(v, presenter.currentItem());
        return true;
    }
}
