/*
 * Runnable that forwards its stored activity, button and text to MainActivity.updateCountdown,
 * passing the stored position minus one, so a runnable built with 5 calls it with 4.
 */
package com.jalnevia.app;

import android.widget.Button;

public final class ButtonUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final int position;
    public final String text;

    public ButtonUpdateRunnable(MainActivity activity, Button button, int position, String text) {
        this.activity = activity;
        this.button = button;
        this.position = position;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity.updateCountdown(this.activity, this.button, this.position - 1, this.text);
    }
}
