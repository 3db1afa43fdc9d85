/*
 * Saves the focus-memory checkbox to settings and applies it to the focus tracker only if the
 * write succeeds. It then resynchronises the checkbox with the tracker and notifies listeners.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.core.TimeoutTask;

public final class FocusMemoryToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final boolean[] suppress;
	public final MainActivity activity;
	public final CheckBox checkBox;
	public final Runnable onChanged;

	public FocusMemoryToggleListener(boolean[] suppress, MainActivity activity, CheckBox checkBox, TimeoutTask onChanged) {
		this.suppress = suppress;
		this.activity = activity;
		this.checkBox = checkBox;
		this.onChanged = onChanged;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// The listener sets the checkbox itself below; suppress turns that call into a no-op so it
		// does not save again.
		if (suppress[0])
			return;
		MainActivity host = activity;
		SharedPreferences preferences = host.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
		AccessibilityFocusTracker tracker = host.focusTracker;
		boolean previous = tracker.enabled;
		boolean saved;
		try {
			// commit is synchronous and reports failure. On failure the previous value is written
			// back asynchronously, and an exception is also treated as a failed save.
			saved = preferences.edit().putBoolean("focus_memory_enabled", checked).commit();
			if (!saved)
				preferences.edit().putBoolean("focus_memory_enabled", previous).apply();
		} catch (RuntimeException e) {
			saved = false;
		}
		// The tracker only changes after a successful save, so settings and tracker stay in
		// agreement.
		if (saved)
			tracker.setActive(checked);
		suppress[0] = true;
		// The checkbox is set from the tracker's actual state, so after a failed save it returns
		// to its old value.
		boolean current = tracker.enabled;
		checkBox.setChecked(current);
		suppress[0] = false;
		onChanged.run();
		if (!saved)
			TextSetter.showMessage(host, "焦点记忆设置保存失败，请重试。");
	}
}
