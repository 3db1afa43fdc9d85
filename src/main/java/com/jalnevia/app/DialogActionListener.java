/*
 * Dispatches a dialog click by mode: 0 cancels a BetaUpdater, 1 dismisses the dialog and switches
 * a FavoritesPanel to the clicked item index, and any other mode calls handleDialogConfirm on a
 * MainActivity.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DialogActionListener
implements DialogInterface.OnClickListener {
   public final int mode;
   public final Object payload;

   public DialogActionListener(int mode, Object object) {
      this.mode = mode;
      this.payload = object;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
      case 0:
         BetaUpdater u = (BetaUpdater)this.payload;
         u.cancel();
         break;
      case 1:
         FavoritesPanel d = (FavoritesPanel)this.payload;
         dialog.dismiss();
         d.switchType(which);
         break;
      default:
         MainActivity a = (MainActivity)this.payload;
         a.handleDialogConfirm();
      }

   }
}
