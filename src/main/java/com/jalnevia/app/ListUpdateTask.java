/*
 * Applies a finished list load to SongListLoader, but only if the loader is still loading the same
 * request. It installs the items in a plain single-line ArrayAdapter, restores the scroll position
 * and offset, enables the next button according to the pending queue, and sets the status text
 * from the item count.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

public final class ListUpdateTask implements Runnable {
    public final SongListLoader host;
    public final int requestId;
    public final ArrayList items;
    public final int position;
    public final int offset;

    public ListUpdateTask(
            SongListLoader host, int requestId, ArrayList items, int position,
            int offset) {
        this.host = host;
        this.requestId = requestId;
        this.items = items;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public void run() {
        SongListLoader host = this.host;
        ArrayList items;

        // A cleared loading flag or a newer requestId marks this result as stale, and it is
        // dropped without touching the views.
        if (!host.loading || requestId != host.requestId) {
            return;
        }

        items = this.items;
        host.items = items;

        host.listView.setAdapter(
                new ArrayAdapter(
                        host.activity,
                        android
                                .R
                                .layout
                                .simple_list_item_1,
                        items));

        host.listView.setEnabled(true);

        // The position is clamped to the last row, and to 0 on an empty list. For example,
        // position 12 with 5 items selects row 4 at the given pixel offset.
        host.listView.setSelectionFromTop(
                Math.min(
                        position,
                        Math.max(
                                0,
                                items
                                        .size()
                                        - 1)),
                offset);

        // The unclamped position is what gets stored here, not the row actually selected above.
        host.selectedPosition = position;
        host.scrollOffset = offset;

        // Next stays enabled only while pendingQueue still has entries.
        host.nextButton.setEnabled(
                !host.pendingQueue
                        .isEmpty());

        // An empty list shows a fixed message; otherwise the text is the item count followed by a
        // suffix, e.g. 5 items gives "5" plus the suffix.
        TextSetter.setTextIfChanged(host.statusText,
                items.isEmpty()
                        ? "\u5217\u8868\u4e3a\u7a7a\uff0c\u53ef\u6dfb\u52a0\u6587\u4ef6\u6216\u6587\u4ef6\u5939\u3002"
                        : items.size() + " \u9879");
    }
}
