/*
 * Runnable that marks the panel as awaiting a result and flushes its pending work, but only if the
 * session for key is still active and generation still equals the panel's requestSeq.
 */
package com.jalnevia.app;

public final class RewardAction implements Runnable
{
	public final ListPanel target;
	public final long key;
	public final long generation;
	public RewardAction(ListPanel target, long key, long generation)
	{
		this.target = target;
		this.key = key;
		this.generation = generation;
	}

	@Override
	public final void run()
	{
		ListPanel panel = target;
		if (panel.isSessionActive(key) && generation == panel.requestSeq)
		{
			panel.awaitingResult = true;
			panel.flushPending();
		}
	}
}
