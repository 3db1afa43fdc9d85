/*
 * Posted task with two unrelated jobs, picked by the constructor used: the timer constructor sets
 * kind 0 and the focus constructor sets kind 1. Each carries a stamp that the owner checks against
 * its current state when the task runs, so a task that outlives that state does nothing. The three
 * Object slots hold different types per kind and are cast back in run.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

/**
 * Runs either a guarded timer action (kind 0) or restores keyboard and
 * accessibility focus inside a list (kind 1).
 */
public final class FocusRestoreTask implements Runnable {
    public final int kind; public final Object owner; public final long stamp; public final Object primary, secondary, tertiary;
    public FocusRestoreTask(TimerController owner, AccountStore state, long stamp, String name, DelayedAction action) { kind=0; this.owner=owner; this.stamp=stamp; primary=state; secondary=name; tertiary=action; }
    public FocusRestoreTask(AccessibilityFocusTracker owner, long restoreGeneration, ListView listView, AccessibilityFocusTracker.FocusRestorer keyboardFocus, AccessibilityFocusTracker.FocusRestorer accessibilityFocus) { kind=1; this.owner=owner; this.stamp=restoreGeneration; primary=listView; secondary=keyboardFocus; tertiary=accessibilityFocus; }
    @Override public final void run() {
        switch (kind) {
            case 0: {
                TimerController controller=(TimerController)owner;
                AccountStore state=(AccountStore)primary;
                String name=(String)secondary;
                Runnable action=(Runnable)tertiary;
                // A stale stamp drops the action completely; it is neither run nor handed to
                // playback.
                if (controller.isCurrent(state, stamp)) {
                    // Flag bit 2 routes the action through the notifying path.
                    if ((TimerAlertUtil.getAlertMode(controller.context) & 2) != 0) {
                        controller.requestPlayback(name, action);
                    } else {
                        action.run();
                    }
                }
                break;
            }
            default: {
                AccessibilityFocusTracker tracker=(AccessibilityFocusTracker)owner;
                View list=(ListView)primary;
                AccessibilityFocusTracker.FocusRestorer keyboardFocus=(AccessibilityFocusTracker.FocusRestorer)secondary;
                AccessibilityFocusTracker.FocusRestorer accessibilityFocus=(AccessibilityFocusTracker.FocusRestorer)tertiary;
                // Focus is touched only while the tracker is enabled, the stamp is still the
                // current generation, and the list is shown in a window that has focus.
                if (tracker.enabled && tracker.isCurrentGeneration(stamp) && list.isShown() && list.hasWindowFocus()) {
                    // Both current focus holders are read from the root view before any change, so
                    // each target is compared with what held focus when the task started.
                    View focused=list.getRootView().findFocus();
                    View accessibilityFocused=AccessibilityFocusTracker.findAccessibilityFocused(list.getRootView());
                    // tracker.first is true only while these focus calls run; the finally block
                    // resets it even if findTarget or a focus request throws.
                    tracker.first=true;
                    try {
                        View keyboardTarget=keyboardFocus==null?null:keyboardFocus.findTarget();
                        // Keyboard focus moves only to an enabled target that is not already
                        // focused, and only when nothing has focus or the focused view sits inside
                        // the list, so focus elsewhere in the window is left alone.
                        if (keyboardTarget!=null && keyboardTarget!=focused && keyboardTarget.isEnabled()
                                && (focused==null || AccessibilityFocusTracker.isAncestor(list, focused))) {
                            keyboardTarget.requestFocus();
                        }
                        View accessibilityTarget=accessibilityFocus==null?null:accessibilityFocus.findTarget();
                        // The same rule is applied to accessibility focus independently, so either
                        // restore can happen without the other.
                        if (accessibilityTarget!=null && accessibilityTarget!=accessibilityFocused && accessibilityTarget.isEnabled()
                                && (accessibilityFocused==null || AccessibilityFocusTracker.isAncestor(list, accessibilityFocused))) {
                            accessibilityTarget.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                        }
                    } finally {
                        tracker.first=false;
                    }
                }
                break;
            }
        }
    }
}
