/*
 * Click handler for an AiChatPage. Kind 0 opens the conversation list at the page's listCursor,
 * and any other kind sends the current message.
 */
package com.jalnevia.app;

import android.view.View;

public final class PlaybackClickListener implements View.OnClickListener {
    public final int kind;
    public final AiChatPage player;

    public PlaybackClickListener(AiChatPage p, int kind) {
        this.kind = kind;
        this.player = p;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
        case 0: {
            AiChatPage p = player;
            long recordId = p.listCursor;
            // The click is ignored while the page is busy, or when listCursor is not a positive
            // id.
            if (recordId > 0 && !p.busy) p.showConversationList(recordId, 0, true);
            break;
        }
        default:
            player.sendMessage(true);
            break;
        }
    }
}
