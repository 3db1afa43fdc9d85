/*
 * Forwards the chosen dialog item index to an IntConsumer. Mode 0 leaves the dialog open, and any
 * other mode dismisses it after the callback returns.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.function.IntConsumer;

public final class DialogItemClickListener2 implements DialogInterface.OnClickListener {
  public final int mode;
  public final IntConsumer callback;

  public DialogItemClickListener2(IntConsumer callback, int mode) {
    this.mode = mode;
    this.callback = callback;
  }

  @Override public final void onClick(DialogInterface dialog, int choice) {
    int mode = this.mode;
    IntConsumer callback = this.callback;
    switch (mode) {
      case 0:
        callback.accept(choice);
        break;
      default:
        callback.accept(choice);
        dialog.dismiss();
        break;
    }
  }
}
