/*
 * Handles a pick from a conversation's menu: item 0 reopens the conversation, and any other item
 * asks to confirm its deletion. Nothing happens while the page is busy or when sessionId is no
 * longer current. The confirmation passes the delete to DeleteSessionListener and puts onDeleted
 * on its dismiss listener.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

/** Handles the choice from a session's menu: open the session or confirm deleting it. */
public final class DeleteSessionDialogListener implements DialogInterface.OnClickListener {
    public final AiChatPage controller;
    public final long sessionId;
    public final AiChatPage.Conversation session;
    public final long peerId;
    public final Runnable onDeleted;

    public DeleteSessionDialogListener(AiChatPage controller, long sessionId, AiChatPage.Conversation session, long peerId, Runnable onDeleted) {
        this.controller = controller;
        this.sessionId = sessionId;
        this.session = session;
        this.peerId = peerId;
        this.onDeleted = onDeleted;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        long sessionId = this.sessionId;
        long peerId = this.peerId;
        AiChatPage controller = this.controller;
        if (!controller.busy
                && controller.isCurrent(sessionId, 0L)) {
            ((AlertDialog) dialog).setOnDismissListener(null);
            dialog.dismiss();
            AiChatPage.Conversation session = this.session;
            if (choice == 0) {
                // Opens the conversation by the session object's own id, not by the sessionId
                // field used for the current check.
                controller.showConversation(session.id, 0L, false);
                return;
            }

            MainActivity activity = controller.activity;
            // Cancel has no listener and only closes the dialog; Delete gives the session, peer id
            // and session id to DeleteSessionListener.
            AlertDialog confirm = activity.dialogBuilder(activity)
                    .setTitle("删除会话")
                    .setMessage("确定删除“" + session.title + "”及全部消息吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", new DeleteSessionListener(controller, session, peerId, sessionId))
                    .setOnDismissListener(new DismissAction(0, this.onDeleted))
                    .create();
            confirm.setOnShowListener(new DialogShowListener(controller, confirm));
            activity.showDialog(confirm);
        }
    }
}
