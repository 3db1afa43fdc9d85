/*
 * A SeekBar that controls which accessibility events it sends and what description it reports.
 * Progress set from code should go through setProgressQuietly. It raises programmaticUpdate around
 * setProgress, so sendAccessibilityEventUnchecked drops the selection, content and text-change
 * events fired meanwhile. Selection events are also dropped whenever progressAnnounceAllowed is
 * false, and every quiet update clears that flag. A cancelled touch gesture is recorded in the
 * public touchCancelled field.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

public final class AccessibleSeekBar extends SeekBar {

    public String progressDescription = "播放进度";
    public boolean programmaticUpdate;
    public boolean userDragging;
    public boolean interactionLocked, progressAnnounceAllowed;
    public boolean touchCancelled;

    public AccessibleSeekBar(Context context) {
        super(context);
    }

    public void setProgressQuietly(int value) {
        // Leaves the bar alone during a drag or while interaction is locked, so code does not pull
        // the thumb away from the user; an unchanged value is skipped outright.
        if (userDragging || interactionLocked || value == getProgress()) {
            return;
        }
        programmaticUpdate = true;
        progressAnnounceAllowed = false;
        try {
            setProgress(value);
        } finally {
            // Reset in finally so that a throwing setProgress cannot leave the flag set, which
            // would silence every later event of those three types.
            programmaticUpdate = false;
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Overrides whatever description the superclass set, so the node always reports
        // progressDescription.
        info.setContentDescription(progressDescription);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Remember that the current gesture was cancelled.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchCancelled = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        int type = event.getEventType();
        if (type == AccessibilityEvent.TYPE_VIEW_SELECTED && !progressAnnounceAllowed) {
            return;
        }
        // Progress changes made from code are not announced.
        if (programmaticUpdate && (type == AccessibilityEvent.TYPE_VIEW_SELECTED
                || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                || type == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)) {
            return;
        }
        super.sendAccessibilityEventUnchecked(event);
    }

}
