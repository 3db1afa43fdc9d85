/*
 * Moves focus to view later through the activity's focusTracker, only while the request is still
 * current. The captured token must still be the tracker's current generation, and the dialog stack
 * depth must still equal generation. The view must be shown and enabled, and the activity must not
 * be finishing or destroyed.
 */
package com.jalnevia.app;

import android.view.View;

public final class ShowViewTask implements Runnable {
  public final AppDialog.DialogStack holder;
  public final long token;
  public final int generation;
  public final View view;
  public final boolean requireFocus;

  public ShowViewTask(AppDialog.DialogStack holder, long token, int generation, View view,
               boolean requireFocus) {
    this.holder = holder;
    this.token = token;
    this.generation = generation;
    this.view = view;
    this.requireFocus = requireFocus;
  }

  @Override
  public final void run() {
    MainActivity act = holder.activity;
    if (!act.focusTracker.isCurrentGeneration(token) || holder.depth != generation) {
      return;
    }
    View view = this.view;
    if (!view.isShown() || !view.isEnabled()) {
      return;
    }
    if (act.isFinishing() || act.isDestroyed()) {
      return;
    }
    // With requireFocus set, the view must already hold focus. Otherwise focusView is called
    // without that condition.
    if (!requireFocus || view.hasFocus()) {
      act.focusTracker.focusView(view);
    }
  }
}
