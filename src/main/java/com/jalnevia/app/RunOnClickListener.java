/*
 * Click listener that runs a stored Runnable. The mode fixed at construction picks a switch
 * branch, and every branch, default included, runs the action once and returns.
 */
package com.jalnevia.app;

import android.view.View;

public final class RunOnClickListener implements View.OnClickListener {
        public final Runnable action;
        /**
         * Any int is accepted; values outside 0 to 3 fall to the default branch.
         */
        public final int mode;

        public RunOnClickListener(int mode, Runnable action) {
            this.mode = mode;
            this.action = action;
        }

        @Override
        public final void onClick(View v) {
            switch (this.mode) {
                case 0:
                    action.run();
                    return;
                case 1:
                    action.run();
                    return;
                case 2:
                    action.run();
                    return;
                case 3:
                    action.run();
                    return;
                default:
                    action.run();
                    return;
            }
        }
    }
