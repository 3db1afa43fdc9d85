/*
 * Runs a waiting action once the download root is reported ready. If the item is no longer active,
 * the activity is closing, the root is unconfirmed or it differs from the reported path, only the
 * UI is refreshed. Otherwise the action runs with the reported root, plus the item name when name
 * equals path, swapped into the activity; both are restored afterwards even if the action throws.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class FileReadyConsumer implements Consumer {
	public final MainActivity activity;
	public final String name; public final String path;
	public final Runnable tts;
	public FileReadyConsumer(MainActivity activity, String name,
			String path, Runnable tts) {
		this.activity = activity;
		this.name = name;
		this.path = path;
		this.tts = tts;
	}
	@Override public final void accept(Object value) {
	Runnable tts = this.tts; String ready = (String) value;
	MainActivity activity = this.activity; String requested = name;
	if (!activity.isActiveItem(requested) || activity.isFinishing() || activity.isDestroyed()
			|| !DownloadPaths.isRootConfirmed(activity)
			|| !ready.equals(DownloadPaths.downloadRoot(activity).getAbsolutePath())) { activity.updateUi(); return; }
	String oldRoot = activity.activeRootPath; String oldName = activity.activeItemName; activity.activeRootPath = ready;
	if (requested.equals(path)) activity.activeItemName = requested;
	try { tts.run(); } finally { activity.activeRootPath = oldRoot; activity.activeItemName = oldName; }
}
}
