/*
 * Dialog click handler shared by two screens: mode 0 installs the downloaded update file through
 * BetaUpdater, while any other mode, when its supplier still returns true, runs a CountdownModeJob
 * through TimerPage.runGuarded, passing true only when the clicked index is 1.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.io.File;
import java.util.function.BooleanSupplier;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {

		public final int mode;
		public final Object owner;
		public final Object payload;
		public DialogActionListener2(Object updateManager, Object timerPage, int i) { mode = i; owner = updateManager; payload = timerPage; }
		@Override
		public final void onClick(DialogInterface dialogInterface, int which) {
			int mode = this.mode;
			Object value = this.payload;
			Object target = owner; switch (mode) {
				case 0:
					((BetaUpdater) target).installDownloaded((File) value); return;
				default:
					if (((BooleanSupplier) value).getAsBoolean()) {
						((TimerPage) target).runGuarded(new CountdownModeJob((TimerPage) target, which == 1));
					}
			}
		}
	}
