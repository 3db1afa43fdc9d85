/*
 * Presents the shortcut actions as a selection list backed by stored clock settings, gated by a
 * validator that can hide the list and block selection.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class ShortcutItems implements MainActivity.SelectionCallback {
   public final MainActivity activity;
   public final BooleanSupplier enabled;

   public ShortcutItems(MainActivity activity, StateValidator validator) {
      this.activity = activity;
      this.enabled = validator;
   }

   @Override
   public final int getSelectedIndex() {
      // Position of the stored shortcut action within SHORTCUT_ACTIONS.
      return app.util.MediaUtils.indexOfString(MainActivity.SHORTCUT_ACTIONS, ClockSettingsStore.loadSettings(this.activity).shortcutAction);
   }

   @Override
   public final int getItemCount() {
      // Zero items while the validator reports false, so nothing is offered.
      return this.enabled.getAsBoolean() ? MainActivity.SHORTCUT_ACTIONS.length : 0;
   }

   @Override
   public final void onItemSelected(int i) {
      // Checked again at pick time, so a pick made after the validator turns false does nothing.
      if (this.enabled.getAsBoolean()) {
         String shortcut = MainActivity.SHORTCUT_ACTIONS[i];
         this.activity.performAction("shortcut", shortcut);
      }

   }
}
