/*
 * Presents the mobile-data policy as a fixed list of four choices, reading the current one from
 * MobileDataGuard and passing a picked index to the save consumer.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class SelectionItems implements MainActivity.SelectionCallback {
   public final MainActivity activity;
   public final IntConsumer selectionConsumer;

   public SelectionItems(MainActivity activity, SettingSaveConsumer settingSaveConsumer) {
      this.activity = activity;
      this.selectionConsumer = settingSaveConsumer;
   }

   @Override
   public final int getSelectedIndex() {
      return MobileDataGuard.getMobileDataPolicy(this.activity);
   }

   @Override
   public final int getItemCount() {
      return 4;
   }

   @Override
   public final void onItemSelected(int i) {
      // The index is forwarded without any range check.
      this.selectionConsumer.accept(i);
   }
}
