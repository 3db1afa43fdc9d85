/*
 * Dismiss listener that refreshes the activity's content each time the dialog it is attached to
 * closes.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class RefreshOnDismiss implements DialogInterface.OnDismissListener
{
	public final MainActivity activity;
	public RefreshOnDismiss(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		activity.refreshContent();
	}
}
