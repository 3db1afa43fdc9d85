/*
 * Shows a single-choice dialog listing the album names of an OptionChoice, with its selectedAlbum
 * checked in advance, and hands the pick to ChoiceClickListener2 together with the same activity
 * and choice.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class AlbumPickClickListener
  implements View.OnClickListener
{ public final MainActivity activity;

  public final MainActivity.OptionChoice album;

  public AlbumPickClickListener(MainActivity activity, MainActivity.OptionChoice album) {
    this.activity = activity;
    this.album = album;
  }

  @Override
  public final void onClick(View v) {
    MainActivity activity = this.activity;
    MainActivity.OptionChoice album = this.album;
    // A null or locked choice opens nothing, and an empty album list also returns before any
    // dialog is built.
    if (album==null||album.locked) return;

    ArrayList<AudioService.AlbumChoice> albums = album.albums;
    if (albums.size() == 0) return ;

    int size = albums.size();
    List<String> names = new ArrayList<>();
    for(int i=0;i<size;++i){
        AudioService.AlbumChoice choice = albums.get(i);
        names.add(choice.name);
    }
    activity.dialogBuilder(activity).setTitle("选择所属专辑").setSingleChoiceItems((CharSequence[]) names.toArray(new String[names.size()]), album.selectedAlbum,new ChoiceClickListener2(activity,album)).setNegativeButton("取消", null).show();
  }
}
