import android.widget.ListView;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.view.WindowInsetsController;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import org.json.JSONObject;

    // ---- Section 93 (P3): settings, start and clock members for the files that come in right
    // after the cycle (the 好追时钟 settings page, site order, dark mode, startup maintenance and
    // the release check, the announcement board).

    // -- 好追时钟 settings page (AlarmSettingsCallback builds it; see 70-c2.wip openClockSettings)

    /** The page's buttons: 整点报时, 手动报时方式 and, while that is 快捷键报时, the key gesture. */
    public Button modeButton;
    public Button manualButton;
    public Button shortcutButton;
    /**
     * Which of the page's buttons takes the focus when the page is built next (2 manual mode,
     * 3 shortcut, else the 整点报时 button); used once. Set by a choice made from the page, which
     * rebuilds it, so the user stays where they were.
     */
    public int pendingFocus;
    /**
     * A line the clock settings page shows under its controls until it changes (an asset download
     * that ended, a failed apply); kept here so that a rebuilt page shows it again.
     */
    public String statusSource = "";

    /**
     * The check the settings page's controls run before acting: the page is still the one on
     * screen, for the same login and session as when it was built.
     */
    public StateValidator getAlarmController() {
        return new StateValidator(this, settingsPanel, AccountStore.currentUserId(this), SessionManager.generation, 0);
    }

    /** A page title: heading for screen readers, in the title colour. */
    public void styleTitle(TextView title) {
        styleView(title);
        title.setTextColor(titleTextColor());
        title.setAccessibilityHeading(true);
    }

    /** The colour of titles: white on black in dark mode, a dark blue on the light background. */
    public int titleTextColor() {
        return blackWhiteMode ? 0xffffffff : 0xff0b3d91;
    }

    /**
     * Shows a full-screen page (showPage) and makes it the screen's content root, so the guards of
     * its controls (StateValidator kind 0) see it as the page on screen.
     */
    public void showPanel(View page, boolean focusFirst, boolean announce) {
        contentRoot = page;
        screenSession.next();
        showPage(page, focusFirst, announce);
    }

    /**
     * Shows or hides a page for sight and for screen readers alike; a hidden page keeps its
     * state and comes back as it was.
     */
    public static void setPanelVisible(View panel, boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        panel.setImportantForAccessibility(visible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * A report-hour row of the clock settings page: its label ("报时开始时间：08:00") and the hour
     * button. Tapping the button lists the 24 hours, swiping up or down on it steps the hour;
     * either saves the new hour (ReportTimeCallback) while the page is still current.
     */
    public HourPickerButton addTimeRow(LinearLayout content, String title, boolean isStart, int hour) {
        TextView label = new TextView(this);
        label.setText(title + "：" + String.format(java.util.Locale.US, "%02d:00", hour));
        styleView(label);
        content.addView(label, new LinearLayout.LayoutParams(-1, -2));
        HourPickerButton button = new HourPickerButton(this);
        // Set before the callback, so showing the stored hour saves nothing.
        button.setHourQuietly(hour);
        StateValidator guard = getAlarmController();
        button.callback = new ReportTimeCallback(this, guard, label, title, isStart);
        button.setOnClickListener(new ActionClickListener5(this, guard, title, button));
        bindSelection(button, new SwitchAdapterCallback(guard, button));
        AccessibilityHelper.bindLabel(label, button, title);
        styleView(button);
        content.addView(button, new LinearLayout.LayoutParams(-1, dp(48)));
        return button;
    }

    /**
     * The key gesture of 快捷键报时 (the 快捷动作 button, or 快捷键报时 chosen as the manual mode):
     * lists SHORTCUT_ACTIONS with the stored one selected; the choice applies manual mode
     * "shortcut" with it (ShortcutKeyHandler mode 1), and the page keeps the focus on that button.
     */
    public void openShortcutSettings() {
        String[] labels = {"长按音量加报时", "长按音量减报时", "双击音量加报时", "双击音量减报时"};
        ClockSettingsStore.ClockSettings settings = ClockSettingsStore.loadSettings(this);
        int selected = -1;
        for (int i = 0; i < SHORTCUT_ACTIONS.length; i++) {
            if (SHORTCUT_ACTIONS[i].equals(settings.shortcutAction)) selected = i;
        }
        pendingFocus = 3;
        View anchor = shortcutButton != null ? shortcutButton : manualButton;
        showChoiceDialog("快捷动作", labels, selected, anchor, new ShortcutKeyHandler(this, 1));
    }

    // -- saves from the clock settings page (ClockSaveCallback)

    /** Saves of the clock settings not finished yet; the page says 已保存 only at zero. */
    public int pendingClockSaves;
    /** Raised by each successful save, so what was read before it is known to be old. */
    public int clockSettingsVersion;
    /** Raised by each edit on the clock settings page; a save reports back only to its own edit. */
    public int clockEditGeneration;

    /**
     * Tells on the settings page whether every change is saved: its state description (read by
     * screen readers with the page) is 正在保存 while saves are under way.
     */
    public static void updateSaveIndicator(LinearLayout panel, boolean saved) {
        if (panel == null) return;
        panel.setStateDescription(saved ? "已保存" : "正在保存");
    }

    /** Reads the saved clock settings again and shows them, rebuilding the settings page when it is shown. */
    public void refreshClockSettings() {
        clockSettings = ClockSettingsStore.loadSettings(this);
        if (isClockPageShown()) openClockSettings();
    }

    // -- 权限 requests made from a page (AllowExactAlarmClickListener)

    /**
     * Asks for a permission: exact alarms (and a status that names no runtime permission) go to
     * the system page where the user allows them; other permissions to the system dialog
     * (request 6321, the permission page's). The page re-checks its state when the user comes
     * back.
     */
    public void requestPermission(String permission) {
        if (permission == null || permission.isEmpty()) return;
        if (permission.startsWith("android.permission.") && !android.Manifest.permission.SCHEDULE_EXACT_ALARM.equals(permission)) {
            requestPermissions(new String[]{permission}, 6321);
            return;
        }
        // Exact alarms have no dialog: the system page for this app is the only way to allow them.
        Intent intent = android.os.Build.VERSION.SDK_INT >= 31
                ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            showMessage("无法打开系统设置，请在系统设置的应用详情中允许。");
        }
    }

    // -- sections by their place in the main menu (ActionClickListener3 kind 2)

    /** Opens the main-menu entry at this position (MENU order); nothing for a position outside it. */
    public void openSection(int index) {
        if (index < 0 || index >= MENU.length) return;
        openSection(MENU[index][1]);
    }

    // -- dark mode (DarkModeListener)

    /**
     * Brings the window's own parts to the theme just set: the system bars take the screen
     * background, with dark icons on the light theme and light icons in dark mode.
     */
    public void refreshActivityTheme() {
        android.view.Window window = getWindow();
        if (window == null) return;
        window.setStatusBarColor(backgroundColor());
        window.setNavigationBarColor(backgroundColor());
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            controller.setSystemBarsAppearance(blackWhiteMode ? 0 : light, light);
        }
    }

    // -- 站点排序 (SiteOrderDialogListener, SortSaveClick)

    /** The signed-in user's site order store (guest's while signed out). */
    public SourceOrderStore getSourceOrderStore() {
        return new SourceOrderStore(getSharedPreferences("jalnevia_settings", MODE_PRIVATE), AccountStore.currentUserId(this));
    }

    /**
     * The sites of 好听 (music: true) or 好追 (video) in the user's order: the saved order first,
     * then the sites it does not name yet, in the app's own order.
     */
    public String[] siteKeys(boolean music) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        try {
            for (String id : getSourceOrderStore().getSourceIds(music ? "music" : "video")) keys.add(id);
        } catch (IllegalStateException e) {
            logEvent(this, "source_order_read_failed", describeError(e));
        }
        if (music) {
            keys.addAll(ApiClient.LIST_SOURCES);
        } else {
            for (Object key : VideoUrlUtil.SOURCE_DOMAINS.keySet()) keys.add((String) key);
        }
        return keys.toArray(new String[0]);
    }

    /** The names the sites are shown under, in the order of sources. */
    public static String[] siteLabels(String[] sources, boolean music) {
        String[] labels = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            String label;
            if (music) {
                label = DownloadPaths.sourceName(sources[i]);
                // sourceDisplayName names only the music platforms; the others show their key.
                if ("好听".equals(label) && !"haoting".equals(sources[i])) label = sources[i];
            } else {
                // The video site names live in VideoUrlUtil.sourceLabel, which reads them from an
                // address's source parameter.
                try {
                    label = VideoUrlUtil.sourceLabel(new JSONObject().put("detailUrl", "https://203.0.113.10/?source=" + Uri.encode(sources[i])));
                } catch (org.json.JSONException e) {
                    label = sources[i];
                }
                if ("视频".equals(label)) label = sources[i];
            }
            labels[i] = label;
        }
        return labels;
    }

    /**
     * Shows the saved site order again after it changed: the open list screen redraws (its rows
     * follow the order), and with announce the screen reader hears the new order.
     */
    public void refreshSortView(boolean announce) {
        refreshContent();
        // SortSaveClick calls this after saving: the new order goes to the server (94-s18).
        syncSourceOrder();
        if (announce) {
            String[] music = siteLabels(siteKeys(true), true);
            announce("好听站点顺序：" + String.join("，", music));
        }
    }

    // -- startup maintenance (StartupMaintenanceTask): runs once per start on a worker thread

    /** Guards the history files (我看的 and 我听的 stores and the legacy play history) for the maintenance. */
    public final Object historyLock = PlaybackProgressStore.LOCK;
    /**
     * Set for a start without a signed-in user: the legacy play history then stays where it is,
     * since its records belong to an account.
     */
    public boolean legacyMigrationDisabled;
    /** Set while the maintenance of this start runs; cleared by finishStartupMaintenance. */
    public volatile boolean startupMaintenanceRunning;

    /** Starts the maintenance of this start once (the start path calls it after the agreement). */
    public void startStartupMaintenance() {
        if (startupMaintenanceRunning) return;
        startupMaintenanceRunning = true;
        legacyMigrationDisabled = ListenProgressStore.readOwner(this).isEmpty();
        Thread thread = new Thread(new StartupMaintenanceTask(this), "startup-maintenance");
        thread.setDaemon(true);
        thread.start();
    }

    /** The folder of the history files ("好追" under the app's files, where WatchProgressStore keeps its own). */
    public File historyDir() {
        return new File(getFilesDir(), "好追");
    }

    /**
     * The signed-in user's 我看的 records (WatchProgressStore), for the maintenance; none while
     * signed out or when the store cannot be read.
     */
    public ArrayList<ListenItem> loadRecentListenItems() {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return new ArrayList<>();
        try {
            return new WatchProgressStore(this, owner).loadItems();
        } catch (RuntimeException e) {
            logEvent(this, "history_load_failed", describeError(e));
            return new ArrayList<>();
        }
    }

    /** Writes the 我看的 records back (the store queues what changed for the sync). */
    public void saveRecentListenItems(ArrayList<ListenItem> items) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return;
        try {
            new WatchProgressStore(this, owner).saveItems(items);
        } catch (RuntimeException e) {
            logEvent(this, "history_save_failed", describeError(e));
        }
    }

    /**
     * Whether a history item is an online one (a listening record's music:// address or a web
     * address) rather than a local file, whose saved media address may no longer play.
     */
    public static boolean isOnlineItem(ListenItem item) {
        if (item == null) return false;
        String url = orDefault(item.url, "").trim().toLowerCase(java.util.Locale.ROOT);
        String link = orDefault(item.link, "").trim().toLowerCase(java.util.Locale.ROOT);
        return url.startsWith("music://") || url.startsWith("http://") || url.startsWith("https://")
                || link.startsWith("http://") || link.startsWith("https://");
    }

    /**
     * The legacy play history (好追/play_history.json, or the older copy kept in the settings);
     * "[]" when there is none. Throws when the file is there but cannot be read.
     */
    public String readLegacyHistoryJson() throws IOException {
        File file = new File(historyDir(), "play_history.json");
        if (file.exists() || new File(file + ".bak").exists()) {
            String text = WatchProgressStore.readAll(new AtomicFile(file));
            return text == null || text.isEmpty() ? "[]" : text;
        }
        String stored = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("play_history_json", "[]");
        return stored == null || stored.isEmpty() ? "[]" : stored;
    }

    /**
     * Adds records to target: a record whose key (else its song) is there already replaces it when
     * it is newer, others are appended.
     */
    public static void mergeRecords(ArrayList<ListenRecord> target, ArrayList<ListenRecord> records) {
        for (ListenRecord record : records) {
            if (record == null) continue;
            String key = record.key.isEmpty() ? record.source + "|" + record.videoTitle : record.key;
            int at = -1;
            for (int i = 0; i < target.size(); i++) {
                ListenRecord other = target.get(i);
                String otherKey = other.key.isEmpty() ? other.source + "|" + other.videoTitle : other.key;
                if (otherKey.equals(key)) {
                    at = i;
                    break;
                }
            }
            if (at < 0) target.add(record);
            else if (record.updatedAt >= target.get(at).updatedAt) target.set(at, record);
        }
    }

    /** Writes text as the whole file, atomically (the old file stays on failure); false on failure. */
    public static boolean writeTextFile(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) return false;
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
            return true;
        } catch (IOException e) {
            if (out != null) atomic.failWrite(out);
            return false;
        }
    }

    /** The end of the maintenance (on its thread): the history screens shown are read again. */
    public void finishStartupMaintenance() {
        startupMaintenanceRunning = false;
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) refreshContent();
        });
    }

    // -- the release check of the start (StartupCheckRunnable)

    /** The release update configuration (UpdateFetcher reads it; the stub serves it on the update host). */
    public static final String updateConfigUrl = "https://updates.example/jalnevia_update/latest.json";

    /** What a read of the release update configuration gave (UpdateFetcher). */
    public static final class UpdateResult {
        public ConfigParser config;
    }

    /** Guards startupCheckRunning: one release check at a time. */
    public final Object startupCheckLock = new Object();
    public boolean startupCheckRunning;
    /** The newest release the start's check found; null until a check succeeded. */
    public volatile ConfigParser latestRelease;
    /** The release the user was last told about in this run, so it is said once. */
    public int notifiedReleaseCode;

    /**
     * Starts the release check of the start on a worker thread, unless one is running. Its end
     * (StartupCheckRunnable) tells of a newer release once the start is through and the screen is
     * idle.
     */
    public void startStartupCheck() {
        synchronized (startupCheckLock) {
            if (startupCheckRunning) return;
            startupCheckRunning = true;
        }
        Thread thread = new Thread(new StartupCheckRunnable(this), "startup-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads the release update configuration (on the calling worker thread, within 15 s) into
     * latestRelease. A failed read is logged and leaves the last answer as it was.
     */
    public static void runStartupCheck(MainActivity activity) {
        try {
            long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(15);
            Object result = new UpdateFetcher(new androidx.core.view.n_2(0), updateConfigUrl, deadline).call();
            if (result instanceof UpdateResult && ((UpdateResult) result).config != null) {
                activity.latestRelease = ((UpdateResult) result).config;
            }
        } catch (Exception e) {
            logEvent(activity, "startup_update_check_failed", describeError(e));
        }
    }

    /**
     * The check's answer, on the main thread while the screen is idle: a newer release than the
     * installed one is told once (one that must be installed says so).
     */
    public void runDeferredCheck() {
        ConfigParser release = latestRelease;
        int installed = currentVersionCode();
        if (release == null || !release.isValid() || release.versionCode <= installed
                || release.versionCode == notifiedReleaseCode) return;
        // The start already told of the release its configuration named (continueAfterAgreement).
        if (startupConfig != null && startupConfig.isValid() && startupConfig.versionCode >= release.versionCode) return;
        notifiedReleaseCode = release.versionCode;
        String name = release.versionName.isEmpty() ? String.valueOf(release.versionCode) : release.versionName;
        showMessage(release.minVersionCode > installed
                ? "发现必须安装的新版本 " + name + "，请在设置中更新后继续使用。"
                : "发现新版本 " + name + "，可在设置中更新。");
    }

    // -- the announcement board (AnnouncementLoader2 starts each read, AnnouncementLoader shows it)

    /**
     * Opens the announcement board: the announcements as a list (ended ones marked), a 刷新
     * button and a status line. Tapping an announcement reads it again and shows its text with
     * its link buttons; closing that returns to the same row. The newest id seen is kept, so the
     * start opens the board only when something new came.
     */
    public void showAnnouncementBoard() {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout layout = ai.onnxruntime.b_2.e(this, 1);
        TextView status = new TextView(this);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(status);
        layout.addView(status);
        Button refresh = new Button(this);
        refresh.setText("刷新");
        layout.addView(refresh, new LinearLayout.LayoutParams(-1, -2));
        ListView list = new ListView(this);
        layout.addView(list, new LinearLayout.LayoutParams(-1, dp(360)));
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "公告";
        builder.view = layout;
        AppDialog dialog = new AppDialog(builder);
        // Shared with the loader and its main-thread end: the read in flight, the latest read's
        // number, the selected row and the announcements shown.
        boolean[] loading = {false};
        int[] requestCounter = {0};
        int[] selectedIndex = {-1};
        ArrayList<Notice> announcements = new ArrayList<>();
        AnnouncementLoader2 loader = new AnnouncementLoader2(loading, dialog, refresh, list, status,
                requestCounter, selectedIndex, announcements, new androidx.core.view.n_2(1), mainHandler, this);
        refresh.setOnClickListener(v -> loader.accept(0L));
        // A row records its place, then its positive id reads that one announcement and opens it.
        list.setOnItemClickListener(new ItemClickListener4(selectedIndex, loader, announcements, 0));
        dialog.show();
        loader.accept(0L);
    }

    /**
     * The start's look at the board (after the agreement): reads it in the background and opens
     * it when it has an announcement newer than the newest one shown before. A failed read says
     * nothing; the board can still be opened from 设置.
     */
    public void checkAnnouncements() {
        final android.content.SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        Thread thread = new Thread(() -> {
            long newest = 0L;
            try {
                for (Object item : new androidx.core.view.n_2(1).h(0L)) {
                    Notice notice = (Notice) item;
                    boolean ended = notice.endTime > 0 && notice.endTime < System.currentTimeMillis() / 1000;
                    if (!ended) newest = Math.max(newest, notice.id);
                }
            } catch (Exception e) {
                logEvent(this, "announcement_check_failed", describeError(e));
                return;
            }
            if (newest <= prefs.getLong("announcement_seen_id_v1", 0L)) return;
            final long seen = newest;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                prefs.edit().putLong("announcement_seen_id_v1", seen).apply();
                showAnnouncementBoard();
            });
        }, "announcement-check");
        thread.setDaemon(true);
        thread.start();
    }

    // -- 设置 (J2): the settings page

    /**
     * The settings page: dark mode, focus memory, what playing over mobile data does, the download
     * folder, how song downloads are filed, the site order, the permission page, system casting, the subtitle
     * component, the automatic diagnostic upload, the announcement board, the agreement and about.
     * Each control saves at once through its own listener and says so.
     */
    public void showSettingsPage() {
        if (isFinishing() || isDestroyed()) return;
        currentScreen = 4;
        currentSection = 0;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(18), dp(12), dp(8));
        TextView title = new TextView(this);
        title.setText("设置");
        title.setTextSize(24.0f);
        title.setGravity(android.view.Gravity.CENTER);
        styleTitle(title);
        page.addView(title, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);

        android.widget.CheckBox darkMode = new android.widget.CheckBox(this);
        darkMode.setText("深色模式");
        darkMode.setChecked(blackWhiteMode);
        form.addView(darkMode, new LinearLayout.LayoutParams(-1, dp(48)));

        android.widget.CheckBox focusMemory = new android.widget.CheckBox(this);
        focusMemory.setText("焦点记忆");
        focusMemory.setChecked(focusTracker.enabled);
        form.addView(focusMemory, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView focusNote = new TextView(this);
        focusNote.setText("返回列表时回到上次所在的位置。");
        form.addView(focusNote);
        // The explanation is read with the box's name; it is set again after each change.
        app.core.TimeoutTask focusNoteTask = new app.core.TimeoutTask(focusNote, "焦点记忆", 28);
        focusNoteTask.run();
        boolean[] focusSuppress = {false};
        focusMemory.setOnCheckedChangeListener(new FocusMemoryToggleListener(focusSuppress, this, focusMemory, focusNoteTask));

        Button mobileData = addButton(form, "");
        Runnable mobileRefresh = () -> {
            int policy = MobileDataGuard.getMobileDataPolicy(this);
            mobileData.setText("数据流量播放：" + MobileDataGuard.switchModeLabels[policy]);
            mobileData.setContentDescription(mobileData.getText() + "。" + MobileDataGuard.switchModeHints[policy]);
        };
        mobileRefresh.run();
        SelectionItems mobileChoices = new SelectionItems(this, new SettingSaveConsumer(this, mobileRefresh, 0));
        bindSelection(mobileData, mobileChoices);
        mobileData.setOnClickListener(v -> showChoiceDialog("数据流量播放", MobileDataGuard.switchModeLabels,
                mobileChoices.getSelectedIndex(), v, mobileChoices::onItemSelected));

        Button folder = addButton(form, "");
        showDownloadFolderLabel(folder);
        folder.setOnClickListener(v -> changeDownloadFolder(folder));
        Button archive = addButton(form, "歌曲下载归档方式");
        archive.setOnClickListener(new ActionClickListener3(this, 0));
        Button siteOrder = addButton(form, "站点排序");
        siteOrder.setOnClickListener(new MenuClickListener(this, 0));
        Button permissions = addButton(form, "权限设置");
        permissions.setOnClickListener(new MenuClickListener(this, 1));
        Button cast = addButton(form, "系统投屏");
        cast.setOnClickListener(new CastSettingsClickListener(this));
        Button subtitle = addButton(form, "下载字幕所需模型");
        subtitle.setOnClickListener(new ActionClickListener3(this, 1));
        Button diagnosticOn = addButton(form, "开启自动上传诊断日志");
        diagnosticOn.setOnClickListener(v -> {
            new ModeToggleListener(this, true).onClick(v);
            showMessage("已开启自动上传诊断日志。");
        });
        Button diagnosticOff = addButton(form, "关闭自动上传诊断日志");
        diagnosticOff.setOnClickListener(v -> {
            new ModeToggleListener(this, false).onClick(v);
            showMessage("已关闭自动上传诊断日志。");
        });
        Button board = addButton(form, "公告");
        board.setOnClickListener(v -> showAnnouncementBoard());
        // The start's word of a new release sends the user here ("可在设置中更新").
        Button update = addButton(form, "检查更新");
        update.setOnClickListener(v -> checkForUpdate());
        // Hidden until the server lets this account into the beta (BetaUpdater checks on attach).
        Button beta = addButton(form, "新版尝鲜");
        new BetaUpdater(this, beta, new ActivityBetaHost(this, currentUser()));
        Button agreement = addButton(form, "用户协议");
        agreement.setOnClickListener(new MenuClickListener(this, 2));
        Button about = addButton(form, "关于");
        about.setOnClickListener(new MenuClickListener(this, 3));
        Button back = addButton(form, "返回");
        back.setOnClickListener(v -> returnToMainMenu());

        // The switch restyles the page's own controls directly; the flag tells that it changed.
        boolean[] themeChanged = {false};
        darkMode.setOnCheckedChangeListener(new DarkModeListener(this, themeChanged, page, darkMode, focusMemory,
                title, mobileData, archive, back));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form, new android.widget.FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        styleTree(page);
        title.setTextColor(titleTextColor());
        showPanel(page, true, true);
    }

    // -- opening the 好追时钟 settings page (what 70-c2's openClockSettings should run once this
    // section is in: `loadClockSettingsPage();`)

    /**
     * Opens the 好追时钟 settings page: a page saying it is reading the settings (with 重试 when
     * that fails) is shown at once, the signed-in user's clock store is loaded, and
     * AlarmSettingsCallback then builds the settings into settingsPanel. A newer opening makes
     * the result of an older one be dropped (activeRequestId, clockSettingsTarget).
     */
    public void loadClockSettingsPage() {
        if (isFinishing() || isDestroyed()) return;
        int request = ++activeRequestId;
        int generation = ++clockSettingsTarget;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(18), dp(12), dp(8));
        TextView title = new TextView(this);
        title.setText("好追时钟设置");
        title.setTextSize(24.0f);
        title.setGravity(android.view.Gravity.CENTER);
        styleTitle(title);
        page.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView status = new TextView(this);
        status.setText("正在读取报时设置…");
        styleView(status);
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));
        Button retry = addButton(page, "重试");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> loadClockSettingsPage());
        Button back = addButton(page, "返回");
        // Back to the clock (its 设置 tab, where 报时设置 was chosen), as the built page's 返回 goes.
        back.setOnClickListener(v -> openSectionPage("clock"));
        settingsPanel = page;
        showPanel(page, true, false);
        AccountStore.withInstance(this, new AlarmSettingsCallback(this, request, generation, page, new boolean[]{false},
                AccountStore.currentUserId(this), SessionManager.generation, status, retry), false);
    }

    /**
     * Puts the stored settings that live in memory into force at the start: focus memory
     * (jalnevia_settings focus_memory_enabled, which FocusMemoryToggleListener writes; off unless
     * switched on).
     */
    public void applyStoredSettings() {
        focusTracker.setActive(getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("focus_memory_enabled", false));
    }
