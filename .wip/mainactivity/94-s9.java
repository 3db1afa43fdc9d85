    // -- 我的收藏 (J12, J18): FavoritesPanel for the signed-in account

    /**
     * Opens 我的收藏 (FavoritesPanel) on the signed-in account's host. With a song or a video the
     * panel adds that item first (its pending action), otherwise it loads the saved type's list.
     * A tapped album plays through ResultConsumer mode 0, a tapped video opens through
     * ResultHandler's default mode; the panel closes itself once the host is gone (pollTask).
     */
    public void openFavorites(SongInfo song, JSONObject video) {
        PlaylistApi sync = getPlaylistSync();
        if (sync == null) return;
        FavoritesPanel panel;
        try {
            panel = new FavoritesPanel(this, (ActivityGate) sync.host, sync.favoritesState, song, video,
                    new ResultConsumer(this, sync, 0), new ResultHandler(this, sync, -1));
        } catch (IllegalArgumentException e) {
            showToast(e.getMessage());
            return;
        }
        panel.dialog.show();
        panel.mainHandler.post(panel.pollTask);
        panel.sync(panel.pendingAction);
    }

    // -- 我看的 (J18): the record of the video being watched

    /** The watch record of the video the page plays (86-lists prepareItem); closeVideo saves its position. */
    public ListenItem watchRecord;

    /**
     * Makes item the newest 我看的 record of the signed-in user, at positionMs, and queues the
     * change for the server (ReadingRecordSaver syncs the watch store by revision). Live channels
     * and items without a play address are no watch records (WatchProgressStore skips them).
     */
    public void saveWatchRecord(ListenItem item, long positionMs) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty() || item == null) return;
        final String key = WatchProgressStore.buildKey(item);
        if (key.isEmpty()) return;
        item.key = key;
        item.positionMs = (int) Math.max(0L, positionMs);
        item.updatedAt = System.currentTimeMillis();
        try {
            WatchProgressStore store = new WatchProgressStore(this, owner);
            ArrayList<ListenItem> items = store.loadItems();
            items.removeIf(old -> key.equals(old.key) || key.equals(WatchProgressStore.buildKey(old)));
            items.add(0, item);
            store.saveItems(items);
        } catch (IllegalStateException e) {
            logEvent(this, "watch_record_save_failed", describeError(e));
            return;
        }
        ReadingRecordSaver.enqueue(this, null, false, true);
    }
