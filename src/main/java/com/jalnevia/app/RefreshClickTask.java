/*
 * Job that saves the alert mode at index through owner.save, passing an AlertModeSaver, a
 * DeferredTask2 holding the button, and the page's status view.
 */
package com.jalnevia.app;

import android.widget.Button;

public final class RefreshClickTask implements TimerPage.Job {
        public final TimerPage owner;
        public final int index;
        public final Button button;

        public RefreshClickTask(TimerPage owner, int index, Button button) {
            this.owner = owner;
            this.index = index;
            this.button = button;
        }

        @Override
        public void run() {
            owner.save(new AlertModeSaver(owner, index),
                    new DeferredTask2(index, 2, button), owner.statusView, null);
        }
    }
