/*
 * Runs after a post to select a conversation in the AI chat list by id, then posts a
 * DelayedScrollTask for that row.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class ListFocusTask implements Runnable {
    public final AiChatPage owner;
    public final long itemId;
    public final ListView list;
    public final long targetId;
    public final View itemView;

    public ListFocusTask(AiChatPage owner, long itemId, ListView list, long targetId, View itemView) {
        this.owner = owner;
        this.itemId = itemId;
        this.list = list;
        this.targetId = targetId;
        this.itemView = itemView;
    }

    @Override
    public final void run() {
        long id = this.itemId;
        AiChatPage _this = this.owner;
        // Does nothing if the page is busy, the id is no longer current, or the message list has
        // been replaced since this task was posted.
        if (_this.busy || !_this.isCurrent(id, 0L) || _this.messageList != this.list) return;
        int index = -1;
        for (int i = 0; i < _this.conversations.size(); ++i) {
            if (_this.conversations.get(i).id == this.targetId) {
                index = i;
                break;
            }
        }
        // An unknown target id falls back to the first conversation. Only an empty list leaves
        // index at -1, which posts an update of itemView instead of selecting a row.
        if (index < 0 && !_this.conversations.isEmpty()) index = 0;
        if (index < 0) {
            AiChatPage.postUpdate(this.itemView);
        } else {
            ListView list = this.list;
            list.requestFocus();
            list.setSelection(index);
            DelayedScrollTask scrollTask = new DelayedScrollTask(_this, id, list, index, 0);
            list.post(scrollTask);
        }
    }
}
