/*
 * Deferred accessibility-focus move onto one search result row. It gives up if the search serial,
 * source mode, list, or tracker generation has changed, or if a dialog is open.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class ScrollToRowTask implements Runnable
{
	public final MainActivity activity;
	public final int stateId;
	public final ListView listView;
	public final long itemId;
	public final String itemKey;
	public ScrollToRowTask(MainActivity activity, int stateId, ListView listView, long itemId, String itemKey)
	{
		this.activity = activity;
		this.stateId = stateId;
		this.listView = listView;
		this.itemId = itemId;
		this.itemKey = itemKey;
	}

	@Override
	public final void run()
	{
		MainActivity activity = this.activity;
		int requestedState = stateId;

		if (requestedState != activity.searchSerial || activity.searchSourceMode != 0 || listView != activity.contentList)
			return;

		AccessibilityFocusTracker tracker = activity.focusTracker;

		if (!tracker.isCurrentGeneration(itemId) || activity.dialogStack.top() != null)
			return;

		int index = MainActivity.indexOfKey(activity.searchResults, itemKey, -1);
		// Converts the adapter index to a child index; for example, index 12 with first visible 10
		// gives child 2. An off-screen row, or index -1, gives null, so nothing is focused.
		View target = listView.getChildAt(index - listView.getFirstVisiblePosition());

		if (tracker.enabled && index >= 0 && target != null)
			tracker.focusView(target);
	}
}
