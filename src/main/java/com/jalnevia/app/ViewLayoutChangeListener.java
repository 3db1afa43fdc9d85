/*
 * Calls MainActivity.onContentResized when contentRoot is laid out with a new size. Layout passes
 * on other views are ignored.
 */
package com.jalnevia.app;

import android.view.View;

// Reacts only when the watched view's size actually changes.
public final class ViewLayoutChangeListener implements View.OnLayoutChangeListener {

    public final MainActivity activity;

        public ViewLayoutChangeListener(MainActivity a) {
            this.activity = a;
        }

                @Override
                public final void onLayoutChange(View v, int l, int t, int rr, int b, int ol, int ot, int orr, int ob) {
            MainActivity a = activity;
            // Sizes are compared, not positions. A move from left 0 to 10 with the width staying
            // at 1080 does not trigger; a width change from 1080 to 1000 does.
            if (v == a.contentRoot && ((rr - l) != (orr - ol) || (b - t) != (ob - ot))) {
                a.onContentResized();
            }
        }
}
