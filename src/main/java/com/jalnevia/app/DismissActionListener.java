/*
 * On dialog dismissal this listener cancels pending work and advances requestGeneration. Mode 0
 * also resets prefetching and clears loading. Other modes drop cacheStore instead.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DismissActionListener implements DialogInterface.OnDismissListener
{
	public final int action;
	public final NovelSearchPanel owner;
	
	public DismissActionListener(NovelSearchPanel owner, int action)
	{
		this.action = action;
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface parsedData)
	{
		switch (action)
		{
			case 0:
				NovelSearchPanel parsedData2 = owner;
				parsedData2.resetPrefetch();
				parsedData2.cancelPending();
				parsedData2.requestGeneration += 1;
				parsedData2.loading = false;
				break;
			default:
				parsedData2 = owner;
				parsedData2.cacheStore = null;
				parsedData2.cancelPending();
				parsedData2.requestGeneration += 1;
				break;
		}
	}
}
