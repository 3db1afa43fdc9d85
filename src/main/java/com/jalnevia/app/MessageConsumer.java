package com.jalnevia.app;

import java.util.function.Consumer;

/** Receives the messages a StateNotifier passes on for the user to hear. */
public interface MessageConsumer extends Consumer<String> {
}
