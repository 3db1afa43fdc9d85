/*
 * Requests a new pass of window insets each time the view is attached to a window; detaching does
 * nothing.
 */
package com.jalnevia.app;

import android.view.View;

public final class AttachStateListener3 implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View view) {
        view.requestApplyInsets();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
