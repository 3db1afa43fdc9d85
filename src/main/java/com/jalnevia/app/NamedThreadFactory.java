/*
 * Creates worker threads whose name is chosen by the flags value given at construction. Every case
 * passes the task, a fixed name and true to the same helper, and values outside 0 to 8 use the
 * "public-update" name.
 */
package com.jalnevia.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
	public final int flags;

	public NamedThreadFactory(int flags) {
		this.flags = flags;
	}

	@Override
	public final Thread newThread(Runnable task) {
		// flags is final, so one factory always gives its threads the same name.
		switch (flags) {
			case 0:
				return ai.onnxruntime.b_2.j(task, "jalnevia-account-deadline", true);


			case 1:
				androidx.core.view.n_2 codec = TimerSoundSync.cache;
				return ai.onnxruntime.b_2.j(task, "JalneviaClockSync", true);


			case 2:
				ExecutorService callbackExecutor = AccountStore.callbackExecutor;
				return ai.onnxruntime.b_2.j(task, "clock-store-load", true);


			case 3:
				EpisodeDownloadService.DownloadState state = EpisodeDownloadService.currentState;
				return ai.onnxruntime.b_2.j(task, "episode-download-state", true);


			case 4:
				ClockScheduler.TriggerGate gate = ClockScheduler.triggerGate;
				return ai.onnxruntime.b_2.j(task, "clock-report-prepare", true);


			case 5:
				ExecutorService player = AlarmPlaylistPlayer.executor;
				return ai.onnxruntime.b_2.j(task, "clock-player-prepare", true);


			case 6:
				ai.onnxruntime.providers.a_2 comparator = ReadingRecordSaver.comparator;
				return ai.onnxruntime.b_2.j(task, "JalneViaListenSync", true);


			case 7:
				ThreadLocal<NetworkUtils> deadline = NetworkUtils.current;
				return ai.onnxruntime.b_2.j(task, "jalnevia-media-deadline", true);


			case 8:
				Object lock = SessionManager.sessionLock;
				return ai.onnxruntime.b_2.j(task, "JalneViaPlaybackStatus", true);

			default:

				return ai.onnxruntime.b_2.j(task, "public-update", true);
		}
	}
}
