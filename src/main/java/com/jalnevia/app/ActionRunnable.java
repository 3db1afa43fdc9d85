/*
 * Dispatches on kind to one of five small jobs, each guarded by the long id so that a post made
 * for an older run does nothing. Kind 0 loads a download batch under DownloadStore.TASK_LOCK and
 * posts either the batch or the caught exception back through EpisodeDownloadService.mainHandler.
 * Kinds 1 to 3 and the default case clear or stop service, alarm-player or playback state only
 * when id still equals the current token or generation.
 */
package com.jalnevia.app;

import android.content.Context;

public final class ActionRunnable implements Runnable {
	public final int kind;
	public final Object target;
	public final long id;

	public ActionRunnable(int kind, long id, Object target) {
		this.kind = kind;
		this.target = target;
		this.id = id;
	}

	/**
	 * Fixes kind to 3, the playback-controller case in run.
	 */
	public ActionRunnable(long id, NovelPlaybackService.PlaybackController target) {
		this.kind = 3;
		this.id = id;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				Context context = (Context) target;
				long generation = id;
				EpisodeDownloadService.DownloadState state = EpisodeDownloadService.currentState;
				DownloadStore.DownloadBatch task = null;
				RuntimeException error = null;
				try {
					// The batch is read while holding TASK_LOCK so it does not overlap other
					// holders of that lock. A RuntimeException is captured instead of thrown so
					// the posted task can report it.
					synchronized (DownloadStore.TASK_LOCK) {
						task = DownloadStore.loadBatch(context);
					}
				} catch (RuntimeException exception) {
					error = exception;
				}
				EpisodeDownloadService.mainHandler.post(
						new BackgroundTask4(generation, error, task, context));
				break;
			}
			case 1: {
				EpisodeDownloadService service = (EpisodeDownloadService) target;
				// Only the run that still owns the current token clears running; a later start
				// with a new token is left alone.
				if (id == service.token) service.running = false;
				break;
			}
			case 2: {
				AlarmPlaylistPlayer controller = (AlarmPlaylistPlayer) target;
				long token = id;
				synchronized (controller.lock) {
					// Stops only if no newer generation has begun and a playlist is still loaded,
					// checked while holding the controller's lock.
					if (token == controller.generation && controller.playlist != null) {
						controller.stop(false);
					}
				}
				break;
			}
			case 3: {
				NovelPlaybackService.PlaybackController controller =
						(NovelPlaybackService.PlaybackController) target;
				// An unchanged generation with a non-null pendingAction means the start never
				// completed, so the controller is released and an error text is shown.
				if (id == NovelPlaybackService.generation && NovelPlaybackService.pendingAction != null) {
					NovelPlaybackService.pendingAction = null;
					NovelPlaybackService.releaseController(controller);
					controller.showError("后台朗读服务未能启动，请重试。");
				}
				break;
			}
			default: {
				DelayedStopTask queue = (DelayedStopTask) target;
				// Acts only while the queue is enabled and gen is unchanged; busy is cleared
				// before dispatchNext is called.
				if (queue.enabled && id == queue.gen) {
					queue.busy = false;
					queue.dispatchNext();
				}
				break;
			}
		}
	}
}
