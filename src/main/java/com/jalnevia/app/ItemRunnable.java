/*
 * Runnable that opens one live channel on the activity, passing null as the second argument of
 * openLiveChannel.
 */
package com.jalnevia.app;

public final class ItemRunnable implements Runnable
{
	public final MainActivity activity;
	public final MainActivity.ChannelInfo item;
	public ItemRunnable(MainActivity activity, MainActivity.ChannelInfo item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.openLiveChannel(item, null);
	}
}
