/*
 * Calls onContentResized only when the activity's content root changes width or height. Layouts of
 * other views, and moves that keep the size, are ignored.
 */
package com.jalnevia.app;

import android.view.View;

/** Notifies the activity when its content root changes size. */
public final class LayoutChangeRelay implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeRelay(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        if (view == activity.contentRoot && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) activity.onContentResized();
    }
}
