package com.jalnevia.app;

/**
 * The action a confirmation dialog runs when the user accepts it; RunnableClickListener runs it
 * on the button click.
 */
public interface ConfirmAction extends Runnable {
}
