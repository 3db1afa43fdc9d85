/*
 * Holds an active flag.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class StateNotifier {
    public final Consumer<String> messageSink;
    public final Runnable onInactive;
    public boolean active;
    public StateNotifier(MessageConsumer messageSink, InactiveAction onInactive) { this.messageSink=messageSink; this.onInactive=onInactive; }
    /**
     * Runs onInactive under the object's lock whenever the new value is false, even if the flag
     * was already false.
     */
    public final synchronized void setActive(boolean active) { this.active=active; if(!this.active) onInactive.run(); }
}
