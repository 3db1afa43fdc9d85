import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

    // ---- W1: the joining layer. The main menu's entries open their sections (openSectionPage,
    // which 01-launcher's openSection calls), the start of J1 (startApp, from onCreate), and the
    // activity callbacks the sections wait for: results of pickers and permission requests, the
    // clock's intents, the back key, and what happens when the screen comes and goes.

    /**
     * Screen numbers (currentScreen) of the sections whose openers set none of their own. They
     * only tell screens apart: work posted for a screen that was left compares them and stops.
     * NovelSearchPanel's own checks read 5 for its page.
     */
    public static final int NOVEL_SCREEN = 5;
    public static final int LIVE_SCREEN = 7;
    public static final int RADIO_SCREEN = 8;
    public static final int VIDEO_HOME_SCREEN = 20;
    public static final int AI_CHAT_SCREEN = 25;
    public static final int CLOCK_SCREEN = 26;

    /**
     * Opens the section behind a main-menu entry (MENU's keys; the 更多 menu and openSection(int)
     * come here too). Sections for the signed-in user only ask to log in first. Games and song
     * recognition are activities of their own; 直链工具 opens as a dialog over the menu.
     */
    public void openSectionPage(String key) {
        if (isFinishing() || isDestroyed()) return;
        String section = key == null ? "" : key;
        switch (section) {
            case "music":
                leaveCurrentScreen();
                showMusicSearch();
                break;
            case "video":
                leaveCurrentScreen();
                showVideoSection();
                break;
            case "live":
                // The live page's own check: a session and the phone it was opened with.
                if (currentUser().isEmpty()) {
                    showLoginRequired(this);
                    return;
                }
                leaveCurrentScreen();
                openLivePage();
                if (!isMainMenuShown()) enterSection(LIVE_SCREEN, null);
                break;
            case "radio":
                leaveCurrentScreen();
                openRadioPage();
                if (!isMainMenuShown()) enterSection(RADIO_SCREEN, null);
                break;
            case "novel": {
                leaveCurrentScreen();
                // The panel builds its page and shows it itself; its loads act while it is the
                // current panel on screen 5.
                NovelSearchPanel panel = new NovelSearchPanel(this);
                enterSection(NOVEL_SCREEN, panel);
                contentList = panel.resultList;
                break;
            }
            case "clock":
                leaveCurrentScreen();
                // The same page the clock's notifications open (handleClockIntent): -1 opens the
                // tab the user had last.
                timerPage = new TimerPage(this);
                enterSection(CLOCK_SCREEN, timerPage);
                timerPage.showTab(-1);
                break;
            case "ai": {
                if (!requireSignedIn()) return;
                leaveCurrentScreen();
                AiChatPage page = new AiChatPage(this, currentAccount());
                // Set before the list loads: the page's answers act only while it is the current panel.
                enterSection(AI_CHAT_SCREEN, page);
                page.showConversationList(0L, 0L, false);
                break;
            }
            case "aiaudio":
                // AI audio generation (J29, 94-s7): charged from the user's points.
                if (!requireSignedIn()) return;
                leaveCurrentScreen();
                showAiAudioPage();
                break;
            case "messages":
                if (!requireSignedIn()) return;
                leaveCurrentScreen();
                showSupportChat();
                break;
            case "vbus":
                // 声音巴士 has its own login (vbus.cc), which its page offers.
                leaveCurrentScreen();
                openVoiceBus();
                break;
            case "files":
                if (!requireSignedIn()) return;
                // The controller builds its dialog, shows it and reads the space and the files.
                new CloudFilesActivityController(this, currentAccount());
                break;
            case "recognize":
                launch(new Intent(this, SongRecognitionActivity.class), "听歌识曲");
                break;
            case "xiangqi":
                openXiangqi();
                break;
            case "doudizhu":
                openDoudizhu();
                break;
            case "account":
                leaveCurrentScreen();
                showAccountPage();
                break;
            case "settings":
                leaveCurrentScreen();
                showSettingsPage();
                break;
            default:
                logEvent(this, "unknown_section", "key=" + section);
                showMessage("此功能暂不可用。");
                break;
        }
    }

    /** True when someone is signed in; otherwise the user is asked to log in (and false). */
    boolean requireSignedIn() {
        if (!savedToken().isEmpty()) return true;
        showLoginRequired(this);
        return false;
    }

    /**
     * Before another section takes the screen: the page shown stops being the current panel (its
     * late answers are dropped) and a video still open is closed, since its page goes away.
     */
    void leaveCurrentScreen() {
        // The AI audio page's controller stops its status poll and playback (94-s7).
        if (currentPanel instanceof AudioTaskController) ((AudioTaskController) currentPanel).resetSession();
        currentPanel = null;
        // The timer page's activity report item ends with the page (94-s14).
        leaveReportedPage();
        if (videoActive || player != null) closeVideo();
    }

    /** A section's page is shown: its screen number and panel become the current ones. */
    void enterSection(int screen, Object panel) {
        currentScreen = screen;
        currentPanel = panel;
        screenSession.next();
    }

    /** Starts one of the app's own activities; says so when it cannot be opened. */
    void launch(Intent intent, String name) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logEvent(this, "launch_failed", name + ": " + describeError(e));
            showMessage("无法打开" + name + "。");
        }
    }

    /**
     * 中国象棋: the game's voice and board resources are checked (and downloaded when missing) in
     * the resource dialog (ResourceChecker with the xiangqi download of ProjectPickerCallbacks);
     * once they are in place the game starts with the reading settings (ActionRunnable2 kind 2).
     * Closing the dialog puts the focus back where it was.
     */
    public void openXiangqi() {
        final View anchor = getCurrentFocus();
        ResourceChecker.checkResources(this, "中国象棋", new ActionRunnable2(this, 2),
                new ProjectPickerCallbacks(this), () -> requestFocusFor(anchor));
    }

    /**
     * 斗地主: the game is for signed-in users; it opens with an access key bound to this sign-in
     * (DoudizhuAccessProvider checks every call of the game against it) and the reading settings
     * the game's speech takes over.
     */
    public void openDoudizhu() {
        if (!requireSignedIn()) return;
        String access = DoudizhuAccessProvider.grantAccess(this);
        if (access == null) {
            showLoginRequired(this);
            return;
        }
        android.content.SharedPreferences voice = getSharedPreferences("subtitle_voice", MODE_PRIVATE);
        launch(new Intent(this, DoudizhuUnityActivity.class)
                .putExtra("doudizhuAccess", access)
                .putExtra("speech_settings", SpeechPrefs.readSettings(voice))
                .putExtra("speech_rate_multiplier_index", app.core.MediaUtils.readRateMultiplierIndex(voice)), "斗地主");
    }

    /**
     * 视频: the video sites in the user's site order (设置 → 站点排序); choosing one opens its
     * catalog. 我看的 and 下载记录 (the episode downloads) are reached from here too.
     */
    public void showVideoSection() {
        LinearLayout buttons = showListScreen(VIDEO_HOME_SCREEN, "视频");
        currentSection = 0;
        final ArrayList<String> keys = new ArrayList<>();
        for (String site : siteKeys(false)) {
            if (isSupportedVideoSource(site) && !keys.contains(site)) keys.add(site);
        }
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(siteLabels(keys.toArray(new String[0]), false)));
        ListView list = contentList;
        list.setContentDescription("视频来源");
        list.setAdapter(new PlaylistAdapter(this, rows, false));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < keys.size()) openVideoCatalog(keys.get(position));
        });
        // B站 search (75-v1), besides the sites' catalogs.
        addListButton(buttons, "搜索", v -> showVideoSearch());
        addListButton(buttons, "我看的", v -> showWatchHistory());
        addListButton(buttons, "我的收藏", v -> openFavorites(null, null));
        addListButton(buttons, "下载记录", v -> showDownloadRecords(""));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        showStatus(keys.isEmpty() ? "暂无可用的视频来源。" : "请选择视频来源，共" + keys.size() + "个。", false);
    }

    // ---- J1: the start

    /**
     * What onCreate runs once the main menu is built: a clock intent that started the activity
     * opens 好追时钟, and the release update configuration is read (off the main thread, within
     * 10 s) for the agreement step, which is then started with it (an empty configuration when it
     * could not be read); the rest of the start follows the agreement (continueAfterAgreement).
     */
    public void startApp() {
        handleClockIntent(getIntent());
        Thread reader = new Thread(() -> {
            ConfigParser config = null;
            try {
                Object result = new UpdateFetcher(new androidx.core.view.n_2(0), updateConfigUrl,
                        System.nanoTime() + TimeUnit.SECONDS.toNanos(10)).call();
                if (result instanceof UpdateResult) config = ((UpdateResult) result).config;
            } catch (Exception e) {
                logEvent(this, "startup_config_failed", describeError(e));
            }
            final ConfigParser read = config == null ? new ConfigParser() : config;
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) startAgreementCheck(read);
            });
        }, "startup-config");
        reader.setDaemon(true);
        reader.start();
    }

    // ---- The screen comes and goes (90-r01's onResume/onPause call these)

    /**
     * The activity is in front again: the session heartbeat runs again, a due diagnostic upload
     * starts, support's messages on the 消息 page count as read, and an open permission page
     * checks what the user allowed meanwhile (its rows, and the item last asked for).
     */
    public void onScreenResumed() {
        mainHandler.post(heartbeatTicker);
        startDiagnosticUpload();
        markChatRead();
        PermissionPanel panel = activePermissionPanel;
        if (panel != null) {
            panel.runPendingCallbacks();
            if (panel.statusSource != null) panel.refreshStatus();
        }
    }

    /** The activity left the front: the heartbeat waits until it comes back (it beats only while seen). */
    public void onScreenPaused() {
        mainHandler.removeCallbacks(heartbeatTicker);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(heartbeatTicker);
        stopChatPolling();
        // The players and the sensor listener would outlive the screen otherwise.
        closeVideo();
        endVideo();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleClockIntent(intent);
    }

    // ---- Results of what the sections opened

    /**
     * Each picker result goes to the section that opened the picker, by its request code: 7431 the
     * timer sound (70-c2), 7307 直链工具 upload (92-r02), 7301 声音巴士 audio (97-p4), 7303 the AI
     * chat image, 7304 the AI audio reference (94-s7), 7422 the local novel import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (handleTimerSoundResult(requestCode, resultCode, data)) return;
        if (handleFilePickerResult(requestCode, resultCode, data)) return;
        if (handleUploadPickResult(requestCode, resultCode, data)) return;
        if (handleImagePickResult(requestCode, resultCode, data)) return;
        if (handleLocalPickResult(requestCode, resultCode, data)) return;
        if (handleAudioReferenceResult(requestCode, resultCode, data)) return;
        handleNovelImportResult(requestCode, resultCode, data);
    }

    /**
     * The image picker of the AI chat (request 7303, AttachClickListener): the image goes to the
     * chat page that opened it, which checks it is still on the same conversation; a cancelled
     * pick (null) clears the page's waiting state.
     */
    public boolean handleImagePickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7303) return false;
        if (!(currentPanel instanceof AiChatPage)) return true;
        ((AiChatPage) currentPanel).loadImage(resultCode == RESULT_OK && data != null ? data.getData() : null);
        return true;
    }

    /**
     * The document picker of 导入本地小说 (request 7422, ClickHandler2 kind 1): the pick goes to the
     * import the novel page set up (UriSelectHandler), once; the page may start another pick after.
     */
    public boolean handleNovelImportResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7422) return false;
        if (!(currentPanel instanceof NovelSearchPanel)) return true;
        NovelSearchPanel panel = (NovelSearchPanel) currentPanel;
        UriSelectHandler pick = panel.cacheStore;
        panel.cacheStore = null;
        if (pick != null && resultCode == RESULT_OK && data != null && data.getData() != null) pick.accept(data.getData());
        return true;
    }

    /**
     * Permission answers. Every permission asked is noted in permission_requests (the permission
     * page tells from it that the system will not ask again); 6321 is the permission page's
     * request, whose page shows the outcome; STORAGE_REQUEST_CODE the download folder's.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null || permissions.length == 0) return;
        android.content.SharedPreferences.Editor asked = getSharedPreferences("permission_requests", MODE_PRIVATE).edit();
        for (String permission : permissions) asked.putBoolean(permission, true);
        asked.apply();
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == 6321) {
            PermissionPanel panel = activePermissionPanel;
            if (panel != null) {
                String pending = panel.pendingPermission;
                panel.pendingPermission = null;
                panel.runPendingCallbacks();
                panel.finishPermission(pending != null ? pending : permissions[0]);
            } else {
                showMessage(granted ? "已允许权限。" : "未允许权限，可在设置的权限设置中再次设置。");
            }
        } else if (requestCode == STORAGE_REQUEST_CODE) {
            showMessage(granted ? "已允许文件访问，请重新操作。" : "未允许文件访问，无法使用下载文件夹。");
        }
    }

    // ---- The back key

    /**
     * Back closes the top in-screen dialog (AppDialog.onBackPressed: its key listener, then cancel
     * when allowed); on a screen it goes back as the screen's own 返回 does (an AI conversation
     * goes back to the conversation list); on the main menu the activity goes as usual.
     */
    @Override
    public void onBackPressed() {
        AppDialog top = dialogStack.top();
        if (top != null) {
            top.onBackPressed();
            return;
        }
        if (!isMainMenuShown()) {
            leaveScreen();
            return;
        }
        super.onBackPressed();
    }

    /** The launcher's own screen (the main menu) is the content shown. */
    public boolean isMainMenuShown() {
        View launcherRoot = content == null ? null : (View) content.getParent();
        return launcherRoot != null && launcherRoot.getParent() != null;
    }

    /**
     * Leaves the screen shown: a conversation of the AI chat goes back to its list; a screen with a
     * 返回 button goes back as that button does (a video closes its player, a list goes to the
     * page before); a page without one (小说, 时钟, the AI conversation list) returns to the menu.
     */
    public void leaveScreen() {
        if (currentPanel instanceof AiChatPage) {
            AiChatPage page = (AiChatPage) currentPanel;
            if (page.conversationId > 0 && !page.busy) {
                page.showConversationList(0L, page.conversationId, false);
                return;
            }
        }
        Button back = findBackButton(findViewById(android.R.id.content));
        if (back != null) {
            back.performClick();
            return;
        }
        leaveCurrentScreen();
        returnToMainMenu();
    }

    /**
     * The 返回 button of a screen: a visible, enabled button reading 返回 (else one starting with
     * 返回, like 返回主菜单); lists' rows are not searched. Null when the screen has none.
     */
    public static Button findBackButton(View root) {
        ArrayList<Button> found = new ArrayList<>();
        collectBackButtons(root, found);
        for (Button button : found) {
            if ("返回".contentEquals(button.getText())) return button;
        }
        return found.isEmpty() ? null : found.get(0);
    }

    static void collectBackButtons(View view, ArrayList<Button> found) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            CharSequence text = ((Button) view).getText();
            if (view.isEnabled() && text != null && text.toString().startsWith("返回")) found.add((Button) view);
            return;
        }
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectBackButtons(group.getChildAt(i), found);
        }
    }
