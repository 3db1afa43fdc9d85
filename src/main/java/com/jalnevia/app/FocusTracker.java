/*
 * Remembers the last focused view inside the tracked container, so AccessibilityFocusTracker can
 * later restore focus to it.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

public final class FocusTracker implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final AccessibilityFocusTracker host;

    public FocusTracker(AccessibilityFocusTracker host) {
        this.host = host;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Focus moves that isAncestor does not accept for the host's focusedView are ignored.
        if (!AccessibilityFocusTracker.isAncestor(this.host.focusedView, newFocus)) {
            return;
        }
        // Only leaf views and ListViews are stored; other containers and a null focus are skipped.
        if (newFocus != null && (!(newFocus instanceof ViewGroup) || (newFocus instanceof ListView))) {
            this.host.lastFocused = newFocus;
        }
    }
}
