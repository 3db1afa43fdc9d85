/*
 * Selection callback for an hour picker: it offers 24 hours while the enabled check passes and
 * none otherwise, reports the picker's current hour, and forwards a pick only while enabled.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class SwitchAdapterCallback implements MainActivity.SelectionCallback {
    public final BooleanSupplier enabled;
    public final HourPickerButton hourPicker;

    public SwitchAdapterCallback(StateValidator enabled, HourPickerButton hourPicker) {
        this.enabled = enabled;
        this.hourPicker = hourPicker;
    }

    @Override
    public final int getSelectedIndex() {
        return hourPicker.hour;
    }

    @Override
    public final int getItemCount() {
        return enabled.getAsBoolean() ? 24 : 0;
    }

    @Override
    public final void onItemSelected(int hour) {
        if (!enabled.getAsBoolean()) return;
        hourPicker.setHour(hour);
    }
}
