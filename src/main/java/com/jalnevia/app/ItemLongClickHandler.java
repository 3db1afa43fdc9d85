/*
 * Long-press handler whose mode selects the target type. Mode 0 opens a cloud-file item menu. Mode
 * 1 selects and checks a history record, then opens its operations dialog. Other modes offer one
 * action that removes a song-list entry from the local list through DialogClickHandler2. Modes 0
 * and 1 always return true, consuming the press.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final Object target;
    public ItemLongClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        switch (mode) {
case 0:
((CloudFilesActivityController) target).showItemMenu(position);
return true;
case 1:
AudioTaskController playbackClient = (AudioTaskController) target;
// An out-of-range position is ignored but still consumed.
if (position >= 0 && position < playbackClient.records.size()) {
playbackClient.selectedPosition = position;
playbackClient.historyList.setItemChecked(position, true);
playbackClient.historyList.setSelection(position);
playbackClient.showOperationsDialog(playbackClient.records.get(position));
return true;
}
return true;
default:
boolean bl = false;
SongListLoader songListLoader = (SongListLoader) target;
// The action is offered only when the loader's cursor is empty and the position is in range;
// otherwise false leaves the press unconsumed.
if (!songListLoader.cursor.isEmpty() || position < 0 || position >= songListLoader.items.size()) return bl;
final AudioFileHelper.RootEntry rootEntry = songListLoader.items.get(position);
((MainActivity) songListLoader.activity).dialogBuilder(songListLoader.listView).setTitle(rootEntry.name).setItems(new String[]{"\u4ece\u672c\u5730\u5217\u8868\u79fb\u9664"}, new DialogClickHandler2(songListLoader, rootEntry, 2)).setNegativeButton("\u53d6\u6d88", null).show();
return true;
        }
    }
}
