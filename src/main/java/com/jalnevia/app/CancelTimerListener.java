/*
 * Dialog button handler that cancels enabling the clock: it drops the activity's pending clock
 * request, clears the enabling flag and shows a cancellation message.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class CancelTimerListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public CancelTimerListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.pendingClockRequest = null;
        this.activity.clockEnabling = false;
        this.activity.showMessage("已取消启用好追时钟。");
    }
}
