/*
 * Switches the countdown between a minute unit and a second unit, and runs only when its condition
 * holds and unitIndex is a valid position in units. It passes the choice to the page's data
 * through updatePage and records it in page.minuteUnit. It then relabels the unit button, the
 * duration caption and the input's content description to match. Index 1 means minutes, and any
 * other valid index means seconds.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class CountdownUnitUpdater implements TimerPage.Job {
    public final TimerPage page;

    public final BooleanSupplier condition;

    /**
     * Position in units of the chosen unit; it also decides the mode, since only the value 1
     * selects minutes.
     */
    public final int unitIndex;

    public final String[] units;

    public final Button button;

    public final TextView textView;

    public final EditText editText;

    public CountdownUnitUpdater(int unitIndex, Button button, EditText editText, TextView textView, TimerPage timerPage, BooleanSupplier condition, String[] units) {
        this.page = timerPage;
        this.condition = condition;
        this.unitIndex = unitIndex;
        this.units = units;
        this.button = button;
        this.textView = textView;
        this.editText = editText;
    }

    @Override
    public final void run() {
        String label;
        TimerPage timerPage = this.page;
        if (this.condition.getAsBoolean()) {
            final int index = this.unitIndex;

            // A negative index, or one at or past units.length, makes the whole job a no-op, so
            // the page data and the labels stay in step.
            if (index >= 0) {

                final String[] unitNames = this.units;
                if (index < unitNames.length) {
                    timerPage.requireData().updatePage(null, null, index == 1);
                    // Set before the label is chosen, because the branch below reads this field;
                    // for example, index 0 stores false and picks the seconds caption.
                    this.page.minuteUnit = (index == 1);
                    String unitLabel = "\u5012\u8ba1\u65f6\u5355\u4f4d\uff1a" + unitNames[index];
                    this.button.setText(unitLabel);
                    if (this.page.minuteUnit) {
                        label = "\u5012\u8ba1\u65f6\u65f6\u957f\uff08\u5206\u949f\uff09";
                    } else {
                        label = "\u5012\u8ba1\u65f6\u65f6\u957f\uff08\u79d2\uff09";
                    }
                    this.textView.setText(label);
                    this.editText.setContentDescription(label);
                }
            }
        }
    }
}
