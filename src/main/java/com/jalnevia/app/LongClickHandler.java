/*
 * Consumes every long click and, only when GestureController has neither touch nor gestures
 * blocked, sends "pass" through its listener cast to CallbackDispatcher.
 */
package com.jalnevia.app;

import android.view.View;

import app.callback.CallbackDispatcher;

public final class LongClickHandler implements View.OnLongClickListener {
    public final GestureController host;

    public LongClickHandler(GestureController host) {
        this.host = host;
    }

    @Override public final boolean onLongClick(View button) {
        GestureController gestureHandler = this.host;
        if (!gestureHandler.touchBlocked && !gestureHandler.gestureBlocked)
            ((CallbackDispatcher)gestureHandler.listener).sendToUnity("pass");
        return true;
    }
}
