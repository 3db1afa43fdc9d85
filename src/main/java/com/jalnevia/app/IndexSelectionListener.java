/*
 * Receives an index chosen in a TimerPage selector and builds an updater that depends on mode.
 * Mode 0 builds a ChoiceSelectionUpdater for two container layouts; any other mode builds a
 * CountdownUnitUpdater for a label and a count input. The generic viewA and viewB fields are cast
 * to those types per mode, so the caller must pass matching views. The updater runs through
 * host.runGuarded only while enabledCheck returns true.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class IndexSelectionListener implements IntConsumer {

    public final int mode;

    public final TimerPage host;

    /**
     * Queried on each selection; when it returns false, the updater is built but never run.
     */
    public final BooleanSupplier enabledCheck;

    public final String[] options;

    public final Button button;

    /**
     * In mode 0 this is the LinearLayout for the direct choice; otherwise it is the TextView
     * showing the selected unit.
     */
    public final View viewA;

    /**
     * In mode 0 this is the LinearLayout for the custom choice; otherwise it is the EditText
     * holding the count.
     */
    public final View viewB;

    public IndexSelectionListener(TimerPage host, ActivityAliveCheck enabledCheck, String[] options,
            Button button, View viewA, View viewB, int mode) {
        this.mode = mode;
        this.host = host;
        this.enabledCheck = enabledCheck;
        this.options = options;
        this.button = button;
        this.viewA = viewA;
        this.viewB = viewB;
    }

    @Override
    public void accept(int selectedValue) {
        switch (mode) {
            case 0: {
                BooleanSupplier guard = enabledCheck;
                String[] names = options;
                Button btn = button;
                LinearLayout directContainer = (LinearLayout) viewA;
                LinearLayout customContainer = (LinearLayout) viewB;
                host.getClass();
                ChoiceSelectionUpdater callback = new ChoiceSelectionUpdater(
                        selectedValue, btn, directContainer, customContainer, host, guard, names);
                if (guard.getAsBoolean()) {
                    host.runGuarded(callback);
                }
                break;
            }
            default: {
                BooleanSupplier guard = enabledCheck;
                String[] names = options;
                Button btn = button;
                TextView selectedLabel = (TextView) viewA;
                EditText countInput = (EditText) viewB;
                host.getClass();
                CountdownUnitUpdater task = new CountdownUnitUpdater(
                        selectedValue, btn, countInput, selectedLabel, host, guard, names);
                if (guard.getAsBoolean()) {
                    host.runGuarded(task);
                }
                break;
            }
        }
    }
}
