/*
 * When the speed dialog is shown, takes over its positive button so an invalid entry marks the
 * input with an error and leaves the dialog open. A valid speed is applied only if speed selection
 * is still possible and the activity's current speed key still equals the key captured when the
 * dialog was built; otherwise the dialog just closes without applying it.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.Objects;

public final class SpeedDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final EditText input;
    public final String originalKey;

    public SpeedDialogShowListener(EditText input, AppDialog dialog, MainActivity activity, String originalKey) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.originalKey = originalKey;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View button) {
                    Editable text = input.getText();
                    // A null Editable reads as an empty string, which fails parsing and shows the
                    // error.
                    String rawText = text == null ? "" : a_2.f(input);
                    float speed;
                    try {
                        speed = Float.parseFloat(rawText);
                    } catch (Exception exception) {
                        input.setError("请输入0.2到3之间的倍数");
                        return;
                    }
                    // Float.parseFloat accepts "NaN" and "Infinity", so those are rejected here
                    // along with values outside 0.2 to 3 inclusive; 3.0 passes, 3.01 fails.
                    if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0.2F || speed > 3.0F) {
                        input.setError("请输入0.2到3之间的倍数");
                        return;
                    }
                    activity.setBusy(false);
                    boolean active = activity.canSelectSpeed();
                    if (!active || !Objects.equals(originalKey, activity.getCurrentSpeedKey())) {
                        dialog.dismiss();
                        return;
                    }
                    // The speed is set before dismissing, and refreshSpeed runs only after the
                    // dialog is gone.
                    activity.setSpeed(speed);
                    dialog.dismiss();
                    activity.refreshSpeed();
                }
            });
        }
        input.requestFocus();
    }
}
