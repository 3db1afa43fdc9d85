/*
 * Dialog button handler that starts the chat page's load with a status message, a
 * ClearConversationTask for startId and endId, and lastId.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import androidx.core.view.w_2;

public final class SessionClearListener implements DialogInterface.OnClickListener {
    public final AiChatPage session;
    public final long lastId;
    public final long startId;
    public final long endId;

    public SessionClearListener(AiChatPage session, long startId, long endId, long lastId) {
        this.session = session;
        this.startId = startId;
        this.endId = endId;
        this.lastId = lastId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        long lastId = this.lastId;
        long startId = this.startId;
        long endId = this.endId;
        AiChatPage session = this.session;
        // The constructor takes lastId last, but runLoad receives it before startId, so keep both
        // orders straight when changing arguments.
        session.runLoad("正在清空会话", new ClearConversationTask(session, startId, endId),
                        new w_2(7, session), lastId, startId);
    }
}
