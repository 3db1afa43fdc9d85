/*
 * Holds one executor whose single thread runs actions in the order they were submitted; IoAction
 * is a task that may throw IOException.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IoExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(2));

    public interface IoAction {
        void run() throws IOException;
    }
}
