    // ---- H10: members the files outside the cycle need (ShortcutKeyHandler, ListItemLongClickListener2,
    // DeleteRecordListener).

    // -- 好追时钟 choices made from a list (ShortcutKeyHandler modes 0 and 1)

    /** The volume-key gestures a clock shortcut can be (ClockSettingsStore.isGestureMode), in list order. */
    public static final String[] SHORTCUT_ACTIONS = {"long_up", "long_down", "double_up", "double_down"};

    /**
     * The 整点报时 list's answer (HourlyChimeClickListener): 0 关闭, 1 旁白报时, 2 普通报时. A scheme
     * that announces needs the clock's sound assets, so it applies through prepareClockAssets (which
     * fetches them when missing); 关闭 applies at once.
     */
    public void handleChoice(int scheme) {
        ClockSettingsStore.ClockSettings settings = ClockSettingsStore.loadSettings(this).withScheme(scheme);
        if (settings.scheme != 0) {
            prepareClockAssets(settings, true);
            return;
        }
        applyClockSettings(settings, clockSettingsTarget, () -> { refreshClockSettings(); showMessage("整点报时已关闭。"); }, null);
    }

    /**
     * Sets how the time is asked for by hand (mode "shortcut" with one of SHORTCUT_ACTIONS, "shake",
     * or anything else for off; ClockSettings.withMode checks it) and applies it.
     */
    public void performAction(String mode, String action) {
        ClockSettingsStore.ClockSettings settings = ClockSettingsStore.loadSettings(this).withMode(mode, action);
        // The page is built again with the change: the focus comes back to 手动报时方式 (a shortcut's chooser set 快捷动作).
        if (!"shortcut".equals(mode)) pendingFocus = 2;
        // Asking by hand plays the clock's time sounds: like a scheme, it applies once they are on the device.
        if (!"off".equals(settings.manualMode)) {
            prepareClockAssets(settings, true);
            return;
        }
        // The page is shown again with the mode now in force (its buttons follow the mode).
        applyClockSettings(settings, clockSettingsTarget, () -> { refreshClockSettings(); showMessage("已关闭手动报时。"); }, null);
    }

    // -- 我看的: the menu of a record (long press, ListItemLongClickListener2) and deleting one

    /** Offers what can be done with a 我看的 record: continue it, or delete it after a confirmation. */
    public void showEntryMenu(ListenItem item) {
        if (item == null) return;
        // DeleteRecordListener removes by key; a record read back from the store may not carry it.
        if (item.key.isEmpty()) item.key = WatchProgressStore.buildKey(item);
        String title = item.title.isEmpty() ? "观看记录" : item.title;
        AlertDialog menu = dialogBuilder(contentList)
                .setTitle(title)
                .setItems(new String[]{"继续观看", "删除记录"}, (d, which) -> {
                    if (which == 0) {
                        openListenItem(item);
                        return;
                    }
                    AlertDialog confirm = dialogBuilder(contentList)
                            .setTitle("删除记录")
                            .setMessage("确定删除“" + title + "”的观看记录吗？")
                            .setPositiveButton("删除", new DeleteRecordListener(this, item))
                            .setNegativeButton("取消", null)
                            .create();
                    showDialog(confirm);
                })
                .setNegativeButton("取消", null)
                .create();
        showDialog(menu);
    }

    /**
     * Removes the signed-in user's 我看的 record with this key (the store queues the delete for the
     * sync). False when signed out, the key is unknown or the store cannot be read or written.
     */
    public boolean removeRecord(String key) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty() || key == null || key.isEmpty()) return false;
        try {
            WatchProgressStore store = new WatchProgressStore(this, owner);
            ArrayList<ListenItem> items = store.loadItems();
            boolean removed = items.removeIf(item -> key.equals(item.key) || key.equals(WatchProgressStore.buildKey(item)));
            if (!removed) return false;
            store.saveItems(items);
            // A sync starts for the delete (while one is running, the delete goes with the next).
            ReadingRecordSaver.enqueue(this, null, false, true);
            return true;
        } catch (IllegalStateException e) {
            logEvent(this, "watch_record_delete_failed", describeError(e));
            return false;
        }
    }

    /** Shows the 我看的 list again after a record changed (only while it is on screen). */
    public void refreshRecords() {
        refreshWatchHistory();
    }
