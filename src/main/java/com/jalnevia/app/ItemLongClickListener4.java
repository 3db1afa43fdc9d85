/*
 * Opens the AiChatPage conversation menu for a long-pressed list row, passing the row position
 * together with the conversation id and button captured at construction.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

public final class ItemLongClickListener4
implements AdapterView.OnItemLongClickListener {
    public final AiChatPage owner;
    public final long conversationId;
    public final Button button;

    public ItemLongClickListener4(AiChatPage svc, long l, Button btn) {
        this.owner = svc;
        this.conversationId = l;
        this.button = btn;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.owner.showConversationMenu(position, this.conversationId, this.button);
        // Returning true marks the long press as consumed.
        return true;
    }
}
