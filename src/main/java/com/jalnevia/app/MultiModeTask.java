package com.jalnevia.app;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * A Runnable for two jobs, chosen by the constructor (kind):
 * 0 paints the AI chat conversation list once a page of conversations has loaded (the Runnable
 * MultiCallback runs after filling AiChatPage.conversations): one row a conversation, in the same
 * order, so a row's position is its index in conversations; the conversation asked for in
 * selectAfter then gets the focus, or the first one, or 新建会话 when there are none.
 * 1 sets the next hourly announcement alarm from the user's clock settings, on
 * JalneviaClockAlarms' executor (enqueueClockTask); onDone runs on the main thread afterwards,
 * whatever happened.
 */
public final class MultiModeTask implements Runnable {
    public final int kind;
    // Kind 0.
    public final AiChatPage page;
    public final ArrayList<String> items;
    public final BaseAdapter adapter;
    public final long selectAfter;
    public final Button createButton;
    // Both kinds: the generation the work was started under.
    public final long generation;
    // Kind 1.
    public final long sequence;
    public final String owner;
    public final Context context;
    public final Runnable onDone;
    public final JalneviaClockService service;

    public MultiModeTask(AiChatPage page, ArrayList<String> items, BaseAdapter adapter, long generation,
            long selectAfter, Button createButton) {
        this.kind = 0;
        this.page = page;
        this.items = items;
        this.adapter = adapter;
        this.generation = generation;
        this.selectAfter = selectAfter;
        this.createButton = createButton;
        this.sequence = 0L;
        this.owner = null;
        this.context = null;
        this.onDone = null;
        this.service = null;
    }

    public MultiModeTask(long sequence, String owner, Context context, long generation, Runnable onDone,
            JalneviaClockService service) {
        this.kind = 1;
        this.sequence = sequence;
        this.owner = owner;
        this.context = context;
        this.generation = generation;
        this.onDone = onDone;
        this.service = service;
        this.page = null;
        this.items = null;
        this.adapter = null;
        this.selectAfter = 0L;
        this.createButton = null;
    }

    @Override
    public final void run() {
        if (kind == 0) paintConversations();
        else scheduleAlarm();
    }

    private void paintConversations() {
        // A list page that has been replaced (another page, a newer list) is left alone.
        if (!page.isCurrent(generation, 0L)) return;
        items.clear();
        for (AiChatPage.Conversation conversation : page.conversations) items.add(conversation.title);
        adapter.notifyDataSetChanged();
        page.messageList.post(new ListFocusTask(page, generation, page.messageList, selectAfter, createButton));
    }

    private void scheduleAlarm() {
        try {
            // Read off the main thread: the settings may come from the account's stored state.
            ClockSettingsStore.ClockSettings settings = ClockSettingsStore.loadSettingsFor(context,
                    AccountStore.getOrCreate(context, owner));
            synchronized (JalneviaClockAlarms.lock) {
                // cancelAlarm, a sign-out or another user, or the service that asked having ended
                // since, all make this request stale; a newer request sets the alarm instead.
                if (sequence == JalneviaClockAlarms.alarmSequence
                        && owner.equals(AccountStore.currentUserId(context))
                        && generation == SessionManager.generation
                        && (service == null || !service.destroyed)) {
                    JalneviaClockAlarms.applyAlarmSetting(context, settings);
                }
            }
        } catch (Exception e) {
            // The timer page shows this; the next settings change or service start tries again.
            TimerController.errorMessage = "报时计划读取失败，请检查存储后重试。";
        } finally {
            if (onDone != null) JalneviaClockAlarms.mainHandler.post(onDone);
        }
    }
}
