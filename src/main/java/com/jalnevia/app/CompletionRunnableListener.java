/*
 * Wraps a Runnable as a MediaPlayer completion listener, so the action runs each time playback
 * completes.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

import app.callback.ActionRunnable;

public final class CompletionRunnableListener implements MediaPlayer.OnCompletionListener
{
	public final Runnable onComplete;
	
	public CompletionRunnableListener(ActionRunnable parsedData)
	{
		this.onComplete = parsedData;
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		onComplete.run();
	}
}
