/*
 * Boolean check whose meaning depends on kind. Kinds 0 and 1 run the same code: a MainActivity
 * must be neither finishing nor destroyed, must still treat the account as current, and must hold
 * the expected session key. Any other kind needs the TimerPage's supplier to return true, and the
 * given layout must still be the page's root layout and sit in the activity's window.
 */
package com.jalnevia.app;

import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class ConditionCheck2 implements BooleanSupplier
{
	public final int kind;
	public final Object host;
	public final Object item;
	public final Object value;

	public ConditionCheck2(Object host, Object item, Object value, int kind)
	{
		this.kind = kind;
		this.host = host;
		this.item = item;
		this.value = value;
	}

	@Override
	public final boolean getAsBoolean()
	{
		switch (kind)
		{
			case 0:
				MainActivity activity = (MainActivity) host;
				MainActivity.AccountInfo account = (MainActivity.AccountInfo) item;
				// Calling equals on the expected key means a null activity.sessionKey gives false.
				String expectedSession = (String) value;
				return !activity.isFinishing() && !activity.isDestroyed()
					&& activity.isAccountCurrent(account)
					&& expectedSession.equals(activity.sessionKey);
			case 1:
				activity = (MainActivity) host;
				account = (MainActivity.AccountInfo) item;
				expectedSession = (String) value;
				return !activity.isFinishing() && !activity.isDestroyed()
					&& activity.isAccountCurrent(account)
					&& expectedSession.equals(activity.sessionKey);
			default:
				TimerPage page = (TimerPage) host;
				BooleanSupplier state = (BooleanSupplier) item;
				LinearLayout target = (LinearLayout) value;

				return state.getAsBoolean() && page.rootLayout == target
					&& target.getRootView() == page.activity.getWindow().getDecorView();
		}
	}
}
