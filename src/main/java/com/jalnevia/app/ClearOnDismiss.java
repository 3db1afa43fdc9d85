/*
 * Dialog dismiss listener that empties the cookie list of its CookieSession while holding that
 * session's monitor.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ClearOnDismiss implements DialogInterface.OnDismissListener
{
	public final CryptoUtil.CookieSession holder;
	public ClearOnDismiss(CryptoUtil.CookieSession holder)
	{
		this.holder = holder;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		CryptoUtil.CookieSession holder = this.holder;

		synchronized (holder)
		{
			holder.cookies.clear();
		}
	}
}
