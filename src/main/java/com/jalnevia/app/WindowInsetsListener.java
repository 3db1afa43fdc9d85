/*
 * Passes window insets to MainActivity.applyRootInsets, but only for contentRoot. It returns the
 * insets unchanged in every case, so they reach the view's children just as they arrived.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    public final MainActivity activity;

        public WindowInsetsListener(MainActivity a) {
            this.activity = a;
        }

                @Override
                public final WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
            MainActivity a = activity;
            if (v == a.contentRoot) {
                a.applyRootInsets(ins);
            }
            return ins;
        }
}
