package com.jalnevia.app;

/** What a StateNotifier runs each time it is set inactive. */
public interface InactiveAction extends Runnable {
}
