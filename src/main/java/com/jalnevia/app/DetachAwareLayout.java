/*
 * When it leaves the window while still being the loader's current adapter, this layout saves the
 * scroll position, stops loading, advances requestId and cancels any pending signal. A layout that
 * has already been replaced detaches without touching the loader.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.os.CancellationSignal;
import android.widget.LinearLayout;

public final class DetachAwareLayout extends LinearLayout {
	public final SongListLoader owner;
	public DetachAwareLayout(SongListLoader owner, Activity activity) {
		super(activity);
		this.owner = owner;
	}
	@Override public final void onDetachedFromWindow() {
		SongListLoader outer = owner;
		if (outer.adapter == this) {
			outer.saveScrollPosition();
			outer.loading = false;
			outer.requestId++;
			CancellationSignal signal = outer.cancelSignal;
			if (signal != null) signal.cancel();
		}
		super.onDetachedFromWindow();
	}
}
