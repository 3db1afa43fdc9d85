/*
 * Runnable bound to one account of a MainActivity: kind 0 refreshes that account, and any other
 * kind calls refreshState(false) instead.
 */
package com.jalnevia.app;

public final class ActivityAction implements Runnable
{
	public final int kind;
	public final MainActivity activity;
	public final MainActivity.AccountInfo item;
	public ActivityAction(MainActivity activity, MainActivity.AccountInfo item, int kind)
	{
		this.kind = kind;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0: {
				activity.refreshAccount(item);
				return;
			}
			default: {
				// Skips the refresh while an account refresh is running, once the account is no
				// longer current, or when the activity is gone.
				if (activity.accountRefreshing || !activity.isAccountCurrent(item)
					|| FileUtils.isActivityGone(activity))
					return;

				activity.refreshState(false);
				return;
			}
		}
	}
}
