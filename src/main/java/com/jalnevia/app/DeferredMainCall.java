/*
 * Runnable that captures a selection range, key and flags and later passes them to
 * MainActivity.openSelection, always with true as the last argument.
 */
package com.jalnevia.app;

public final class DeferredMainCall implements Runnable
{
	public final MainActivity activity;
	public final int startIndex;
	public final int endIndex;
	public final String key;
	public final int flags;
	public DeferredMainCall(int startIndex, int endIndex, int flags, MainActivity activity, String key)
	{
		this.activity = activity;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.key = key;
		this.flags = flags;
	}

	@Override
	public final void run()
	{
		MainActivity.openSelection(activity, startIndex, endIndex, key, flags, true);
	}
}
