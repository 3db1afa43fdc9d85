/*
 * Dismiss listener whose kind picks the action on target. Kind 0 runs it as a Runnable, and 1
 * refocuses the activity's last focused view if that view is shown. Kind 2 releases a chapter
 * reader and clears the loading state. Any other value focuses a button and gives it accessibility
 * focus.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

public final class DismissAction3 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public DismissAction3(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void onDismiss(DialogInterface d) { 
        switch(kind) {
            case 0: { ((Runnable)this.target).run(); break; }
            case 1: { MainActivity a = (MainActivity)this.target;
        if (a.focusTracker.lastFocused != null && a.focusTracker.lastFocused.isShown()) a.focusTracker.lastFocused.requestFocus(); break; }
            case 2: { NovelSearchPanel.ChapterReader reader = (NovelSearchPanel.ChapterReader)this.target;
        // readerSession is cleared only while it still is this reader, so a reader opened since
        // then is kept.
        reader.release(); reader.owner.requestGeneration++;
        reader.owner.loading = false; if (reader.owner.readerSession == reader) reader.owner.readerSession = null; break; }
            default: { Button button = (Button)this.target;
        // 64: AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
        if (button.isShown()) { button.requestFocus(); button.performAccessibilityAction(64, null); } }
        }
    }
}
