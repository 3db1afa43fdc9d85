import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import java.util.ArrayList;

    // ---- S5 (session 3, H5): the 我听的 record menus, 清空 of the histories, and the song menu's
    // confirmed actions.

    // -- 我听的: one record's menu (a long press in an artist's records, ListItemLongClickListener)

    /**
     * The menu of one 我听的 record: 删除这条记录 (asks first, DeleteConfirmListener2), 管理好听记录
     * (openRecordOptions) and 加入歌单 (the record's song); ItemMenuListener runs the choice. list
     * is the records' list view, which keeps the focus when the menu closes.
     */
    public void showRecordMenu(ListenRecord record, final ListView list) {
        if (record == null) return;
        SongInfo song = songOf(record);
        String title = describeListenRecord(record);
        AlertDialog menu = new AlertDialog.Builder(this)
                .setTitle(orDefault(title, "收听记录"))
                .setItems(new String[] {"删除这条记录", "管理好听记录", "加入歌单"}, new ItemMenuListener(this, record, song))
                .setNegativeButton("取消", null)
                .create();
        menu.setOnDismissListener(d -> {
            if (list != null && list.isAttachedToWindow()) requestFocusFor(list);
        });
        menu.show();
    }

    /** A 我听的 record as its row reads: the song, where listening stopped, and when. */
    public static String describeListenRecord(ListenRecord record) {
        SongInfo song = songOf(record);
        String name = song != null ? PlaybackQueue.describeSong(song) : orDefault(record.title, "未命名");
        return name + "，" + PlaybackTextUtils.formatListenProgress(record.positionMs, record.durationMs, true)
                + "，上次收听：" + PlaybackTextUtils.formatDateTime(record.updatedAt);
    }

    /**
     * 管理好听记录: every 我听的 record of the signed-in user in one multiple-choice list; 删除选中
     * asks and then deletes the checked ones (DeletePlayRecordClickListener), 全选 checks them all
     * (SelectAllClickListener). PlayRecordDialogShowListener wires both buttons once it shows.
     */
    public void openRecordOptions() {
        ArrayList<ListenRecord> records = listenRecords();
        if (records.isEmpty()) {
            showMessage(historyLoadFailed ? "收听记录读取失败，请稍后重试。" : "还没有好听播放记录。");
            return;
        }
        String[] labels = new String[records.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = describeListenRecord(records.get(i));
        boolean[] checked = new boolean[records.size()];
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "管理好听记录";
        builder.setItems(labels, checked, (d, which, isChecked) -> {
            if (which >= 0 && which < checked.length) checked[which] = isChecked;
        });
        // The buttons get their listeners when the dialog shows, so they close it only on success.
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "删除选中", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "全选", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new PlayRecordDialogShowListener(this, dialog, checked, records);
        dialog.show();
    }

    /**
     * 全部播放 of an artist's 我听的 records (ListCopyClickListener): their songs become the queue,
     * in the order shown, and the first one plays from its start. Records without a song are left
     * out.
     */
    public void handlePlaybackRecords(ArrayList records) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (Object item : records) {
            // Records deleted since the list was shown (its record menu) are left out.
            SongInfo song = item instanceof ListenRecord && hasListenRecord(((ListenRecord) item).key) ? songOf((ListenRecord) item) : null;
            if (song != null) songs.add(song);
        }
        if (songs.isEmpty()) {
            showToast("这些收听记录缺少歌曲信息，无法播放。");
            return;
        }
        playlist = songs;
        playlistSize = songs.size();
        playback = null;
        playSong(null, songs.get(0), true, true);
    }

    /** Whether the signed-in user still has the 我听的 record with key. */
    public boolean hasListenRecord(String key) {
        if (key == null || key.isEmpty()) return false;
        for (ListenRecord record : listenRecords()) if (record != null && key.equals(record.key)) return true;
        return false;
    }

    // -- 清空 of 我听的 / 我看的 (ClearAllClickListener asks, ClearHistoryConfirmListener clears)

    /** What a history kind is called in its 清空 question: listen 收听, watch 观看. */
    public static String kindLabel(String kind) {
        return "watch".equals(kind) ? "观看" : "收听";
    }

    /**
     * Deletes every record of the history kind (listen: 我听的, watch: 我看的) of the signed-in
     * user; the stores queue the deletes for the server sync. False when nothing could be saved
     * (signed out, storage failing), so the list stays as it was.
     */
    public boolean clearHistory(String kind) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return false;
        if ("watch".equals(kind)) {
            try {
                new WatchProgressStore(this, owner).saveItems(new ArrayList<>());
                ReadingRecordSaver.enqueue(this, null, false, true);
                return true;
            } catch (IllegalStateException e) {
                logEvent(this, "watch_history_clear_failed", describeError(e));
                return false;
            }
        }
        synchronized (ListenProgressStore.LOCK) {
            ArrayList<ListenRecord> records;
            try {
                records = loadListenRecords();
            } catch (IllegalStateException e) {
                return false;
            }
            if (!saveListenRecords(new ArrayList<>())) return false;
            // As deleteListenRecord: a report of an old progress must not bring a record back.
            for (ListenRecord record : records) {
                if (record != null) listenChangeMarks.put("listen:" + PlaybackTextUtils.stripTrackSuffix(record.key), changeCounter += 1L);
            }
        }
        // The deletes reach the server now, not only at the next sync.
        ReadingRecordSaver.enqueue(this, null, false, true);
        return true;
    }
    // -- 搜索来源 of the music search (ItemPickClickListener): all sources, or one site

    /** 搜索来源: 全部来源 or one of the music sites, in the user's site order (设置 → 站点排序). */
    public void chooseSearchSource() {
        String[] sites = siteKeys(true);
        String[] options = new String[sites.length + 1];
        String[] labels = new String[sites.length + 1];
        options[0] = "all";
        labels[0] = "全部来源";
        String[] names = siteLabels(sites, true);
        for (int i = 0; i < sites.length; i++) {
            options[i + 1] = sites[i];
            labels[i + 1] = names[i];
        }
        dialogBuilder(this).setTitle("搜索来源").setItems(labels, new ItemPickClickListener(this, options))
                .setNegativeButton("取消", null).show();
    }

    /**
     * A search source was picked: the next search reads that source; a search already made runs
     * again there, so the list shows what the source has.
     */
    public static void onItemPicked(MainActivity activity, String source) {
        activity.selectSource(source);
        activity.refreshTabs();
        String site = "all".equals(activity.searchSource) ? "全部来源" : CryptoUtil.sourceDisplayName(activity.searchSource);
        if (activity.searchQuery.trim().isEmpty()) {
            activity.showStatus("搜索来源：" + site, true);
            return;
        }
        activity.resetSearchState();
        activity.runSearch(activity.searchQuery, 1, false, false, true);
    }

    // -- Song menu entries that ask first (报告问题): SongAction

    /**
     * A song menu entry that asks before it runs: the SongMenuClickListener code it runs (17
     * 报告问题), its label and its question.
     */
    public static final class SongAction {
        public final int code;
        public final String label;
        public final String question;

        public SongAction(int code, String label, String question) {
            this.code = code;
            this.label = label;
            this.question = question;
        }
    }

    /** What the song menu asks before the entry with code runs; null for an entry that runs at once. */
    public static SongAction songActionFor(int code, SongInfo song) {
        if (code == 17) {
            return new SongAction(code, "报告问题", "报告“" + PlaybackQueue.describeSong(song)
                    + "”无法播放或信息有误？问题会写入诊断日志，随下次上传发送。");
        }
        return null;
    }

    /**
     * Asks the action's question about song; its confirming button runs it (ConfirmClickListener4),
     * 取消 runs nothing.
     */
    public void confirmSongAction(SongInfo song, SongAction action) {
        if (song == null || action == null) return;
        dialogBuilder(contentList != null ? contentList : this).setTitle(action.label).setMessage(action.question)
                .setPositiveButton(action.label, new ConfirmClickListener4(song, action, this))
                .setNegativeButton("取消", null).show();
    }

    /** Runs a confirmed song action as the song menu runs its entries (SongMenuClickListener). */
    public static void handleSongAction(SongInfo song, SongAction action, MainActivity activity) {
        if (song == null || action == null || activity == null) return;
        ArrayList<Integer> codes = new ArrayList<>();
        codes.add(action.code);
        // Its place in the list the menu came from (the entries asked here use only the song).
        int position = indexInList(activity.menuList(), song);
        new SongMenuClickListener(activity, codes, song, position).onClick(null, 0);
    }
    // -- The artist menu (查看歌手; ItemMenuClickListener): 详细资料, or one section of the artist's page

    /**
     * An artist (or a site's user) as the artist menu shows it. id is the site's artist id, extId
     * its other id (QQ's mid); a count of 0 or less is unknown and not shown.
     */
    public static final class ArtistInfo {
        public String id = "";
        public String extId = "";
        public String source = "";
        public String name = "";
        public String intro = "";
        public String imageUrl = "";
        public int songCount;
        public int albumCount;
        public int mvCount;
        public int createdPlaylistCount;
        public int likedPlaylistCount;
        public long fanCount;
        public long followCount;
    }

    /** The artist of a song (or of an artist entry), as the artist menu takes it. */
    public static ArtistInfo artistInfoOf(SongInfo song) {
        ArtistInfo info = new ArtistInfo();
        if (song == null) return info;
        info.source = normalizeSource(song.source);
        info.id = isArtist(song) ? ApiClient.sectionId(song) : ApiClient.firstNonBlank(song.singerId, song.singerMid);
        info.extId = song.singerMid;
        info.name = ApiClient.firstNonBlank(song.singer, song.artist, song.author, isArtist(song) ? song.title : "");
        info.imageUrl = song.imageUrl;
        if (isArtist(song)) {
            info.intro = song.intro.trim();
            info.songCount = Math.max(0, song.totalCount);
        }
        return info;
    }

    /** Lists what the artist's page offers: 歌曲 (the newest first where the site has them), 专辑, 相似歌手, 详细资料. */
    public void showArtistMenu(ArtistInfo info) {
        if (info == null) return;
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        keys.add("songs");
        labels.add("歌曲");
        keys.add("albums");
        labels.add("专辑");
        keys.add("similar");
        labels.add("相似歌手");
        keys.add("info");
        labels.add("详细资料");
        dialogBuilder(contentList != null ? contentList : this).setTitle("歌手：" + orDefault(info.name, "未知"))
                .setItems(labels.toArray(new String[0]), new ItemMenuClickListener(this, keys, info, labels))
                .setNegativeButton("取消", null).show();
    }

    /** One section of an artist's page as a list entry (section songs, albums, similar, ...). */
    public static SongInfo createArtistSection(String id, String extId, String source, String section, String title) {
        SongInfo entry = new SongInfo();
        entry.source = normalizeSource(source);
        entry.kind = "artist";
        entry.resultType = "artist";
        entry.section = section == null ? "" : section;
        entry.id = id == null ? "" : id;
        entry.singerId = entry.id;
        entry.singerMid = extId == null ? "" : extId;
        entry.title = title == null ? "" : title;
        entry.name = entry.title;
        return entry;
    }

    /** What the rows of an artist section are: albums, artists (相似歌手), playlists, or songs. */
    public static String sectionResultType(String section) {
        switch (section == null ? "" : section) {
            case "albums":
                return "album";
            case "similar":
                return "artist";
            case "mvs":
                return "video";
            case "created_playlists":
            case "liked_playlists":
                return "playlist";
            default:
                return "song";
        }
    }

    /**
     * Opens page page of an artist section (createArtistSection) on the song list, as
     * loadSongList does for an album: its 歌曲 are the newest works where the site keeps them
     * (LatestWorksLoader), anything else the section of the site's artist page. autoPlay plays
     * row index once read; otherwise index (when not -1) is where the focus goes.
     */
    public void openEntry(final SongInfo entry, final int page, final boolean autoPlay, final int index) {
        if (entry == null) return;
        final int pageSize = 30;
        currentAlbum = entry;
        currentAlbumId = entry.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        pendingResume = null;
        showSongListPage(orDefault(entry.title, "歌手"));
        enableSongMenu();
        playlist = new ArrayList<>();
        playlistSize = 0;
        readSongList(entry, index, autoPlay, "读取失败：", () -> {
            if ("songs".equals(entry.section) && LatestWorksLoader.isLatestWorksRequest(entry)) {
                return LatestWorksLoader.loadLatestWorks(entry, page, pageSize);
            }
            return ApiClient.fetchListPage("type=" + ApiClient.encode(entry.kind) + "&source=" + ApiClient.encode(entry.source)
                    + "&section=" + ApiClient.encode(entry.section) + "&id=" + ApiClient.encode(ApiClient.sectionId(entry)),
                    entry.source, sectionResultType(entry.section), page, pageSize);
        });
    }

    // -- An option chosen in a list (ChoiceClickListener2, over AlbumPickClickListener's 选择所属专辑)

    /**
     * The row picked in choice's list becomes its selection: items and albums are the same rows
     * (AlbumPickClickListener lists the albums by name), so the album chosen is the one at that
     * row. A row outside the albums leaves the album as it was.
     */
    public static void applySelectedChoice(OptionChoice choice) {
        if (choice == null) return;
        if (choice.selected >= 0 && choice.selected < choice.albums.size()) choice.selectedAlbum = choice.selected;
    }
