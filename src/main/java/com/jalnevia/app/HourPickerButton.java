/*
 * A button that holds an hour of the day from 0 to 23 and shows it as two digits followed by
 * ':00'. setHour serves user-driven changes and requires the button to be enabled, while
 * setHourQuietly skips that check. Both report the new hour to the listener, with a flag that
 * tells which path was taken.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.Locale;

public final class HourPickerButton extends Button {

    public interface OnHourChangeListener { void onTimeSelected(int hour, boolean submitted); }
    public int hour;

    public OnHourChangeListener callback;

    public HourPickerButton(Context context) {
        super(context);
        updateText();
    }

    public final void setHour(int newHour) {
        // Out-of-range and unchanged values are ignored, so the listener hears only real changes.
        if (isEnabled() && newHour >= 0 && newHour <= 23 && newHour != hour) {
            hour = newHour;
            updateText();
            OnHourChangeListener cb = callback;
            if (cb != null)
                cb.onTimeSelected(hour, true);
        }
    }

    public final void setHourQuietly(int newHour) {
        if (newHour >= 0 && newHour <= 23 && newHour != hour) {
            hour = newHour;
            updateText();
            OnHourChangeListener cb = callback;
            if (cb != null)
                cb.onTimeSelected(hour, false);
        }
    }

    public final void updateText() {
        setText(String.format(Locale.US, "%02d:00", hour));
        setContentDescription(hour + "点");
    }

    // Left/right keys step the hour, wrapping around the day.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled() && (keyCode == 21 || keyCode == 22)) {
            int delta = keyCode == 22 ? 1 : -1;
            // Normalising both before and after the step keeps the result in 0..23. For example,
            // hour 0 with key 21 gives ((0 - 1) % 24 + 24) % 24 = 23.
            int h = (hour % 24 + 24) % 24;
            h = ((h + delta) % 24 + 24) % 24;
            setHour(h);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
