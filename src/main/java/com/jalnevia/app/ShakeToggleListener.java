/*
 * Applies the shake-to-fullscreen switch and stores it on the activity and in the
 * jalnevia_settings preferences. Detection starts only when the switch turns on while playbackMode
 * is 3 outside fullscreen, and stops whenever it turns off; a toast then reports the new state.
 */
package com.jalnevia.app;

import android.widget.CompoundButton;

public final class ShakeToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public ShakeToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        MainActivity mainActivity = activity;
        mainActivity.shakeOrientationEnabled = z;
        mainActivity.getSharedPreferences("jalnevia_settings", 0).edit().putBoolean("shake_orientation_enabled", z).apply();
        if (z && mainActivity.playbackMode == 3 && !mainActivity.inFullscreen) {
            mainActivity.startShakeDetection();
        } else if (!z) {
            mainActivity.stopShakeDetection();
        }
        mainActivity = activity;
        mainActivity.showToast(z ? "已开启摇一摇切换全屏" : "已关闭摇一摇切换全屏");
    }
}
