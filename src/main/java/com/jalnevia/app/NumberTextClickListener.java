/*
 * Click handler that writes its fixed number into the lottery panel's display, so each tapped
 * number view shows its own value.
 */
package com.jalnevia.app;

import android.view.View;

public final class NumberTextClickListener implements View.OnClickListener {
    public final MainActivity.LotteryPanel holder;
    public final int number;

    public NumberTextClickListener(MainActivity.LotteryPanel holder, int number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public final void onClick(View ignored) {
        holder.display.setText(String.valueOf(number));
    }
}
