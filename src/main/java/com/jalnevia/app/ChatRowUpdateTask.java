package com.jalnevia.app;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

/**
 * Posted on the message list once the assistant's reply row of a conversation is laid out
 * (BackgroundTask4 kind 0): the screen reader moves to that row, so the reply is read out. A
 * page, conversation or list that changed meanwhile, or a row that was recycled for another
 * message, is left alone.
 */
public final class ChatRowUpdateTask implements Runnable {
    public final AiChatPage page;
    public final long generation;
    public final ListView list;
    public final long conversationId;
    public final View row;

    public ChatRowUpdateTask(AiChatPage page, long generation, ListView list, long conversationId, View row) {
        this.page = page;
        this.generation = generation;
        this.list = list;
        this.conversationId = conversationId;
        this.row = row;
    }

    @Override
    public final void run() {
        if (!page.isCurrent(generation, conversationId) || page.messageList != list) return;
        if (row.getParent() != list || !row.isShown()) return;
        row.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }
}
