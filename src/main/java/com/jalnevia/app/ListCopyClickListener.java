/*
 * On a dialog click, passes a fresh copy of the captured list to handlePlaybackRecords.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ListCopyClickListener
  implements DialogInterface.OnClickListener
{ public final MainActivity activity;

  public final ArrayList list;

  public ListCopyClickListener(MainActivity activity, ArrayList list) {
    this.activity = activity;

    this.list = list;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Because of the copy, structural changes made by the handler do not reach the list this
    // listener holds, so each click starts from the same items.
    ArrayList copy = new ArrayList<>(this.list);

    this.activity.handlePlaybackRecords(copy);
  }
}
