/*
 * A single click handler serving two buttons, with the branch fixed by kind in the constructor:
 * kind 0 opens an hour picker on the main activity, and the permission constructor's kind 1 starts
 * a permission check on a panel. Each constructor packs its arguments into the shared untyped
 * owner, payload and extra fields, and onClick casts them back, so each constructor must store its
 * values in the slots that its branch reads.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class ActionClickListener5 implements View.OnClickListener {
    /**
     * Only 0 selects the hour-picker branch; the permission constructor stores 1, which falls to
     * the default branch.
     */
    public final int kind;
    public final Object owner, payload, extra;
    public final String label;

    public ActionClickListener5(PermissionPanel owner,
                                String label,
                                PermissionPanel.StatusSource statusSource,
                                Runnable opener) {
        kind = 1;
        this.owner = owner;
        this.label = label;
        payload = statusSource;
        extra = opener;
    }

    /**
     * auth is later cast to BooleanSupplier.
     */
    public ActionClickListener5(MainActivity owner,
                                BooleanSupplier auth,
                                String positiveText,
                                HourPickerButton button) {
        kind = 0;
        this.owner = owner;
        this.payload = auth;
        label = positiveText;
        this.extra = button;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                BooleanSupplier auth = (BooleanSupplier) payload;
                String positiveText = label;
                HourPickerButton button = (HourPickerButton) extra;
                // When the supplier reports false the click is ignored and no dialog opens.
                if (!auth.getAsBoolean()) return;
                String[] hours = new String[24];
                // Labels follow their index, so entry 7 is hour 7, and button.hour is passed below
                // as the preselected index into this 24-entry array.
                for (int i = 0; i < hours.length; i++) hours[i] = i + "点";
                activity.showChoiceDialog(positiveText, hours, button.hour, button,
                        new ShortcutKeyHandler(button, 2));
                break;
            }
            default: {
                PermissionPanel page = (PermissionPanel) owner;
                PermissionPanel.StatusSource statusSource =
                        (PermissionPanel.StatusSource) payload;
                Runnable opener = (Runnable) extra;
                TextView status = page.statusText;
                // The status is cleared and the panel state reset before the opener runs, so a
                // status the opener writes afterwards is not overwritten here.
                TextSetter.setTextIfChanged(status, "");
                page.permissionLabel = label;
                page.statusSource = statusSource;
                page.statusNormal = false;
                try {
                    opener.run();
                } catch (RuntimeException e) {
                    TextSetter.setTextIfChanged(status,
                            "无法核对或打开这项权限，可使用下方好追应用详情入口。");
                }
                break;
            }
        }
    }
}
