/*
 * Runs after a queued audio item failed to resolve, and either schedules another attempt or gives
 * up. A stale generation is ignored, and a service with no queue is finished. Retries are allowed
 * for vod queues whenever the error is marked retryable. For music queues, retries depend on the
 * error type. A retry stores an AudioQueueStarter as the service's pendingStart and posts it with
 * a delay. Giving up clears resolving and the queue state, tells the user, logs the failure and
 * leaves the foreground state.
 */
package com.jalnevia.app;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

public final class AudioQueueRetry implements Runnable
{
	public final PlaybackKeepAliveService service;
	public final int generation;
	public final int attempt;
	public final Throwable error;
	public final boolean retryable;
	public final Intent intent;
	public final MainActivity.PlaybackCallback queueState;
	public final int index;
	public final PlaybackQueue retryController;
	
	public AudioQueueRetry(PlaybackKeepAliveService service, int generation, int attempt, Throwable error, boolean retryable, Intent intent, MainActivity.PlaybackCallback queueState, int index, PlaybackQueue retryController)
	{
		this.service = service;
		this.generation = generation;
		this.attempt = attempt;
		this.error = error;
		this.retryable = retryable;
		this.intent = intent;
		this.queueState = queueState;
		this.index = index;
		this.retryController = retryController;
	}
	
	@Override
	public void run()
	{
		PlaybackKeepAliveService parsedData = service;
		int parsedData2 = generation, parsedData3 = attempt;
		Throwable parsedData4 = error;
		boolean parsedData5 = retryable;
		Intent parsedData6 = intent;
		MainActivity.PlaybackCallback parsedData7 = queueState;
		int parsedData8 = index;
		PlaybackQueue parsedData9 = retryController;
		// A newer generation means another start has replaced this one, so this callback does
		// nothing.
		if (parsedData2 == parsedData.currentGeneration)
		{
			if (!parsedData.hasQueue())
			{
				parsedData.finishService(true);
			}
			else
			{
				int parsedData10 = parsedData3 + 1;
				// The delay grows 1500 ms per attempt number but never falls below the server's
				// suggested delay: attempt 0 gives 1500 ms, and if retryDelaySeconds returns 10,
				// 10000 ms is used.
				long parsedData11 = Math.max(1500L * Math.max(1, parsedData10), 1000L * MainActivity.ApiClient.retryDelaySeconds(parsedData4));
				boolean parsedData12 = false;
				// Queues that are neither vod nor music are never retried.
				if (parsedData5)
				{
					String parsedData13 = parsedData6.getStringExtra("queue_kind");
					if ("vod".equals(parsedData13))
					{
						parsedData12 = true;
					}
					else
					{
						parsedData13 = parsedData6.getStringExtra("queue_kind");
						if ("music".equals(parsedData13))
						{
							// 音乐队列只对超时、限流、服务端错误和普通网络错误重试
							if (parsedData4 instanceof MainActivity.ApiClient.ApiException)
							{
								int status = ((MainActivity.ApiClient.ApiException)parsedData4).status;
								if (status == 408 || status == 429)
								{
									parsedData12 = true;
								}
								else if (status >= 500 && status <= 599)
								{
									parsedData12 = true;
								}
								else
								{
									parsedData12 = false;
								}
							}
							else if (parsedData4 instanceof IOException)
							{
								if (parsedData4 instanceof FileNotFoundException)
								{
									parsedData12 = false;
								}
								else if (parsedData4 instanceof InterruptedIOException)
								{
									// Among interrupted I/O errors only socket timeouts are
									// retried.
									parsedData12 = parsedData4 instanceof SocketTimeoutException;
								}
								else
								{
									parsedData12 = true;
								}
							}
							else
							{
								parsedData12 = false;
							}
						}
					}
				}
				// Errors that are not Exceptions, daily-limit or rate-limit errors, a fourth try
				// (attempt 3 or more) or a delay over 30 seconds all end in failure even when the
				// type check allowed a retry.
				if (parsedData12 && parsedData4 instanceof Exception && !AudioDownloader.isDailyLimitError(parsedData4) && !MainActivity.ApiClient.isRateLimited(parsedData4) && parsedData3 < 3 && parsedData11 <= 30000L)
				{
					String parsedData14 = "targetIndex=" + parsedData6.getIntExtra("queue_index", -1) + ", attempt=" + parsedData10;
					parsedData.logEvent("audio_queue_resolve_retry", parsedData14);
					// The starter gets the attempt count this retry began with; only the log uses
					// the incremented number.
					AudioQueueStarter starter = new AudioQueueStarter(parsedData, parsedData2, parsedData6, parsedData7, parsedData8, parsedData9, parsedData3);
					parsedData.pendingStart = starter;
					parsedData.mainHandler.postDelayed(starter, parsedData11);
				}
				else
				{
					parsedData.resolving = false;
					parsedData.clearQueueState();
					String parsedData15 = "自动切换播放失败：" + PlaybackKeepAliveService.describeError(parsedData4);
					parsedData.notifyUser(parsedData15);
					parsedData15 = "targetIndex=" + parsedData6.getIntExtra("queue_index", -1) + ", attempts=" + parsedData10;
					parsedData.logEvent("audio_queue_resolve_failed", parsedData15);
					// Errors from stopForeground are ignored so that the failure path always
					// completes.
					try
					{
						parsedData.stopForeground(false);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}
}
