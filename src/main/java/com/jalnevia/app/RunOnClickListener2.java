/*
 * Runs the given action once per click. Each of the three mode branches runs the same action.
 */
package com.jalnevia.app;

import android.view.View;

public final class RunOnClickListener2 implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunOnClickListener2(int kind, Runnable action) {
        this.mode = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Runnable action = this.action;
        // Modes other than 0 first read a static field, which can start that class's
        // initialization before the action runs.
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                String tag = MainActivity.TAG;
                action.run();
                break;
            default:
                String[] sources = NovelSearchPanel.SOURCES;
                action.run();
        }
    }
}
