package com.jalnevia.app;

import android.view.View;

/**
 * Positive-button handler. It closes the dialog first, then applies the parsed config.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    public final ConfirmDialogShowListener listener;

    public ConfirmClickListener(ConfirmDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        listener.dialog.dismiss();
        MainActivity.applyConfig(listener.activity, listener.config);
    }
}
