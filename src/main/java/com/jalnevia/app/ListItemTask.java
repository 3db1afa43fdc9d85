/*
 * Moves a chat list to one message in two posted phases. Each phase is skipped unless the page
 * still reports the saved timestamp and generation as current and still shows the same ListView.
 * Mode 0 focuses the list, selects the position and posts a mode 1 copy of itself. Mode 1 gives
 * accessibility focus to that row's view.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public final class ListItemTask implements Runnable {
    public final int mode;
    public final AiChatPage host;
    public final long timestamp;
    public final long generation;
    public final ListView listView;
    public final int position;

    public ListItemTask(AiChatPage host, long timestamp, long generation, ListView listView,
                        int position, int mode) {
        this.mode = mode;
        this.host = host;
        this.timestamp = timestamp;
        this.generation = generation;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void run() {
        int phase = mode;
        ListView list = listView;
        AiChatPage page = host;
        switch (phase) {
            case 0:
                long frameTimestamp = timestamp;
                long frameGeneration = generation;
                int selectedPosition = position;
                if (page.isCurrent(frameTimestamp, frameGeneration) &&
                        page.messageList == list) {
                    list.requestFocus();
                    list.setSelection(selectedPosition);
                    // Posting runs the row lookup on a later pass of the UI queue, after the
                    // selection has taken effect, instead of inside this call.
                    list.post(new ListItemTask(page, frameTimestamp, frameGeneration, list,
                            selectedPosition, 1));
                }
                return;
            default:
                if (!page.isCurrent(timestamp, generation) || page.messageList != list) return;
                int index = list.getFirstVisiblePosition();
                // Children are indexed from the first visible row, so position 12 with first
                // visible 9 gives child 3. A row that is out of view yields null and is skipped.
                View view = list.getChildAt(this.position - index);
                if (view != null) {
                    view.performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
        }
    }
}
