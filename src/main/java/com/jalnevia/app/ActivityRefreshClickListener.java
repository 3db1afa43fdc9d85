/*
 * Click listener that reloads the main activity's content, passing true to reloadContent.
 */
package com.jalnevia.app;

import android.view.View;

public final class ActivityRefreshClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActivityRefreshClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        java.lang.String str = MainActivity.TAG;
        activity.reloadContent(true);
    }
}
