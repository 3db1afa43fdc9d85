/*
 * One dismiss listener class covers three dialogs, chosen by kind. Kind 0 ends a download session,
 * kind 1 reports an unfinished operation, and any other kind unregisters a playlist dialog. first,
 * second and onDone hold each kind's state as set by the constructor.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import media.MediaJob;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Runnable onDone;

	public DismissListener(Object first, Object second, Runnable onDone, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.onDone = onDone;
	}

	public DismissListener(AtomicBoolean finished, boolean[] success, Runnable onDone) {
		kind = 1;
		first = success;
		second = finished;
		this.onDone = onDone;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		switch (kind) {
			case 0: {
				boolean[] startedOnce = (boolean[]) first;
				AudioPathProvider.DownloadSession[] downloadSession = (AudioPathProvider.DownloadSession[]) second;
				Runnable onDone = this.onDone;
				// Clearing the flag allows the dialog to start again. compareAndSet marks the
				// session cancelled only once, so only the first dismissal queues a job for the
				// open connection on downloadExecutor.
				startedOnce[0] = false;
				AudioPathProvider.DownloadSession session = downloadSession[0];
				if (session != null && session.cancelled.compareAndSet(false, true)) {
					HttpsURLConnection connection = session.connection;
					if (connection != null)
						AudioPathProvider.downloadExecutor.execute(new MediaJob(18, connection));
				}
				onDone.run();
				break;
			}
			case 1: {
				AtomicBoolean finished = (AtomicBoolean) second;
				boolean[] success = (boolean[]) first;
				ExecutorService executor = IoExecutor.executor;
				// finished is always set, but onDone only runs when the operation did not succeed.
				finished.set(true);
				if (!success[0])
					onDone.run();
				break;
			}
			default: {
				PlaylistApi playlist = (PlaylistApi) first;
				AppDialog helper = (AppDialog) second;
				ArrayList<AppDialog> dialogs = playlist.dialogs;
				// The dialog is removed from all three lists. When no dialogs remain, the watcher
				// callback is removed from the handler.
				dialogs.remove(helper);
				playlist.activeDialogs.remove(helper);
				playlist.busyDialogs.remove(helper);
				if (dialogs.isEmpty())
					playlist.handler.removeCallbacks(playlist.dialogWatcher);
				Runnable onDone = this.onDone;
				// onDone is optional and is skipped once the host is no longer alive.
				if (onDone != null && ((MainActivity.ActivityGate) playlist.host).isAlive()) {
					onDone.run();
				}
				break;
			}
		}
	}
}
