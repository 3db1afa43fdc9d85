/*
 * Runnable that captures every argument of MainActivity.launch and replays it when run. Both
 * switch branches make the same call with the same values, so kind does not change what happens.
 */
package com.jalnevia.app;

public final class DelegatedLaunch implements Runnable
{
	public final int kind;
	public final MainActivity activity;
	public final int index;
	public final int offset;
	public final int limit;
	public final String title;
	public final String subtitle;
	public final int flags;
	public final boolean enabled;
	public final boolean visible;
	public final boolean locked;
	public final MainActivity.ChannelInfo options;
	public final MainActivity.RouteGroup details;

	/**
	 * Stores each argument unchanged. The constructor takes kind last, while launch takes no kind
	 * and receives the other values in this same order.
	 */
	public DelegatedLaunch(MainActivity activity, int index, int offset, int limit, String title, String subtitle, int flags, boolean enabled, boolean visible, boolean locked, MainActivity.ChannelInfo options, MainActivity.RouteGroup details, int kind)
	{
		this.kind = kind;
		this.activity = activity;
		this.index = index;
		this.offset = offset;
		this.limit = limit;
		this.title = title;
		this.subtitle = subtitle;
		this.flags = flags;
		this.enabled = enabled;
		this.visible = visible;
		this.locked = locked;
		this.options = options;
		this.details = details;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
				MainActivity.launch(activity, index, offset, limit, title, subtitle, flags, enabled, visible, locked, options, details);
				return;
			default:
				MainActivity.launch(activity, index, offset, limit, title, subtitle, flags, enabled, visible, locked, options, details);
				return;
		}
	}
}
