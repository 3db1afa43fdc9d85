/*
 * Click listener that opens settings through the static MainActivity.openSettings for the captured
 * activity and ignores the clicked view.
 */
package com.jalnevia.app;

import android.view.View;

public final class ActivityDelegateClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActivityDelegateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View click) {
        MainActivity.openSettings(activity);
    }
}
