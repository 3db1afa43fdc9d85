package com.jalnevia.app;

import android.view.View;

public final class AttachStateListener3 implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View view) {
        // Acts only on attach; detaching is ignored.
        androidx.core.view.r_2.c_2.c(view);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
