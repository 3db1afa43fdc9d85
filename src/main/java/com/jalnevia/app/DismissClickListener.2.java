package com.jalnevia.app;

import android.view.View;

/**
 * Closes the given dialog; the clicked view is ignored.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final AppDialog dialog;

    public DismissClickListener(AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
