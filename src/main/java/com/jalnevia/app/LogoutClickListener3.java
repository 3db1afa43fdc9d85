/*
 * Click listener that ignores the clicked view and calls the static MainActivity.handleLogoutClick
 * with the stored activity.
 */
package com.jalnevia.app;

import android.view.View;

public final class LogoutClickListener3 implements View.OnClickListener {
    public final MainActivity activity;
    public LogoutClickListener3(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(View v) {
        MainActivity.handleLogoutClick(activity);
    }
}
