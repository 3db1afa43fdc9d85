import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import java.util.ArrayList;
import android.widget.ListView;

    // ---- P6: 消息 (the chat with support, J30): load, send, long-poll, delivered/read marks.

    /** Screen number of the 消息 page (currentScreen while it is shown). */
    public static final int CHAT_SCREEN = 24;
    /** The support chat as shown, oldest first (ids grow with time). */
    public ArrayList<Message2> messages = new ArrayList<>();
    /** A full load of the chat (MessageLoadTask) is running; the 刷新 button waits for it. */
    public boolean messageLoading;
    /** When the user last sent a message (ms); 0 before the first one of this start. */
    public long lastChatActivityTime;
    /** The message input of the 消息 page now shown; work begun for another page's input is dropped. */
    public EditText chatInput;
    /** The account the 消息 page was opened for. */
    public Account chatAccount;

    /**
     * The 消息 page (main menu 消息 = openSection("messages")): the conversation with support, an
     * input with 发送, 刷新 and 返回. It loads the whole conversation, then waits for new messages
     * (ChatPollRunnable) while it stays open. Support's messages are marked delivered when they
     * arrive and read once the page showing them is in front of the user.
     */
    public void showSupportChat() {
        if (savedToken().isEmpty()) {
            showMessage("请先登录后再查看消息。");
            return;
        }
        stopChatPolling();
        LinearLayout buttons = showListScreen(CHAT_SCREEN, "消息");
        chatAccount = currentAccount();
        messages = new ArrayList<>();
        messageLoading = false;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setId(R.id.chatForm);
        EditText input = addInput(form, "输入要发给客服的消息", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setMaxLines(4);
        chatInput = input;
        Button send = addButton(form, "发送");
        send.setOnClickListener(v -> sendChatMessage(input, send));
        buttons.addView(form);
        addListButton(buttons, "刷新", v -> refreshChat(false));
        addListButton(buttons, "返回", v -> {
            stopChatPolling();
            returnToMainMenu();
        });
        styleTree(form);
        applyButtonTheme(send);
        showStatus("正在读取消息…", false);
        refreshChat(true);
    }

    /**
     * Reads the conversation again: the whole of it (MessageLoadTask) when full or when nothing
     * is shown yet, else only what came after the newest message shown (ChatLoadTask).
     */
    public void refreshChat(boolean full) {
        if (chatInput == null || currentScreen != CHAT_SCREEN || messageLoading) return;
        if (full || messages.isEmpty()) {
            messageLoading = true;
            new MessageLoadTask(this, chatAccount, chatInput).execute();
        } else {
            new ChatLoadTask(maxMessageId(messages), chatAccount, this).execute();
        }
    }

    /** 发送: sends the input's text (1 to 2000 characters) as a message to support. */
    public void sendChatMessage(EditText input, Button send) {
        String text = input.getText().toString();
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            showMessage("请输入消息内容。");
            return;
        }
        if (trimmed.length() > 2000) {
            showMessage("消息不能超过 2000 个字。");
            return;
        }
        send.setEnabled(false);
        send.setText("正在发送");
        new SendChatMessageTask(this, chatAccount, text, input, send).execute();
    }

    /** Whether work begun for account and input may still touch the 消息 page: the same page and login. */
    public boolean isChatInputActive(Account account, EditText input) {
        return input != null && input == chatInput && currentScreen == CHAT_SCREEN && isAccountCurrent(account);
    }

    /** Replaces the conversation shown by a full load (ordered by id). */
    public void setMessages(ArrayList<Message2> list) {
        messages = new ArrayList<>();
        mergeChatMessages(list);
    }

    /**
     * Adds the messages not shown yet (by id) and keeps the conversation ordered by id; an entry
     * already shown is replaced, so its delivered/read state follows the server's.
     */
    public void mergeChatMessages(ArrayList<Message2> list) {
        if (list == null) return;
        for (Message2 message : list) {
            if (message == null) continue;
            int at = -1;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).id == message.id) {
                    at = i;
                    break;
                }
            }
            if (at >= 0) messages.set(at, message);
            else messages.add(message);
        }
        messages.sort((a, b) -> Long.compare(a.id, b.id));
    }

    /**
     * After a full load: the user now has the conversation in front of them, so support's newest
     * message is marked read (ChatMarkReadTask stores it as the last read one), and the wait for
     * new messages starts from the newest id.
     */
    public void saveState() {
        markChatRead();
        startChatPolling(maxMessageId(messages));
    }

    /** Marks support's newest message read when it is newer than the stored read mark and the page is in front. */
    public void markChatRead() {
        if (!resumed || chatAccount == null || currentScreen != CHAT_SCREEN) return;
        long newest = 0L;
        for (Message2 message : messages) if (message.fromSupport) newest = Math.max(newest, message.id);
        long stored = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getLong("last_read_admin_chat_message_id_v1", 0L);
        if (newest > stored) new ChatMarkReadTask(newest, chatAccount, this).execute();
    }

    /** The rows of the conversation, newest at the bottom, which the list scrolls to. */
    public void renderMessages(ArrayList<Message2> list) {
        if (contentList == null || currentScreen != CHAT_SCREEN) return;
        ArrayList<String> rows = new ArrayList<>();
        for (Message2 message : list) rows.add(message.toString());
        contentList.setAdapter(new PlaylistAdapter(this, rows, false));
        if (!rows.isEmpty()) contentList.setSelection(rows.size() - 1);
    }

    /** The status line of the 消息 page: how many messages there are, or that there are none. */
    public void updateEmptyState() {
        if (currentScreen != CHAT_SCREEN) return;
        showStatus(messages.isEmpty() ? "暂无消息，可在下方输入后发送。" : "共 " + messages.size() + " 条消息", false);
    }

    /**
     * Redraws the conversation after a change and brings the part of the page with id viewId
     * (the send form, R.id.chatForm) back into view so the user can go on typing.
     */
    public void showChatView(int viewId) {
        if (currentScreen != CHAT_SCREEN) return;
        renderMessages(messages);
        updateEmptyState();
        View part = findViewById(viewId);
        if (part != null) {
            part.setVisibility(View.VISIBLE);
            part.requestRectangleOnScreen(new android.graphics.Rect(0, 0, part.getWidth(), part.getHeight()));
        }
    }

    /**
     * Starts the wait for messages after afterId (one poll loop: a new one replaces the old).
     * It runs while the 消息 page is shown for the same login.
     */
    public void startChatPolling(long afterId) {
        if (chatAccount == null || currentScreen != CHAT_SCREEN) return;
        chatPolling = true;
        Thread thread = new Thread(new ChatPollRunnable(afterId, chatAccount, this), "support-chat-poll");
        thread.setDaemon(true);
        chatPollThread = thread;
        thread.start();
    }

    /** Ends the poll loop (it stops at its next turn). */
    public void stopChatPolling() {
        chatPolling = false;
        chatPollThread = null;
    }

    /**
     * New messages from the poll loop or a 刷新 (on the UI thread): support's messages are marked
     * delivered, added to the page and read out; read once the page is in front. nextId is where
     * the next wait starts. Once the 消息 page is left, the loop is ended instead.
     */
    public static void onChatMessages(MainActivity activity, ArrayList<Message2> items, long nextId) {
        if (activity.currentScreen != CHAT_SCREEN || activity.chatInput == null) {
            activity.stopChatPolling();
            return;
        }
        if (items == null || items.isEmpty()) return;
        int before = activity.messages.size();
        ArrayList<Long> known = new ArrayList<>();
        for (Message2 message : activity.messages) known.add(message.id);
        activity.mergeChatMessages(items);
        long newestSupport = 0L;
        Message2 lastNew = null;
        for (Message2 message : items) {
            if (!message.fromSupport || known.contains(message.id)) continue;
            newestSupport = Math.max(newestSupport, message.id);
            lastNew = message;
        }
        if (newestSupport > 0L) {
            new MarkDeliveredTask(newestSupport, activity.chatAccount, activity).execute();
        }
        activity.renderMessages(activity.messages);
        activity.updateEmptyState();
        if (lastNew != null) {
            activity.announce("客服新消息：" + lastNew.content);
            activity.markChatRead();
        } else if (activity.messages.size() > before) {
            activity.announce("有新消息");
        }
    }

    // ---- P6: menus (MenuClickListener, MenuActionListener)

    /**
     * 关于 (MenuClickListener kind 3): the app's name and the installed version, then the support
     * contacts configured for the "about" placement (open or copy each).
     */
    public void openAbout() {
        LinearLayout layout = createFormLayout();
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            version = null;
        }
        addParagraph(layout, getString(R.string.app_name));
        addParagraph(layout, "版本：" + (version == null || version.isEmpty() ? "未知" : version) + "（" + currentVersionCode() + "）");
        addSection(layout, "about");
        showFormDialog("关于", layout, getCurrentFocus(), true);
    }

    // ---- P6: paging the song list by gestures (SwipeNavTouchListener: a swipe past the list's
    // end; ScrollAccessibilityDelegate: the screen reader's scroll actions at its ends)

    /**
     * Whether the song list (screen 11) can go one page back (direction -1) or on (1): an album
     * or category read page by page, no page being read, and a page in that direction (the last
     * page is known only when the site says how many there are).
     */
    public boolean canPageScroll(int direction) {
        if (currentScreen != 11 || listLoading || direction == 0) return false;
        if (currentAlbum == null && categoryId.isEmpty()) return false;
        if (direction < 0) return currentPage > 1;
        return pageCount <= 0 || currentPage < pageCount;
    }

    /** Goes one page back or on (see canPageScroll); false when there is no such page, so the list scrolls as usual. */
    public boolean pageScroll(int direction) {
        if (!canPageScroll(direction)) return false;
        jumpToPage(this, currentPage + (direction < 0 ? -1 : 1));
        return true;
    }

    // ---- P6: the clock's volume-key shortcuts (KeyDispatchRunnable): a captured volume key runs
    // a timer action (JalneviaClockService.sendTimerControl) or goes on to the normal key handling

    /** Whether the previous captured key is still being handled; a new key then continues its gesture. */
    public java.util.function.BooleanSupplier keyInFlight = () -> false;
    /** Which volume key's press was taken as a timer shortcut (up: cancelled, down: finished), so its release is taken too. */
    public final ClockTimerHelper.TimerFlags volumeKeyFlags = new ClockTimerHelper.TimerFlags();
    /** The volume-key gesture (long press / pending tap of the announcement shortcut) in progress; null when none. */
    public LongPressTracker volumeKeyTracker;
    /** Set while a captured key is handed on to the normal key handling, so it is not captured a second time. */
    public boolean redispatchingKey;

    /** A key that starts anew (no key in flight before it): the gesture of the earlier keys is dropped. */
    public void resetKeyHandling() {
        volumeKeyTracker = null;
        redispatchingKey = false;
    }

    /** Hands a captured key to the activity's normal key handling (focus moves, clicks, the system volume). */
    public boolean dispatchCapturedKey(android.view.KeyEvent event) {
        redispatchingKey = true;
        try {
            return super.dispatchKeyEvent(event);
        } finally {
            redispatchingKey = false;
        }
    }

    /** The captured key is handled: the next key no longer continues it. */
    public void finishKey(Checker key) {
        if (key != null) key.finish();
    }

    // ---- P6: 语音设置 over the novel being read aloud (MenuActionListener kind 1)

    /** Set while the reader's 语音设置 dialog is open, so a second tap does not open another. */
    public boolean speechSettingsOpen;

    /** The chapter reader reading aloud now (the one the media keys control), or null when none. */
    public NovelSearchPanel.ChapterReader speechSession() {
        NovelPlaybackService.PlaybackController active = NovelPlaybackService.getActiveController();
        return active instanceof NovelSearchPanel.ChapterReader ? (NovelSearchPanel.ChapterReader) active : null;
    }

    /**
     * The reader's 语音设置 dialog closed (or could not be shown): the reading paused for it goes
     * on with the settings chosen, unless the reader was closed meanwhile.
     */
    public void closeSpeechSettings(NovelSearchPanel.ChapterReader session) {
        speechSettingsOpen = false;
        if (session != null && session.isAvailable() && !session.isPlaying() && !isFinishing() && !isDestroyed()) {
            session.play();
        }
    }

    // ---- P6: the 好看搜索记录 dialog (MenuActionListener kind 2, "live" scope of SearchHistorySync)

    /** The open records list and the loader that fills it; null when no such dialog is open. */
    public ListView searchRecordsList;
    public Runnable searchRecordsLoader;

    /** Keeps the records list and its loader while the dialog is open, so a change made elsewhere (a sync) refills it. */
    public void keepSearchRecords(ListView list, Runnable loader) {
        searchRecordsList = list;
        searchRecordsLoader = loader;
    }

    /** Refills the open 好看搜索记录 list; a list no longer on screen is let go. */
    public void refreshSearchRecords() {
        ListView list = searchRecordsList;
        Runnable loader = searchRecordsLoader;
        if (list == null || loader == null) return;
        if (!list.isAttachedToWindow()) {
            searchRecordsList = null;
            searchRecordsLoader = null;
            return;
        }
        loader.run();
    }

    /**
     * The search input's on-screen keyboard: hidden (false) while a records dialog lies over the
     * search page, so the dialog's list is not covered; shown again (true) for the search box.
     */
    public void setSearchPanelVisible(boolean visible) {
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard == null) return;
        View focus = searchBox != null ? searchBox : getCurrentFocus();
        if (focus == null) return;
        if (visible) keyboard.showSoftInput(focus, 0);
        else keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // ---- P6: 朗读 (MenuActionListener kind 0) over the chapter reader of 语音设置 (kind 1):
    // continue a reading that was paused, else read the shown chapter from its beginning.
    // (An inference: kind 0 has no builder yet; it is read as the reader's start button, since
    // the same listener group serves that reader's 语音设置.)

    /** Set by the user's 朗读 tap, so the start it makes is said aloud; cleared once said. */
    public boolean userInitiated;

    /** A reading was paused midway (语音设置, a media key, another reader): it can continue. */
    public boolean hasPendingState() {
        NovelSearchPanel.ChapterReader reader = speechSession();
        return reader != null && reader.isAvailable() && reader.paused && !reader.isPlaying();
    }

    /** Continues the paused reading from where it stopped. */
    public void resumePending() {
        NovelSearchPanel.ChapterReader reader = speechSession();
        if (reader == null) return;
        reader.play();
        if (userInitiated) {
            userInitiated = false;
            announce("继续朗读");
        }
    }

    /** Reads the chapter the reader shows from its beginning. */
    public void startFresh() {
        NovelSearchPanel.ChapterReader reader = speechSession();
        if (reader == null || !reader.isAvailable()) {
            userInitiated = false;
            showMessage("请先打开要朗读的章节。");
            return;
        }
        reader.startPlayback(0);
        if (userInitiated) {
            userInitiated = false;
            announce("从头朗读本章");
        }
    }
