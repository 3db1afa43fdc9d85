/*
 * Releases a PlayerHolder and then runs a callback. The callback runs even if the release throws
 * or the holder is null. Errors from release are swallowed.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class TaskWithCallback implements Runnable
{
	public final MainActivity activity;
	public final PlayerHolder task;
	public final boolean runTaskFirst;
	public final Runnable callback;
	
	public TaskWithCallback(MainActivity activity, PlayerHolder task, PendingActionRunnable callback)
	{
		this.activity = activity;
		this.task = task;
		// The only constructor sets this to true, so release always runs when a holder is given.
		this.runTaskFirst = true;
		this.callback = callback;
	}
	
	@Override
	public void run()
	{
		PlayerHolder parsedData2 = task;
		Runnable parsedData3 = callback;
		try
		{
			if (parsedData2 != null && runTaskFirst)
			{
				((PlayerHolder)parsedData2).release();
			}
		}
		catch (Exception e)
		{
			// 忽略异常
		}
		finally
		{
			if (parsedData3 != null)
			{
				parsedData3.run();
			}
		}
	}
}
