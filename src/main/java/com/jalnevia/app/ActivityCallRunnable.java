/*
 * Wraps one MainActivity.logEvent call, with its activity, name and value fixed at construction,
 * so it can be posted and run later.
 */
package com.jalnevia.app;

public final class ActivityCallRunnable implements Runnable {
  public final MainActivity activity;
  public final String name;
  public final String value;

  public ActivityCallRunnable(MainActivity activity, String name, String value) {
    this.activity = activity;
    this.name = name;
    this.value = value;
  }

  @Override
  public final void run() {
    MainActivity.logEvent(activity, name, value);
  }
}
