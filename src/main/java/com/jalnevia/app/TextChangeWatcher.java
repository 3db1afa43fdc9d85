/*
 * Bumps the focus tracker's generation on each onTextChanged call; the before and after hooks do
 * nothing, so one edit counts once however many characters it changes.
 */
package com.jalnevia.app;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
	public final AccessibilityFocusTracker target;

	public TextChangeWatcher(AccessibilityFocusTracker shareEditText) {
		this.target = shareEditText;
	}

	@Override
	public final void afterTextChanged(Editable editable) {}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		target.bumpGeneration();
	}
}
