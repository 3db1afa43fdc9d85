/*
 * A final view that only passes its Context up to BaseView's constructor.
 */
package com.jalnevia.app;

import android.content.Context;

import app.callback.BaseView;

public final class ContextBoundView extends BaseView {

    public ContextBoundView(Context context) {
        super(context);
    }

}
