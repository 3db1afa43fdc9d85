/*
 * Keeps a multi-choice dialog's checked array in step with taps and announces each change, naming
 * the tapped listen item's title.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class MultiChoiceStatusListener
  implements DialogInterface.OnMultiChoiceClickListener
{ public final MainActivity activity;

  public final boolean[] checked;

  public final ArrayList items;

  public MultiChoiceStatusListener(MainActivity activity, ArrayList items, boolean[] checked) {
    this.activity = activity;
    this.checked = checked;
    this.items = items;
  }

  @Override
  public final void onClick(DialogInterface dialog, int index, boolean ch) {
    // Indexes outside the checked array are ignored before the array or the item list is touched.
    if (index < 0 ||index>=this.checked.length) return;

    this.checked[index] = ch;

    MainActivity.ListenItem record = (MainActivity.ListenItem) this.items.get(index);

    StringBuilder sb = new StringBuilder();
    sb.append(ch ? "已选中" : "已取消选中");
    // A null record passes an empty title to orDefault along with the default label.
    sb.append(MainActivity.orDefault((record == null) ? "" : record.title, "播放记录"));
    this.activity.announce(sb.toString());
  }
}
