/*
 * Restores an EditText's text and selection inside a view tree, finding the field through a stored
 * path node.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.EditText;

public final class EditTextSetter implements AccessibilityFocusTracker.ViewRestorer {
    public final AccessibilityFocusTracker.ViewPathNode viewFinder;
    public final String text;
    public final int selectionStart;
    public final int selectionEnd;

    public EditTextSetter(AccessibilityFocusTracker.ViewPathNode viewFinder, String text, int selectionStart, int selectionEnd) {
        this.viewFinder = viewFinder;
        this.text = text;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    @Override
    public final void apply(View view) {
        View target = viewFinder.resolveInTree(view);
        // A result that is not an EditText, including no match at all, is left untouched.
        if (target instanceof EditText) {
            EditText editText = (EditText) target;
            editText.setText(text);
            // Both ends are clamped to 0..length, e.g. text "abc" with start 5 and end -2 gives 3
            // and 0.
            editText.setSelection(Math.max(0, Math.min(selectionStart, text.length())), Math.max(0, Math.min(selectionEnd, text.length())));
        }
    }
}
