/*
 * On click, asks the activity for the status of permission 3 and requests that permission only
 * when the status code is 6; below Android 12 (API S) it does nothing.
 */
package com.jalnevia.app;

import android.os.Build;
import android.view.View;

public final class AllowExactAlarmClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public AllowExactAlarmClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return;
		}
		PermissionHelper.PermissionStatus status = activity.getPermissionStatus(3);
		boolean grantedOrNoRequest = status.code != 6;
		if (!grantedOrNoRequest) activity.requestPermission(status.permission);
	}
}
