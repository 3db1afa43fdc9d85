package com.jalnevia.app;

import android.media.MediaPlayer;
import android.os.PowerManager;

import java.net.HttpURLConnection;
import java.util.function.BooleanSupplier;

/**
 * Runs one of several delayed actions chosen by kind; each case casts target and payload to the
 * types that kind expects.
 */
public final class DelayedAction implements Runnable {
	public final int kind;
	public final Object target;
	public final Object payload;
	public final long stamp;
	public DelayedAction(Object target, long stamp, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.stamp = stamp;
		this.payload = payload;
	}
	public DelayedAction(TimerController target, AccountStore payload, long stamp) {
		this.kind = 0;
		this.target = target;
		this.payload = payload;
		this.stamp = stamp;
	}
	@Override public final void run() {
		switch (kind) {
		case 0: {
		TimerController service = (TimerController) target;
		AccountStore record = (AccountStore) payload;
		// Stale callbacks stop here, so nothing below runs for a record or stamp that is no longer
		// current.
		if (!service.isCurrent(record, stamp)) return;
		service.endAlertActive = false;
		PowerManager.WakeLock wakeLock = service.alertLock;
		// Releasing a wake lock that is not held throws, so release only when it is held.
		if (wakeLock.isHeld()) wakeLock.release();
		try {
			// Exceptions are swallowed so the playback flag and wake-lock release above take
			// effect even if the refresh fails.
			if (record.getRecord() == null) JalneviaClockService.postRefresh(service.context);
		} catch (Exception ignored) {}
		return;
	}
		case 1: {
		EpisodeDownloadService service = (EpisodeDownloadService) target;
		long idle = stamp;
		DownloadStore.DownloadBatch task = (DownloadStore.DownloadBatch) payload;
		// Acts only while this service is alive, is still the current instance, and has the same
		// start token as when this was scheduled.
		if (!service.destroyed && EpisodeDownloadService.instance == service && idle == service.token) {
			try {
				service.failRemaining(task, "无法显示后台下载通知");
			} catch (Throwable e) {
				// The failure path posts its own follow-up before rethrowing; the success path
				// below posts a different one with the same token.
				EpisodeDownloadService.mainHandler.post(new ActionRunnable(1, idle, service));
				throw e;
			}
			EpisodeDownloadService.mainHandler.post(new ActionRunnable(1, idle, service));
		}
		return;
	}
		case 2: {
		AlarmPlaylistPlayer player = (AlarmPlaylistPlayer) target;
		long value = stamp;
		MediaPlayer candidate = (MediaPlayer) payload;
		synchronized (player.lock) {
			// Checked under the player lock so installing the candidate cannot race a generation
			// change; a stale candidate is handed off and never installed.
			if (value != player.generation || player.playlist == null) {
			AlarmPlaylistPlayer.executor.execute(new app.audio.TaskRunnable(15, candidate));
			return; 
		}
			player.player = candidate;
			try {
			candidate.prepareAsync();
		} catch (RuntimeException rejectedExecution) {
			// prepareAsync rejects a player in the wrong state; the playlist is then stopped.
			player.stop(false);
		}
		}
		return;
	}
		case 4: {
		// The wait for the download folder ends (ClickHandler kind 0 runs this once the folder is
		// saved): the step that waited gets the saved root, as ExportPathTask hands it over. stamp
		// is the sign-in generation when the wait began; after a sign-out or another sign-in the
		// step is dropped, so one account's download never starts for the next.
		MainActivity activity = (MainActivity) target;
		java.util.function.Consumer<String> waiting = (java.util.function.Consumer<String>) payload;
		try {
			if (stamp != SessionManager.generation) {
				activity.showMessage("下载文件夹已保存。登录状态已变化，等待的操作没有继续，请重新操作。");
				return;
			}
			waiting.accept(DownloadPaths.downloadRoot(activity).getAbsolutePath());
		} finally {
			// Nothing waits for the folder any more.
			activity.activeItemName = "";
		}
		return;
	}
		default: {
		BooleanSupplier cancelled = (BooleanSupplier) target;
		HttpURLConnection connection = (HttpURLConnection) payload;
		// stamp is a System.nanoTime deadline; the connection is dropped on cancellation or once
		// that deadline has passed.
		if (cancelled.getAsBoolean() || System.nanoTime() > stamp)
			connection.disconnect();
				return;
	}
	}
	}
}
