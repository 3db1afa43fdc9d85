/*
 * Cancel-button handler for the dialog wired by ConfirmDialogShowListener: a click calls
 * cancelConfig on that listener's activity.
 */
package com.jalnevia.app;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    public final ConfirmDialogShowListener listener;

    public CancelClickListener(ConfirmDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        listener.activity.cancelConfig();
    }
}
