/*
 * Voice events posted to the activity. Mode 0 queues non-empty text on the audio engine when the
 * engine exists and is enabled and the activity is not unloaded. Any other mode resets the engine
 * and sends a "voice-error:" command carrying the text; a null text is sent as "voice-error:null".
 */
package com.jalnevia.app;

public final class VoiceEventRunnable implements Runnable
{
	public final int mode;
	public final XiangqiUnityActivity activity;
	public final String text;
	
	public VoiceEventRunnable(XiangqiUnityActivity activity, String text, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void run()
	{
		int mode = this.mode;
		String text = this.text;
		XiangqiUnityActivity activity = this.activity;
		switch (mode)
		{
			case 0:
				DelayedStopTask engine = activity.audioEngine;
				if (engine != null && !activity.unloaded && engine.enabled && text != null && !text.isEmpty())
				{
					engine.pending.add(text);
					engine.current = null;
					// When the engine is busy with nothing queued, gen is advanced and busy
					// cleared before done runs, and dispatchNext is then called with the new text
					// pending.
					if (engine.busy && !engine.hasQueued)
					{
						engine.gen++;
						engine.busy = false;
						engine.done.run();
					}
					engine.dispatchNext();
				}
				return;
			default:
				DelayedStopTask engine2 = activity.audioEngine;
				if (engine2 != null)
				{
					engine2.reset();
				}
				activity.sendCommand("voice-error:" + text);
				return;
		}
	}
}
