/*
 * A deferred activity step whose kind picks what to run. Kind 0 refreshes screen 6 and then runs
 * any pending action. Kind 1 resets and resumes an existing scan session, and kind 2 clears the
 * scheduled flag before updating the UI. Kind 3 and the default call updateState with false and
 * true, and kind 4 enqueues two reading-record saves.
 */
package com.jalnevia.app;

public final class MainActivityTask implements Runnable {
	public final int kind;
	public final MainActivity activity;
	public MainActivityTask(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	@Override public final void run() {
		MainActivity activity = this.activity;
		switch (kind) {
		case 0: {
		if (activity.currentScreen == 6) activity.updateUi();
		Runnable c = activity.pendingAction;
		if (c != null) c.run();
		return;
	}
		case 1: {
		ScanSession qrSession = activity.scanSession;
		if (qrSession != null) { qrSession.suspended = false; qrSession.retryCount = 0; qrSession.resetState(); qrSession.resume(); }
		return;
	}
		case 2: {
		activity.uiUpdateScheduled = false;
		activity.updateUi();
		return;
	}
		case 3: {
		activity.updateState(false);
		return;
	}
		case 4: {
		ReadingRecordSaver.enqueue(activity, null, false, false);
		ReadingRecordSaver.enqueue(activity, activity.lastRequest, true, false);
		return;
	}
		default: {
		activity.updateState(true);
				return;
	}
	}
	}
}
