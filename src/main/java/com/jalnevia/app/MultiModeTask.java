package com.jalnevia.app;

import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Paints the AI chat conversation list once a page of conversations has loaded (the Runnable that
 * MultiCallback runs after filling AiChatPage.conversations): one row a conversation, in the same
 * order, so a row's position is its index in conversations. The conversation asked for in
 * selectAfter then gets the focus, or the first one, or 新建会话 when there are none.
 */
public final class MultiModeTask implements Runnable {
    public final AiChatPage page;
    public final ArrayList<String> items;
    public final BaseAdapter adapter;
    public final long generation;
    public final long selectAfter;
    public final Button createButton;

    public MultiModeTask(AiChatPage page, ArrayList<String> items, BaseAdapter adapter, long generation,
            long selectAfter, Button createButton) {
        this.page = page;
        this.items = items;
        this.adapter = adapter;
        this.generation = generation;
        this.selectAfter = selectAfter;
        this.createButton = createButton;
    }

    @Override
    public final void run() {
        // A list page that has been replaced (another page, a newer list) is left alone.
        if (!page.isCurrent(generation, 0L)) return;
        items.clear();
        for (AiChatPage.Conversation conversation : page.conversations) {
            items.add(conversation.title);
        }
        adapter.notifyDataSetChanged();
        page.messageList.post(new ListFocusTask(page, generation, page.messageList, selectAfter, createButton));
    }
}
