/*
 * Creates threads for one of several fixed roles chosen by kind. Kinds 0 to 3 go through a helper
 * that takes a role name and a true flag. Any other kind gets a plain thread with a fixed name.
 */
package com.jalnevia.app;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory2(int kind) {
        this.kind = kind;
    }

    @Override public Thread newThread(Runnable runnable) {
        return switch (kind) {
        case 0 -> ai.onnxruntime.b_2.j(runnable, "readerapp-diagnostic-io", true);
        case 1 -> ai.onnxruntime.b_2.j(runnable, "clock-statistics", true);
        case 2 -> ai.onnxruntime.b_2.j(runnable, "clock-command-save", true);
        case 3 -> ai.onnxruntime.b_2.j(runnable, "component-cancel", true);
        // No daemon flag is set here, so this thread inherits daemon status from the thread that
        // creates it.
        default -> new Thread(runnable, "Game PCM output");
        };
    }
}
