/*
 * Click listener that opens the captured activity's more menu and ignores the clicked view.
 */
package com.jalnevia.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMoreMenu();
    }
}
