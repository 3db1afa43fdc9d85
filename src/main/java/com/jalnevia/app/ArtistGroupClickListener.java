/*
 * Opens the ArtistGroup at the clicked position through the activity, taking the item from the
 * list given at construction.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ArtistGroupClickListener implements AdapterView.OnItemClickListener {
  public final MainActivity activity;
  public final ArrayList items;

  public ArtistGroupClickListener(MainActivity activity, ArrayList items) {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Out-of-range positions are ignored rather than throwing. Each item is cast to ArtistGroup,
    // so the list must hold only that type.
    if (position >= 0 && position < items.size()) activity.openArtistGroup((ArtistGroup) items.get(position));
  }

}
