package com.jalnevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import app.callback.PlayerHolder;
import app.callbacks.TaskWrapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The launcher: builds its screen in code and shows the main menu that opens every section. */
public final class MainActivity extends Activity {
    public static final String TAG = "Jalnevia";

    public boolean blackWhiteMode;
    public LinearLayout content;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        blackWhiteMode = prefs.getBoolean("black_white_mode", false);
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(blackWhiteMode ? R.style.Theme_JalneViaReader_Blackwhite : R.style.Theme_JalneViaReader);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor()));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        scroll.addView(content);
        setContentView(scroll);
        showMainMenu();
        startApp();
    }

    public int backgroundColor() {
        return blackWhiteMode ? 0xff000000 : 0xfff6f7fb;
    }

    public int textColor() {
        return blackWhiteMode ? 0xffffffff : 0xff171a1f;
    }

    public int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /** Clears the screen and shows the main menu: one button a section. */
    public void showMainMenu() {
        content.removeAllViews();
        // The window title is the app's again (a video page puts its own there: refreshHeader).
        setTitle(R.string.app_name);
        TextView title = addLabel(getString(R.string.app_name));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setAccessibilityHeading(true);
        statusView = addLabel("");
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        for (String[] section : MENU) {
            addButton(section[0], v -> openSection(section[1]));
        }
    }

    /** Sections in the order of the main menu: label, then the key openSection takes. */
    static final String[][] MENU = {
            {"音乐", "music"}, {"视频", "video"}, {"直播", "live"}, {"电台", "radio"},
            {"小说", "novel"}, {"时钟与计时", "clock"}, {"AI 聊天", "ai"}, {"AI 音频", "aiaudio"}, {"消息", "messages"},
            {"声音巴士", "vbus"}, {"直链工具", "files"}, {"听歌识曲", "recognize"},
            {"中国象棋", "xiangqi"}, {"斗地主", "doudizhu"}, {"我的账号", "account"},
            {"设置", "settings"},
    };

    /** Opens the section behind a main-menu entry. */
    public void openSection(String key) {
        openSectionPage(key);
    }

    public TextView addLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(textColor());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setPadding(0, dp(6), 0, dp(6));
        content.addView(label);
        return label;
    }

    public Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setOnClickListener(listener);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Shows a message in the status line and as a toast; screen readers announce both. */
    public void showMessage(String message) {
        if (statusView != null) {
            statusView.setText(message);
            // As showStatus: the description goes with the text, so an earlier one is not read instead.
            statusView.setContentDescription(message);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---- The main menu's entries open their sections (openSectionPage,
    // which openSection calls), the app's start (startApp, from onCreate), and the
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
                // AI audio generation: charged from the user's points.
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
        // The AI audio page's controller stops its status poll and playback.
        if (currentPanel instanceof AudioTaskController) ((AudioTaskController) currentPanel).resetSession();
        currentPanel = null;
        // The timer page's activity report item ends with the page.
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
     * 斗地主: the game is for signed-in users. Its audio bundle (AudioPathProvider) is checked, and
     * downloaded when missing, in the resource dialog as for 中国象棋; then startDoudizhu opens it.
     */
    public void openDoudizhu() {
        if (!requireSignedIn()) return;
        final View anchor = getCurrentFocus();
        ResourceChecker.checkResources(this, "斗地主", this::startDoudizhu,
                (session, progress) -> AudioPathProvider.loadManifest(this).download(session, progress), () -> requestFocusFor(anchor));
    }

    /**
     * The game opens with an access key bound to this sign-in (DoudizhuAccessProvider checks every
     * call of the game against it) and the reading settings the game's speech takes over. A table
     * the host refused answers through onActivityResult (7441). A table that cannot be opened is
     * told as launch tells it, and its key is withdrawn, as the table's exit would.
     */
    void startDoudizhu() {
        String access = DoudizhuAccessProvider.grantAccess(this);
        if (access == null) {
            showLoginRequired(this);
            return;
        }
        android.content.SharedPreferences voice = getSharedPreferences("subtitle_voice", MODE_PRIVATE);
        try {
            startActivityForResult(new Intent(this, DoudizhuUnityActivity.class)
                    .putExtra("doudizhuAccess", access)
                    .putExtra("speech_settings", SpeechPrefs.readSettings(voice))
                    .putExtra("speech_rate_multiplier_index", app.core.MediaUtils.readRateMultiplierIndex(voice)), 7441);
        } catch (ActivityNotFoundException | SecurityException e) {
            synchronized (DoudizhuAccessProvider.grants) {
                DoudizhuAccessProvider.grants.remove(access);
            }
            logEvent(this, "launch_failed", "斗地主: " + describeError(e));
            showMessage("无法打开斗地主。");
        }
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
        // B站 search, besides the sites' catalogs.
        addListButton(buttons, "搜索", v -> showVideoSearch());
        addListButton(buttons, "我看的", v -> showWatchHistory());
        addListButton(buttons, "我的收藏", v -> openFavorites(null, null));
        addListButton(buttons, "下载记录", v -> showDownloadRecords(""));
        addListButton(buttons, "本地视频", v -> showLocalFiles(false));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        showStatus(keys.isEmpty() ? "暂无可用的视频来源。" : "请选择视频来源，共" + keys.size() + "个。", false);
    }

    // ---- The start (startApp)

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

    // ---- The screen comes and goes (onResume/onPause call these)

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
        // Back from the system page 允许准时报时 opened: the hour is scheduled again by the grant as
        // it now is, and the clock page shows it.
        if (exactAlarmAsked) {
            exactAlarmAsked = false;
            JalneviaClockService.postRefresh(this);
            refreshClockSettings();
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
     * timer sound, 7307 直链工具 upload, 7301 声音巴士 audio, 7303 the AI
     * chat image, 7304 the AI audio reference, 7422 the local novel import, 7441 the Dou
     * Dizhu table.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Dou Dizhu table left because the host refused it (not a member, sign-in changed):
        // the user is told the host's reason (DoudizhuUnityActivity.handleLoginExpired).
        if (requestCode == 7441) {
            if (data != null && data.getBooleanExtra("doudizhuLoginExpired", false)) showMessage(data.getStringExtra("message"));
            return;
        }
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
            // Also while its read or clear is pending: the list drops that answer (a new
            // generation), where falling through would skip the list for the menu.
            if (page.conversationId > 0) {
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

    // ---- Core members: the clock download callback, announcements, the live catalog, option
    // choices and the playlist host.

    /**
     * The UI side of a clock asset download (ClockAssets' ProgressCallback): the activity, and the
     * download id and token it was started under, so late progress and results of a replaced
     * download are dropped (DownloadProgressRunnable compares expectedId with clockDownloadId;
     * PrepareFinishedRunnable and DownloadFailureNotifier compare expected with downloadToken).
     */
    public static final class ItemCallbackImpl implements ClockAssets.ProgressCallback {
        public final MainActivity activity;
        public final int expectedId;
        public final int expected;

        public ItemCallbackImpl(MainActivity activity, int expectedId, int expected) {
            this.activity = activity;
            this.expectedId = expectedId;
            this.expected = expected;
        }
    }

    /**
     * One announcement: id, title, text, end time (epoch seconds, 0 for none) and the link
     * buttons LinkUtil.addLinkButtons puts under its text (none unless the announcement has some).
     */
    public static final class Notice {
        public long id;
        public String title = "";
        public String body = "";
        public long endTime;
        public final ArrayList<LinkUtil.LinkItem> items = new ArrayList<>();
    }

    /** One line of the live catalog: its id, the channel it plays and its track reference. */
    public static final class LiveLine {
        public final String id;
        public final PlaylistParser.Channel channel;
        public final TrackRef track;

        public LiveLine(String id, PlaylistParser.Channel channel, TrackRef track) {
            this.id = id;
            this.channel = channel;
            this.track = track;
        }
    }

    /**
     * The decoded live catalog (CatalogJsonCodec): its lines, the lines by channel name and by
     * province, and the category and local-area groups the live screen lists.
     */
    public static final class CatalogView {
        public final ArrayList<LiveLine> lines = new ArrayList<>();
        public final java.util.LinkedHashMap<String, ArrayList<LiveLine>> channels = new java.util.LinkedHashMap<>();
        public final java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, ArrayList<LiveLine>>> areas =
                new java.util.LinkedHashMap<>();
        public ArrayList<ChannelGroup> categories = new ArrayList<>();
        public ArrayList<ChannelGroup> localAreas = new ArrayList<>();
    }

    /**
     * A single-choice dialog's model (声音巴士 program form): the labels offered and the one
     * picked (ChoiceClickListener2 sets selected, then applySelectedChoice acts on it); for the
     * album choice also the albums and the current album's index. locked keeps the choice shut
     * while a save runs; restoreOnDismiss ends option editing when the dialog closes
     * (DialogCleanupListener).
     */
    public static final class OptionChoice {
        public final ArrayList<String> items = new ArrayList<>();
        public int selected = -1;
        public final ArrayList<AudioService.AlbumChoice> albums = new ArrayList<>();
        public int selectedAlbum = -1;
        public boolean locked;
        public boolean restoreOnDismiss;
    }

    // The host the playlist and favourites dialogs call back into. PlaylistApi is built with a
    // PlaylistHost, and its callers cast that one host to ActivityGate, PlaylistDialogHost,
    // SessionApi, MenuHost and DialogHost. The first three are read for fields
    // (favoriteCategoryKey, activity), so they are classes in one line of descent, and the
    // object MainActivity makes (getPlaylistSync) is the last of them; the other three are
    // interfaces the first class implements. Every cast therefore holds for that one object.

    /** The host's session calls, as PlaylistAddRunnable uses them. */
    public interface SessionApi extends PlaylistApi.Host {
        boolean isActive();

        JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException;
    }

    /** The host as SortSaveCallback checks it. */
    public interface MenuHost extends PlaylistApi.Host {
        boolean isActive();
    }

    /** The host as the playlist refresh (DeferredSelectRunnable, ApplyCallbackTask) checks it. */
    public interface DialogHost extends PlaylistApi.Host {
        boolean isActive();

        boolean isAlive();

        /** Opens a personal playlist's songs on the music screen at index (showPlaylistSongs). */
        void showPlaylist(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index);
    }

    /**
     * The host itself: the activity, the signed-in account it was made for (and that login's
     * generation, so its requests never run under a later login), and where that account's
     * favourites category is kept.
     */
    public static class ActivityGate implements PlaylistApi.Host, SessionApi, MenuHost, DialogHost {
        public final MainActivity activity;
        public final String account;
        public final long generation;
        public final PreferenceKey favoriteCategoryKey;

        public ActivityGate(MainActivity activity, String account) {
            this.activity = activity;
            this.account = account == null ? "" : account.trim();
            this.generation = SessionManager.generation;
            android.content.SharedPreferences prefs = activity.getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
            // One key per account (FavoriteCategoryKey hashes it), so each user's last category is kept apart.
            this.favoriteCategoryKey = new PreferenceKey(prefs, new FavoriteCategoryKey(prefs, this.account).categoryKey);
        }

        public MainActivity getActivity() {
            return activity;
        }

        /**
         * True while the activity is in the foreground; the dialogs close and late results are
         * dropped once it is not (PlaylistApi's watcher dismisses them every second).
         */
        public boolean isResumed() {
            return activity.resumed && !activity.isFinishing() && !activity.isDestroyed();
        }

        public boolean isActive() {
            return isResumed();
        }

        public boolean isAlive() {
            return isResumed();
        }

        public boolean isReady() {
            return isResumed();
        }

        /**
         * True while there is still a screen to report to; a worker checks it before sending, so a
         * closed activity starts no more requests.
         */
        public boolean isAvailable() {
            return !activity.isFinishing() && !activity.isDestroyed();
        }

        /** Gives a view of a dialog the screen's theme. */
        public void applyStyle(View view) {
            activity.styleView(view);
        }

        public void attachView(View view) {
            activity.styleView(view);
        }

        public void styleView(View view) {
            activity.styleView(view);
        }

        public void styleMessage(TextView view) {
            activity.styleView(view);
        }

        public AppDialog.Builder newDialogBuilder() {
            return new AppDialog.Builder(activity);
        }

        public AppDialog.Builder createBuilder() {
            return newDialogBuilder();
        }

        public AppDialog.Builder dialogBuilder() {
            return newDialogBuilder();
        }

        /** The refreshed personal playlist opens on the music screen (ApplyCallbackTask, DeferredSelectRunnable). */
        public void showPlaylist(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index) {
            activity.showPlaylistSongs(api, id, name, songs, index);
        }

        /** Selects a row of a dialog's list and moves the screen-reader focus onto it. */
        public void focusItem(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void highlightPosition(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void scrollToPosition(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void selectPlaylist(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        /**
         * An API call with the session of the login this host was made for (refreshed when close
         * to expiry); fails once the user has logged out or in again.
         */
        public JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
            String token = SessionManager.getValidToken(generation, activity, false);
            return ApiClient.request(method, path, body, token, 20);
        }
    }

    /** The same host under the name PlaylistApi is built with. */
    public static class PlaylistHost extends ActivityGate {
        public PlaylistHost(MainActivity activity, String account) {
            super(activity, account);
        }
    }

    /** The same host under the name PlaylistSyncCallback casts to; the one MainActivity makes. */
    public static final class PlaylistDialogHost extends PlaylistHost {
        public PlaylistDialogHost(MainActivity activity, String account) {
            super(activity, account);
        }
    }

    /** The playlist client of the signed-in account; null (with a hint) while nobody is signed in. */
    public PlaylistApi playlistApi;

    /**
     * 我的歌单's client for the signed-in account, made on first use and made anew after a login
     * change, so dialogs of one account never send with another's session.
     */
    public PlaylistApi getPlaylistSync() {
        String user = savedToken().isEmpty() ? "" : savedPhone();
        if (user.isEmpty()) {
            showToast("请先登录后再使用我的歌单。");
            return null;
        }
        PlaylistApi api = playlistApi;
        PlaylistHost host = api == null ? null : (PlaylistHost) api.host;
        if (host == null || host.generation != SessionManager.generation || !user.equals(host.account)) {
            api = new PlaylistApi(this, new PlaylistDialogHost(this, user));
            playlistApi = api;
        }
        return api;
    }

    // ---- Core shared members: the API client, its errors and the small helpers most files use.

    /** A task found its page, account or request stale and stops without a result. */
    public static class ApiException extends Exception {
        public ApiException() {
            super("请求已失效");
        }

        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * The account changed while a flow ran; the flow is abandoned. It is a kind of ApiException
     * (a stale task), so code that stops on ApiException stops on it too.
     */
    public static final class RequestException extends ApiException {
        public RequestException() {
            super("账号已变化");
        }

        public RequestException(String message) {
            super(message);
        }
    }

    /**
     * A cancellable request handle: it tracks the connection a request has open so that cancel()
     * can break it from another thread, and lets long work check whether it should stop.
     */
    public static class ReaderHost {
        public final Object hostLock = new Object();
        public volatile boolean cancelled;
        public volatile long lastActive = System.currentTimeMillis();
        public int activeRequests;
        public HttpURLConnection connection;

        public void beginRequest() throws IOException {
            throwIfCancelled();
            synchronized (hostLock) {
                activeRequests++;
            }
            markActive();
        }

        public void trackConnection(HttpURLConnection conn) throws IOException {
            synchronized (hostLock) {
                connection = conn;
            }
            // A cancel that came in between begin and track still breaks the connection.
            if (cancelled) {
                if (conn != null) conn.disconnect();
                throw new IOException("请求已取消");
            }
        }

        public void releaseConnection(HttpURLConnection conn) {
            synchronized (hostLock) {
                if (connection == conn) connection = null;
                if (activeRequests > 0) activeRequests--;
            }
        }

        /** Called before each read of a response; subclasses add their own limits. */
        public void read() throws IOException {
            throwIfCancelled();
            markActive();
        }

        public void markActive() {
            lastActive = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            pollOnce();
        }

        /** Breaks the open connection, if any, so that a blocked read returns at once. */
        public void pollOnce() {
            HttpURLConnection conn;
            synchronized (hostLock) {
                conn = connection;
                connection = null;
            }
            if (conn != null) conn.disconnect();
        }

        public void throwIfCancelled() throws IOException {
            if (cancelled) throw new IOException("请求已取消");
        }

        public void checkCancelled() throws IOException {
            throwIfCancelled();
        }

        public void ensureActive() throws IOException {
            throwIfCancelled();
        }
    }

    /** Hears the text a music-service query answered (ApiClient.fetch). */
    public interface ApiCallback {
        void onResponse(String text);
    }

    /** The client of the app's own API server. */
    public static final class ApiClient {
        public static final String TAG = "ApiClient";
        public static final String BASE_URL = "https://203.0.113.10/app_api/public/index.php";
        public static final String baseUrl = BASE_URL;
        public static final String apiBase = BASE_URL;
        /** The request handle of the current worker thread; requests made on it can be cancelled. */
        public static final ThreadLocal<ReaderHost> activeRoute = new ThreadLocal<>();

        private ApiClient() {
        }

        /** An HTTP failure, with the status the server answered. */
        public static class HttpException extends IOException {
            public final int statusCode;
            /** The wait the server asked for (Retry-After, in seconds); 0 when it gave none. */
            public long retryAfterSeconds;

            public HttpException(int statusCode, String message) {
                super(message);
                this.statusCode = statusCode;
            }
        }

        /** An error the API reported: HTTP status, its error code and its message for the user. */
        public static final class ApiException extends HttpException {
            public final int status;
            public final int httpStatus;
            public final String code;
            public final String errorCode;
            /** What the server asks the app to do about the error (e.g. sign out); "" for nothing. */
            public String action = "";
            /** How many attempts the failed call took. */
            public int attempts = 1;

            public ApiException(int status, String code, String message) {
                super(status, message);
                this.status = status;
                this.httpStatus = status;
                this.code = code == null ? "" : code;
                this.errorCode = this.code;
            }
        }

        /** A full URL for a path of the API: absolute URLs stay, "/api/x" and "x" go under the base. */
        public static String apiUrl(String path) {
            String p = path == null ? "" : path.trim();
            if (p.startsWith("http://") || p.startsWith("https://")) return p;
            if (p.startsWith("/")) return BASE_URL + p;
            return BASE_URL + "/api/" + p;
        }

        /** Calls the API and returns its JSON answer; timeout in seconds. */
        public static JSONObject request(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return call(method, apiUrl(path), body, token, timeoutSeconds * 1000, activeRoute.get());
        }

        /** The same call, on a request handle that can cancel it. */
        public static JSONObject request(int timeoutSeconds, ReaderHost owner, String method, String path, String token,
                JSONObject body) throws IOException, JSONException {
            return call(method, apiUrl(path), body, token, timeoutSeconds * 1000, owner);
        }

        public static JSONObject execute(int timeoutSeconds, ReaderHost owner, String method, String path, String token,
                JSONObject body) throws IOException, JSONException {
            return request(timeoutSeconds, owner, method, path, token, body);
        }

        /** A POST with the user's session to a path under /api/. */
        public static JSONObject request(String token, String path, JSONObject body) throws IOException, JSONException {
            return request("POST", path, body, token, 20);
        }

        public static JSONObject send(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return request(method, path, body, token, timeoutSeconds);
        }

        public static JSONObject fetchJson(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return request(method, path, body, token, timeoutSeconds);
        }

        /** A call named by its purpose; the name goes into the diagnostic line of a failure. */
        public static JSONObject requestJson(String purpose, String method, String path, JSONObject body, String token,
                int timeoutSeconds) throws IOException, JSONException {
            try {
                return request(method, path, body, token, timeoutSeconds);
            } catch (IOException e) {
                android.util.Log.w(TAG, purpose + " failed: " + e.getMessage());
                throw e;
            }
        }

        /** A POST of a JSON body to a full address; timeout in milliseconds. */
        public static JSONObject postJson(String url, JSONObject body, String token, int timeoutMs)
                throws IOException, JSONException {
            return call("POST", url, body, token, timeoutMs, activeRoute.get());
        }

        /** A POST with the user's session to a path under /api/, e.g. "vip-transfer/preview". */
        public static JSONObject postJson(String token, String path, JSONObject body) throws IOException, JSONException {
            return request("POST", path, body, token, 20);
        }

        /** A GET with the user's session to a path under /api/, with the params as query string. */
        public static JSONObject getJson(String token, String path, JSONObject params) throws IOException, JSONException {
            String url = apiUrl(path);
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    url = withParam(url, key, params.optString(key));
                }
            }
            return request("GET", url, null, token, 20);
        }

        /**
         * One JSON call: the URL goes through the mirror mapping, the session goes in the
         * Authorization header, and an error status or "ok": false becomes an ApiException with
         * the server's code and message.
         */
        public static JSONObject call(String method, String url, JSONObject body, String token, int timeoutMs,
                ReaderHost owner) throws IOException, JSONException {
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
                if (owner != null) owner.trackConnection(conn);
                int timeout = Math.max(1000, timeoutMs);
                conn.setConnectTimeout(Math.min(timeout, 15000));
                conn.setReadTimeout(timeout);
                conn.setUseCaches(false);
                conn.setRequestMethod(method == null ? "GET" : method.toUpperCase(Locale.ROOT));
                conn.setRequestProperty("Accept", "application/json");
                String session = token == null ? "" : token.trim();
                if (!session.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + session);
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Not in streaming mode: there the JDK's HttpURLConnection drops the body of a
                    // 401, and with it the server's code and message (a wrong password, an ended session).
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data);
                    }
                }
                int status = conn.getResponseCode();
                long retryAfter = parseRetryAfter(conn.getHeaderField("Retry-After"));
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = in == null ? "" : new String(readAll(in, 16 * 1024 * 1024, owner), StandardCharsets.UTF_8);
                JSONObject json;
                try {
                    json = new JSONObject(text.isEmpty() ? "{}" : text);
                } catch (JSONException e) {
                    if (status >= 400) {
                        HttpException failure = new HttpException(status, "服务器暂时不可用（HTTP " + status + "）");
                        failure.retryAfterSeconds = retryAfter;
                        throw failure;
                    }
                    throw new IOException("服务器返回格式不正确");
                }
                if (status >= 400 || (json.has("ok") && !json.optBoolean("ok"))) {
                    String code = json.optString("error", status >= 400 ? "http_" + status : "request_failed");
                    String message = json.optString("message", "");
                    if (message.isEmpty()) message = "请求失败（" + (status >= 400 ? "HTTP " + status : code) + "）";
                    ApiException failure = new ApiException(status >= 400 ? status : 400, code, message);
                    failure.retryAfterSeconds = Math.max(retryAfter, json.optLong("retryAfter", 0L));
                    failure.action = json.optString("action", "");
                    throw failure;
                }
                return json;
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        /** Reads a whole stream, at most maxBytes; a longer body is refused. */
        public static byte[] readAll(InputStream in, int maxBytes, ReaderHost owner) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while (true) {
                    if (owner != null) owner.read();
                    n = input.read(chunk);
                    if (n < 0) break;
                    if (out.size() + n > maxBytes) throw new IOException("响应内容过大");
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        }

        /** Downloads a file of at most maxBytes; timeout in seconds. */
        public static byte[] fetchBytes(int timeoutSeconds, int maxBytes, String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(Math.min(timeoutSeconds * 1000, 15000));
                conn.setReadTimeout(timeoutSeconds * 1000);
                conn.setInstanceFollowRedirects(true);
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "下载失败（HTTP " + status + "）");
                return readAll(conn.getInputStream(), maxBytes, activeRoute.get());
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Where a song offers the quality code resolution (ResolutionComparator): the 1-based place
         * of the first of its qualityOptions asking for that qn (the play address's "qn", as
         * PlaylistApi builds the options), so a song offering it earlier ranks first; 0 when it
         * does not offer it (or no song).
         */
        public static int matchRank(int resolution, SongInfo song) {
            if (song == null) return 0;
            String wanted = String.valueOf(resolution);
            for (int i = 0; i < song.qualityOptions.size(); i++) {
                if (wanted.equals(queryParam(song.qualityOptions.get(i).url, "qn"))) return i + 1;
            }
            return 0;
        }

        /** Reads a text resource (e.g. an m3u8 playlist), with a cookie where one is given. */
        public static String fetchText(String url, String cookie) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, "读取失败（HTTP " + status + "）");
                return new String(readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        }

        /** The message to show for a failure: the server's own message, or the fallback. */
        public static String describeError(String fallback, Throwable error) {
            if (error instanceof ApiException) {
                String message = error.getMessage();
                if (message != null && !message.trim().isEmpty()) return message.trim();
            }
            if (error instanceof SocketTimeoutException) return "网络连接超时，请稍后重试。";
            if (error instanceof UnknownHostException || error instanceof ConnectException) {
                return "网络连接失败，请检查网络后重试。";
            }
            return fallback;
        }

        public static String errorMessage(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        public static String errorText(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        /** Copies the device and client fields into a request body; the body's own keys win. */
        public static void mergeClientInfo(JSONObject body, JSONObject info) throws JSONException {
            if (body == null || info == null) return;
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!body.has(key)) body.put(key, info.get(key));
            }
        }

        public static void putClientInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void appendClientInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void putDeviceInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void attachDeviceInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        /** The decoded value of a query parameter, or "" when the URL has none. */
        public static String queryParam(String url, String name) {
            String value = queryParameter(url, name);
            return value == null ? "" : value;
        }

        public static String getQueryParam(String url, String name) {
            return queryParam(url, name);
        }

        public static String getParam(String url, String name) {
            return queryParam(url, name);
        }

        /** The decoded value of a query parameter, or null when the URL has none. */
        public static String queryParameter(String url, String name) {
            if (url == null || name == null) return null;
            int q = url.indexOf('?');
            if (q < 0) return null;
            int hash = url.indexOf('#', q);
            String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (key.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
            return null;
        }

        /** The URL with the parameter set to value: an existing one is replaced, else appended. */
        public static String withParam(String url, String name, String value) {
            String base = url == null ? "" : url;
            String fragment = "";
            int hash = base.indexOf('#');
            if (hash >= 0) {
                fragment = base.substring(hash);
                base = base.substring(0, hash);
            }
            String encoded = encode(name) + "=" + encode(value == null ? "" : value);
            int q = base.indexOf('?');
            if (q < 0) return base + "?" + encoded + fragment;
            StringBuilder out = new StringBuilder(base.substring(0, q + 1));
            boolean replaced = false;
            boolean first = true;
            for (String pair : base.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String part = pair;
                if (key.equals(name)) {
                    if (replaced) continue;
                    part = encoded;
                    replaced = true;
                }
                if (!first) out.append('&');
                out.append(part);
                first = false;
            }
            if (!replaced) {
                if (!first) out.append('&');
                out.append(encoded);
            }
            return out.append(fragment).toString();
        }

        public static String setQueryParam(String url, String name, String value) {
            return withParam(url, name, value);
        }

        /** A relative reference (e.g. a playlist variant) resolved against the URL it came from. */
        public static String resolveUrl(String base, String relative) {
            try {
                return new URI(base).resolve(relative.trim()).toString();
            } catch (Exception e) {
                return "";
            }
        }

        /** True for an absolute http(s) URL with a host. */
        public static boolean isValidUrl(String url) {
            if (url == null) return false;
            try {
                URI uri = new URI(url.trim());
                String scheme = uri.getScheme();
                return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
            } catch (Exception e) {
                return false;
            }
        }

        /** The lower-case host of a URL, or "" when it has none. */
        public static String hostOf(String url) {
            try {
                String host = new URI(url == null ? "" : url.trim()).getHost();
                return host == null ? "" : host.toLowerCase(Locale.ROOT);
            } catch (Exception e) {
                return "";
            }
        }

        /** True for the host of the app's own API (or the mirror that stands in for it). */
        public static boolean isApiHost(String host) {
            if (host == null || host.isEmpty()) return false;
            return host.equalsIgnoreCase(hostOf(BASE_URL)) || Nat64MirrorUtils.isHostBlocked(host);
        }

        /** The first value that is not blank, trimmed; "" when all are blank. */
        public static String firstNonBlank(String... values) {
            if (values == null) return "";
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
            return "";
        }

        public static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public static String decode(String value) {
            try {
                return URLDecoder.decode(value == null ? "" : value, "UTF-8");
            } catch (Exception e) {
                return value == null ? "" : value;
            }
        }

        // Accounts: register, login, session refresh, password reset, profile and devices.

        /**
         * Signs in with phone and password. deviceId names this device's slot; replaceDevice lets
         * the login take a slot that another device holds. The client fields go along.
         */
        public static JSONObject login(String phone, String password, String deviceId, JSONObject clientInfo,
                boolean replaceDevice) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("password", password == null ? "" : password)
                    .put("deviceId", deviceId == null ? "" : deviceId.trim())
                    .put("replaceDevice", replaceDevice);
            mergeClientInfo(body, clientInfo);
            return request("POST", "/api/login", body, "", 20);
        }

        /** Creates an account; the SMS code proves the phone. */
        public static JSONObject register(String nickname, String password, String phone, String code, String gender,
                JSONObject clientInfo) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("nickname", nickname == null ? "" : nickname.trim())
                    .put("password", password == null ? "" : password)
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("code", code == null ? "" : code.trim())
                    .put("gender", gender == null ? "" : gender.trim());
            mergeClientInfo(body, clientInfo);
            return request("POST", "/api/register", body, "", 20);
        }

        /**
         * Sets a new password with the SMS code sent by /api/password-reset-code/send (its caller,
         * PasswordResetTask, hands phone, code and new password in this order).
         */
        public static JSONObject resetPassword(String phone, String code, String password) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("password", password == null ? "" : password)
                    .put("code", code == null ? "" : code.trim());
            return request("POST", "/api/password-reset", body, "", 20);
        }

        /** Trades the refresh token for a new session: token, refreshToken, expiresAt and user. */
        public static JSONObject refreshSession(String refreshToken, JSONObject body) throws IOException, JSONException {
            JSONObject payload = body == null ? new JSONObject() : new JSONObject(body.toString());
            payload.put("refreshToken", refreshToken == null ? "" : refreshToken.trim());
            return request("POST", "/api/token/refresh", payload, "", 20);
        }

        public static JSONObject refreshLogin(String refreshToken, JSONObject body) throws IOException, JSONException {
            return refreshSession(refreshToken, body);
        }

        /** The signed-in account with its membership state, under "user". */
        public static JSONObject fetchAccount(String token) throws IOException, JSONException {
            return request("GET", "/api/account", null, token, 20);
        }

        /** The profile form's data (nickname, gender, revision), under "user". */
        public static JSONObject fetchProfile(String token) throws IOException, JSONException {
            return request("GET", "/api/profile", null, token, 20);
        }

        /** An administrator's view of a user's secondary devices. */
        public static JSONObject fetchSubDevices(long userId, String token, String phone) throws IOException, JSONException {
            return request("POST", "/api/manager/users/secondary-devices", userLookupBody(userId, phone, true), token, 20);
        }

        /** Support chat messages after the given id. */
        public static JSONObject fetchMessages(long afterId, String token) throws IOException, JSONException {
            return request("GET", "/api/chat/messages?afterId=" + Math.max(0L, afterId), null, token, 20);
        }

        /**
         * The target of an administrator action: the user id where known, and the phone. With
         * requireUser a user id must be given; without it the phone must be a full 11-digit number.
         */
        public static JSONObject userLookupBody(long userId, String phone, boolean requireUser) throws JSONException {
            String number = phone == null ? "" : phone.trim();
            if (requireUser && userId <= 0) throw new IllegalArgumentException("目标用户无效，请重新查询。");
            if (!requireUser && !isValidPhone(number)) throw new IllegalArgumentException("请输入完整的11位手机号。");
            if (!number.isEmpty() && !isValidPhone(number)) throw new IllegalArgumentException("手机号格式不正确。");
            JSONObject body = new JSONObject();
            if (userId > 0) body.put("userId", userId);
            if (!number.isEmpty()) body.put("phone", number);
            return body;
        }

        public static JSONObject lookupPhone(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        public static JSONObject accountRequest(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        public static JSONObject buildUserQuery(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }


        // Music: song identity and the play addresses of the music service.

        /** The music service of the API: "?type=<source>_url&id=..." plays, other types search and list. */
        public static final String MUSIC_API = BASE_URL + "/api/music";

        /** The address of a music-service query such as "type=fanqie_categories&tab=...". */
        public static String buildRequest(String query) {
            String q = query == null ? "" : query.trim();
            while (q.startsWith("?") || q.startsWith("&")) q = q.substring(1);
            return MUSIC_API + "?" + q;
        }

        /** The identity of a song across lists: its source and its first id. */
        public static String songKey(SongInfo song) {
            if (song == null) return "";
            return normalizeSource(song.source) + "|" + firstNonBlank(song.id, song.mid, song.hash, song.key, song.url);
        }

        /** The default play address of a song: the music service's "<source>_url" query. */
        public static String songUrl(SongInfo song) {
            if (song == null) return "";
            String source = normalizeSource(song.source);
            String url = buildRequest("type=" + encode(source + "_url") + "&id=" + encode(firstNonBlank(song.id, song.mid, song.hash)));
            if ("qq".equals(source) && !song.mid.trim().isEmpty()) url = withParam(url, "mid", song.mid.trim());
            if ("kg".equals(source) && !song.hash.trim().isEmpty()) url = withParam(url, "hash", song.hash.trim());
            return url;
        }

        /** The address quality variants are built on (qn and hash are added to it). */
        public static String baseRequestUrl(SongInfo song) {
            return songUrl(song);
        }

        /** The address to play a song at its default quality; "" when it has none. */
        public static String resolveUrl(SongInfo song) {
            if (song == null) return "";
            if (!song.url.trim().isEmpty()) return song.url.trim();
            if (firstNonBlank(song.id, song.mid, song.hash).isEmpty()) return "";
            return songUrl(song);
        }

        /** The id QQ Music plays a quality by: its media id where it has one, else the song id. */
        public static String pickQualityKey(String mediaId, String id) {
            return firstNonBlank(mediaId, id);
        }

        /** The id of an artist's or user's section (for 最新作品). */
        public static String sectionId(SongInfo item) {
            if (item == null) return "";
            if ("user".equals(item.kind)) return firstNonBlank(item.userId, item.id, item.mid);
            return firstNonBlank(item.singerId, item.singerMid, item.id, item.mid);
        }

        /** The artist id of a song, "" when the source gave none. */
        public static String artistId(SongInfo song) {
            return song == null ? "" : firstNonBlank(song.singerId, song.singerMid);
        }

        /** Sources with artist pages. */
        public static boolean hasArtistPage(String source) {
            String s = normalizeSource(source);
            return "wyy".equals(s) || "qq".equals(s) || "kg".equals(s);
        }

        /** The key skip settings are remembered under per album; "" when the item has no album. */
        public static String albumKey(String source, String albumId) {
            String id = albumId == null ? "" : albumId.trim();
            return id.isEmpty() ? "" : normalizeSource(source) + ":" + id;
        }

        /** The user a user-kind list belongs to. */
        public static String sourceParam(SongInfo song) {
            return song == null ? "" : firstNonBlank(song.userId, song.id, song.mid);
        }

        /** One page (1-based) of a list already loaded in full. */
        public static ArrayList<SongInfo> paginate(ArrayList<SongInfo> list, int page, int size) {
            ArrayList<SongInfo> out = new ArrayList<>();
            if (list == null || size <= 0) return out;
            int from = Math.max(0, (Math.max(1, page) - 1) * size);
            for (int i = from; i < list.size() && i < from + size; i++) out.add(list.get(i));
            return out;
        }

        /** The media file extension an address names in its path, with its dot (".mp3"), or "" when it names none. */
        public static String guessExtension(String url) {
            String path;
            try {
                path = new URI(url == null ? "" : url.trim()).getPath();
            } catch (Exception e) {
                path = url == null ? "" : url.replaceAll("[?#].*$", "");
            }
            if (path == null) return "";
            String lower = path.toLowerCase(Locale.US);
            int dot = lower.lastIndexOf('.');
            if (dot < 0 || dot < lower.lastIndexOf('/')) return "";
            String ext = lower.substring(dot + 1);
            return java.util.Arrays.asList("mp3", "m4a", "flac", "aac", "ogg", "opus", "wav", "ape", "mp4").contains(ext) ? "." + ext : "";
        }

        /** Lower-case hex of bytes (digests). */
        public static String bytesToHex(byte[] bytes) {
            StringBuilder out = new StringBuilder(bytes == null ? 0 : bytes.length * 2);
            if (bytes != null) for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.toString();
        }


        /**
         * A song or list entry from the music service's JSON: fields are read by their own names
         * (source, id, mid, name or title, singer or artist, album..., resultType), with the given
         * source and result type where the item names none. Songs, programs and episodes are
         * playable unless the item says otherwise.
         */
        public static SongInfo parseSong(JSONObject item, String source, String resultType) {
            SongInfo song = fieldsFromJson(new SongInfo(), item);
            if (song.source.trim().isEmpty()) song.source = source == null ? "" : source;
            song.source = normalizeSource(song.source);
            if (song.resultType.trim().isEmpty()) song.resultType = resultType == null ? "" : resultType;
            if (song.name.isEmpty()) song.name = song.title;
            if (song.title.isEmpty()) song.title = song.name;
            if (song.singer.isEmpty()) song.singer = song.artist;
            if (song.artist.isEmpty()) song.artist = song.singer;
            if (song.key.isEmpty()) song.key = firstNonBlank(song.id, song.mid, song.hash);
            boolean playableKind = java.util.Arrays.asList("song", "program", "episode", "audio", "track", "mv", "video")
                    .contains(song.resultType);
            song.playable = item != null && item.optBoolean("playable", playableKind);
            if (song.playable && song.url.isEmpty() && "song".equals(song.resultType)) song.url = resolveUrl(song);
            // The qualities the site lists for the song, read as a saved song list reads them back.
            if (item != null && item.optJSONArray("qualityOptions") != null && item.has("name")) {
                try {
                    song.qualityOptions.addAll(PlaylistApi.parseSong(new JSONObject(item.toString()).put("source", song.source)).qualityOptions);
                } catch (JSONException ignored) {
                    // An entry PlaylistApi cannot read leaves the song with its default quality.
                }
            }
            return song;
        }

        /** The entries of a search page ("items"), in order. */
        public static ArrayList<SongInfo> parseItems(JSONObject response) {
            ArrayList<SongInfo> out = new ArrayList<>();
            JSONArray items = response == null ? null : response.optJSONArray("items");
            if (items == null) return out;
            String source = response.optString("source", "");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, "song"));
            }
            return out;
        }

        /**
         * The entries of a music-service list answer ("data", or "items"), one for each raw entry,
         * so callers can tell a complete page by its count.
         */
        public static ArrayList<SongInfo> parseItems(String responseText, String source, String resultType) throws JSONException {
            JSONObject response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            JSONArray items = response.optJSONArray("data");
            if (items == null) items = response.optJSONArray("items");
            ArrayList<SongInfo> out = new ArrayList<>();
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, resultType));
            }
            return out;
        }


        /**
         * The text of a music-service query. The music lists are read inside page loaders that
         * declare no network exceptions, so a failure comes back as an unchecked exception that
         * keeps the message (and the ApiException as its cause).
         */
        public static String musicText(String url, String cookie) {
            try {
                return fetchText(url, cookie);
            } catch (IOException e) {
                throw new IllegalStateException(describeError("音乐服务暂时不可用，请稍后重试。", e), e);
            }
        }

        /**
         * One page of a music-service list: the query gets page and pagesize added; the answer
         * holds "data" (the entries) and "total" (all entries, 0 when unknown).
         */
        public static TrackListResult fetchListPage(String query, String source, String resultType, int page, int pageSize) {
            int size = pageSize > 0 ? pageSize : 30;
            int pageNo = Math.max(1, page);
            String text = musicText(buildRequest(query + "&page=" + pageNo + "&pagesize=" + size), "");
            try {
                JSONObject response = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                if (response.has("ok") && !response.optBoolean("ok")) {
                    throw new IllegalStateException(response.optString("message", "列表读取失败"),
                            new ApiException(502, response.optString("error", "music_failed"), response.optString("message", "列表读取失败")));
                }
                ArrayList<SongInfo> songs = parseItems(text, source, resultType);
                int total = Math.max(0, response.optInt("total", 0));
                return new TrackListResult(songs, pageNo, total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
            } catch (JSONException e) {
                throw new IllegalStateException("列表返回格式不正确", e);
            }
        }

        /** Search results of one source: songs, or albums with type "album". */
        public static TrackListResult searchSongs(String keyword, String source, String type, int page, int pageSize) {
            String kind = type == null || type.isEmpty() ? "song" : type;
            return fetchListPage("type=search&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind)
                    + "&keyword=" + encode(keyword == null ? "" : keyword.trim()), normalizeSource(source), kind, page, pageSize);
        }

        /** Sources whose items are albums of programs (audiobooks, radio), as the favourites sort them. */
        static final java.util.List<String> ALBUM_SOURCES = java.util.Arrays.asList("lanren", "tuu", "fanqie", "qt", "xmla");

        /** Whether a source's search gives items of that kind: "album" for the program sources, "song" for the others. */
        public static boolean isSourceOf(String source, String kind) {
            String s = normalizeSource(source);
            return !s.isEmpty() && ("album".equals(kind) == ALBUM_SOURCES.contains(s));
        }

        /** An artist's (or anchor's) works, found by the artist's name. */
        public static TrackListResult searchArtistSongs(String artist, String source, String type, int page, int pageSize) {
            String kind = type == null || type.isEmpty() ? "song" : type;
            return fetchListPage("type=artist_search&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind)
                    + "&keyword=" + encode(artist == null ? "" : artist.trim()), normalizeSource(source), kind, page, pageSize);
        }

        /** The songs of a list entry (album, radio, playlist) one page at a time; size 0 takes 30. */
        public static TrackListResult loadSongPage(SongInfo list, int page, int pageSize) {
            if (list == null) return new TrackListResult(page);
            String source = normalizeSource(list.source);
            String kind = firstNonBlank(list.kind, list.resultType, "album");
            return fetchListPage("type=list&source=" + encode(source) + "&kind=" + encode(kind)
                    + "&id=" + encode(firstNonBlank(list.id, list.mid, list.albumId, list.albumMid)), source, "song", page, pageSize);
        }

        /** A list by its id and type (for example a playlist or an album) one page at a time. */
        public static TrackListResult loadTrackList(String source, String listId, String listType, int page, int pageSize) {
            String s = normalizeSource(source);
            return fetchListPage("type=list&source=" + encode(s) + "&kind=" + encode(listType == null ? "" : listType)
                    + "&id=" + encode(listId == null ? "" : listId), s, "song", page, pageSize);
        }

        /** One page of a catalog category with its filter and sort. */
        public static TrackListResult fetchCategoryPage(String categoryId, String filterKey, String sortKey, int page, int pageSize) {
            return fetchListPage("type=category&id=" + encode(categoryId == null ? "" : categoryId)
                    + "&filter=" + encode(filterKey == null ? "" : filterKey)
                    + "&sort=" + encode(sortKey == null ? "" : sortKey), "", "album", page, pageSize);
        }

        /**
         * The raw answer for a section of an artist or user (e.g. their latest songs); it echoes
         * source, kind, section, id, page and pagesize so the caller can check it.
         */
        public static String fetchSectionPage(int page, int pageSize, String kind, String section, String source, String id) {
            return musicText(buildRequest("type=section&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind == null ? "" : kind)
                    + "&section=" + encode(section == null ? "" : section) + "&id=" + encode(id == null ? "" : id)
                    + "&page=" + page + "&pagesize=" + pageSize), "");
        }

        /** Every entry behind a list address (a music-service query URL). */
        public static ArrayList<SongInfo> fetchSongList(String url, String source, String resultType) {
            try {
                return parseItems(musicText(url, ""), source, resultType);
            } catch (JSONException e) {
                throw new IllegalStateException("列表返回格式不正确", e);
            }
        }

        /** The address of a user's (or artist's) content list; results are cut into pages by the caller. */
        public static String buildUserUrl(int page, int pageSize, String kind, String section, String source, String user) {
            return buildRequest("type=" + encode(kind == null ? "" : kind) + "&source=" + encode(normalizeSource(source))
                    + "&section=" + encode(section == null ? "" : section) + "&id=" + encode(user == null ? "" : user)
                    + "&page=" + Math.max(1, page) + "&pagesize=" + Math.max(1, pageSize));
        }

        /** The lyrics of a song ("" when it has none); cookie is the source account's, if any. */
        public static String fetchLyrics(SongInfo song, String cookie, int timeoutSeconds) throws IOException, JSONException {
            if (song == null) return "";
            String url = buildRequest("type=lyric&source=" + encode(normalizeSource(song.source))
                    + "&id=" + encode(firstNonBlank(song.id, song.mid, song.hash)));
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(Math.min(timeoutSeconds * 1000, 15000));
                conn.setReadTimeout(Math.max(1000, timeoutSeconds * 1000));
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, "歌词读取失败（HTTP " + status + "）");
                String text = new String(readAll(conn.getInputStream(), 2 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
                return new JSONObject(text.trim().isEmpty() ? "{}" : text).optString("lyric", "");
            } finally {
                conn.disconnect();
            }
        }


        /**
         * An image or link address as given by a service: protocol-relative ("//host/x") gets
         * https, a path is taken on the music service's host, anything else is kept.
         */
        public static String resolveUrl(String url) {
            String u = url == null ? "" : url.trim();
            if (u.isEmpty() || u.startsWith("data:") || u.startsWith("http://") || u.startsWith("https://")) return u;
            if (u.startsWith("//")) return "https:" + u;
            return resolveUrl(MUSIC_API, u);
        }

        /** True for a music-service play query ("type=<source>_url"), which must be resolved first. */
        public static boolean isMusicPlayQuery(String url) {
            String type = queryParam(url, "type");
            return type.endsWith("_url") && (url.startsWith(MUSIC_API) || url.startsWith(Nat64MirrorUtils.map(MUSIC_API)));
        }

        /**
         * True for an address that is already the media itself: not a music-service play query,
         * nor the app's video play address (it answers JSON naming the stream).
         */
        public static boolean isDirectMediaUrl(String url) {
            return isValidUrl(url) && !isMusicPlayQuery(url.trim()) && !canResolveDirectly(url);
        }

        /**
         * The media address behind a song address: a music-service play query is asked for its
         * "url" (with the source account's cookie, if any); any other address is the media
         * itself. forDownload asks for a file that can be saved rather than a stream.
         */
        public static String resolveUrl(String url, String cookie, boolean forDownload) {
            String u = url == null ? "" : url.trim();
            if (!isMusicPlayQuery(u)) return u;
            String query = forDownload ? withParam(u, "download", "1") : u;
            try {
                JSONObject response = new JSONObject(musicText(query, cookie));
                if (response.has("ok") && !response.optBoolean("ok")) {
                    throw new IllegalStateException(response.optString("message", "播放地址获取失败"),
                            new ApiException(502, response.optString("error", "resolve_failed"), response.optString("message", "播放地址获取失败")));
                }
                String media = response.optString("url", "").trim();
                if (!isValidUrl(media)) throw new IllegalStateException("未获取到播放地址");
                return media;
            } catch (JSONException e) {
                throw new IllegalStateException("播放地址返回格式不正确", e);
            }
        }

        public static String resolveAudioUrl(String url, String cookie, boolean forDownload) {
            return resolveUrl(url, cookie, forDownload);
        }

        /** Retry-After in seconds (only the delta-seconds form is used); 0 when absent. */
        public static long parseRetryAfter(String header) {
            if (header == null) return 0L;
            try {
                return Math.max(0L, Long.parseLong(header.trim()));
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        /** The first HttpException in a cause chain, or null. */
        public static HttpException httpFailure(Throwable error) {
            for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
                if (t instanceof HttpException) return (HttpException) t;
            }
            return null;
        }

        /** How long the server asked to wait before trying again, in seconds; 0 when it did not say. */
        public static long retryAfterSeconds(Throwable error) {
            HttpException failure = httpFailure(error);
            return failure == null ? 0L : failure.retryAfterSeconds;
        }

        public static long retryDelaySeconds(Throwable error) {
            return retryAfterSeconds(error);
        }

        /** True when the server refused because of too many requests. */
        public static boolean isRateLimited(Throwable error) {
            HttpException failure = httpFailure(error);
            if (failure == null) return false;
            if (failure.statusCode == 429) return true;
            return failure instanceof ApiException && "rate_limited".equals(((ApiException) failure).code);
        }

        /** True for a refusal that a retry cannot change (a client error other than timeout or rate limit). */
        public static boolean isNonRetryable(Throwable error) {
            HttpException failure = httpFailure(error);
            if (failure == null) return false;
            int status = failure.statusCode;
            return status >= 400 && status < 500 && status != 408 && status != 429;
        }

        /** One AI conversation with its messages before beforeId (0 for the newest). */
        public static JSONObject fetchConversation(long conversationId, long beforeId, String token) throws IOException, JSONException {
            return request("GET", "/api/ai/conversations/" + conversationId + "?beforeId=" + Math.max(0L, beforeId), null,
                    token == null ? "" : token.trim(), 20);
        }

        /** Uploads the diagnostic log text to the given API path with the form's fields. */
        public static JSONObject postDiagnostic(String token, String logText, String path, JSONObject payload)
                throws IOException, JSONException {
            JSONObject body = payload == null ? new JSONObject() : new JSONObject(payload.toString());
            body.put("log", logText == null ? "" : logText);
            return request("POST", path, body, token == null ? "" : token.trim(), 30);
        }

        /** A stream of an HLS master playlist. */
        public static final class Variant {
            public final String url;
            public final long bandwidth;

            public Variant(String url, long bandwidth) {
                this.url = url;
                this.bandwidth = bandwidth;
            }
        }

        /** The variant of a master playlist with the highest bandwidth; url "" when there is none. */
        public static Variant pickVariant(String playlist) {
            Variant best = new Variant("", -1L);
            String[] lines = (playlist == null ? "" : playlist).split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[:,])BANDWIDTH=(\\d+)").matcher(line);
                long bandwidth = m.find() ? Long.parseLong(m.group(1)) : 0L;
                for (int j = i + 1; j < lines.length; j++) {
                    String uri = lines[j].trim();
                    if (uri.isEmpty() || uri.startsWith("#")) continue;
                    if (bandwidth > best.bandwidth) best = new Variant(uri, bandwidth);
                    break;
                }
            }
            return best;
        }

        /** The stream kind of a media address: the server's type when it names one, else from the address. */
        public static String resolveMediaType(String type, String url) {
            String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
            if (!t.isEmpty()) return "m3u8".equals(t) ? "hls" : t;
            String lower = url == null ? "" : url.toLowerCase(Locale.US);
            if (lower.contains(".m3u8")) return "hls";
            if (lower.contains(".mpd")) return "dash";
            if (lower.startsWith("rtmp")) return "rtmp";
            if (lower.contains(".flv")) return "flv";
            return "progressive";
        }

        /** A QR code image (from its address or a data: URI) scaled to size x size pixels. */
        public static android.graphics.Bitmap createQrBitmap(String url, int size) throws IOException {
            String u = url == null ? "" : url.trim();
            byte[] bytes;
            if (u.startsWith("data:")) {
                int comma = u.indexOf(',');
                if (comma < 0 || !u.substring(0, comma).contains(";base64")) throw new IOException("二维码图片无效");
                bytes = android.util.Base64.decode(u.substring(comma + 1), android.util.Base64.DEFAULT);
            } else {
                if (!isValidUrl(u)) throw new IOException("二维码地址无效");
                bytes = fetchBytes(15, 2 * 1024 * 1024, u);
            }
            android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (image == null) throw new IOException("二维码图片无法读取");
            int side = Math.max(1, size);
            return android.graphics.Bitmap.createScaledBitmap(image, side, side, false);
        }

        /** Download progress: percent, bytes so far, total bytes (0 unknown), speed (bytes/s) and time left (ms, 0 unknown). */
        public interface ProgressListener {
            void onProgress(int percent, long current, long total, long bytesPerSecond, long etaMs);
        }

        /**
         * Reports progress of a transfer that started at startedAt (elapsedRealtime ms): the speed
         * so far and, with a known total, the time left at that speed.
         */
        public static void dispatchProgress(ProgressListener listener, int percent, long current, long total, long startedAt) {
            if (listener == null) return;
            long elapsed = android.os.SystemClock.elapsedRealtime() - startedAt;
            long speed = startedAt > 0 && elapsed > 0 ? current * 1000L / elapsed : 0L;
            long eta = speed > 0 && total > current ? (total - current) * 1000L / speed : 0L;
            listener.onProgress(percent, current, total, speed, eta);
        }

        /**
         * A network failure before any answer came: the stage it stopped in (pre_request,
         * budget_exhausted, interrupted), how many attempts were made and how long they took.
         */
        public static final class StageException extends IOException {
            public final String stage;
            public final int attempts;
            public final long elapsedMs;

            public StageException(String stage, int attempts, long elapsedMs, Throwable cause) {
                super("网络连接失败（" + stage + "）", cause);
                this.stage = stage;
                this.attempts = attempts;
                this.elapsedMs = elapsedMs;
            }
        }

        /**
         * Downloads the release package the update configuration names into dir and checks its
         * size and SHA-256 before it is handed over; a partial or wrong file is deleted.
         */
        public static java.io.File downloadUpdate(ConfigParser config, java.io.File dir, ProgressListener listener)
                throws IOException {
            if (config == null || !config.isComplete()) throw new IOException("更新配置不完整");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建更新目录");
            java.io.File target = new java.io.File(dir, "jalnevia-" + config.versionCode + ".apk");
            java.io.File part = new java.io.File(dir, target.getName() + ".part");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(config.apkUrl)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept-Encoding", "identity");
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "更新包下载失败（HTTP " + status + "）");
                java.security.MessageDigest digest;
                try {
                    digest = java.security.MessageDigest.getInstance("SHA-256");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                long total = config.apkSize, done = 0;
                long started = android.os.SystemClock.elapsedRealtime();
                try (InputStream in = conn.getInputStream(); OutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("下载已取消");
                        done += n;
                        if (done > total) throw new IOException("更新包大小不符");
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        dispatchProgress(listener, (int) (done * 100L / total), done, total, started);
                    }
                }
                if (done != total) throw new IOException("更新包大小不符");
                if (!bytesToHex(digest.digest()).equals(config.sha256)) throw new IOException("更新包校验失败");
                if (target.exists() && !target.delete()) throw new IOException("无法替换旧的更新包");
                if (!part.renameTo(target)) throw new IOException("无法保存更新包");
                return target;
            } finally {
                conn.disconnect();
                if (part.exists()) part.delete();
            }
        }


        public static String buildMessage(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        public static JSONObject buildTargetRequest(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        /** One AI conversation's messages before a cursor: the same call as fetchConversation. */
        public static JSONObject fetchRange(long conversationId, long beforeId, String token) throws IOException, JSONException {
            return fetchConversation(conversationId, beforeId, token);
        }

        /**
         * A page result from a list answer already parsed into songs: its "total" and "pagesize"
         * give the page count; a positive knownTotal replaces the answer's total.
         */
        public static TrackListResult toPageResult(String responseText, ArrayList<SongInfo> songs, int page, int knownTotal)
                throws JSONException {
            JSONObject response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            int size = Math.max(1, response.optInt("pagesize", songs == null ? 30 : Math.max(1, songs.size())));
            int total = knownTotal > 0 ? knownTotal : Math.max(0, response.optInt("total", 0));
            return new TrackListResult(songs, Math.max(1, page), total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
        }

        /** The pinned hosts of the app's own servers, whose TLS certificate the app checks itself. */
        public static boolean isTrustedHost(String host) {
            return "203.0.113.10".equals(host) || "203.0.113.20".equals(host);
        }

        /** True for a saved media address that can still be played (an absolute http(s) URL). */
        public static boolean isSupportedMedia(String url) {
            return isValidUrl(url);
        }

        /** A file name in dir that is not taken yet: "name.ext", then "name (2).ext" and so on. */
        public static java.io.File availableFile(java.io.File dir, String name, String extension) {
            java.io.File file = new java.io.File(dir, name + extension);
            for (int n = 2; file.exists(); n++) file = new java.io.File(dir, name + " (" + n + ")" + extension);
            return file;
        }

        /**
         * Moves a finished temporary file to its target (copying where a rename cannot cross
         * storage); an existing target in a user folder is kept and the next free name is used.
         */
        public static java.io.File moveToTarget(java.io.File temp, java.io.File target, boolean useAppDirectory) throws IOException {
            java.io.File out = target;
            if (!useAppDirectory && out.exists()) {
                String fileName = out.getName();
                int dot = fileName.lastIndexOf('.');
                out = availableFile(out.getParentFile(), dot > 0 ? fileName.substring(0, dot) : fileName,
                        dot > 0 ? fileName.substring(dot) : "");
            }
            if (useAppDirectory && out.exists() && !out.delete()) throw new IOException("无法替换已有文件");
            if (temp.renameTo(out)) return out;
            try (InputStream in = new java.io.FileInputStream(temp); OutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) >= 0) os.write(buffer, 0, n);
            } catch (IOException e) {
                out.delete();
                throw e;
            }
            temp.delete();
            return out;
        }


        /** True for a live stream address: a streaming protocol or one of the app's live lines. */
        public static boolean isLiveUrl(String url) {
            String lower = url == null ? "" : url.trim().toLowerCase(Locale.US);
            return lower.startsWith("rtmp") || lower.startsWith("rtsp") || lower.startsWith("rtp:")
                    || lower.startsWith("udp:") || lower.startsWith("mms") || lower.contains("/api/live/")
                    || lower.contains("/app_live");
        }

        // ---- Auth errors, request bodies, cookie sessions and song recognition.

        /** Who takes over an auth error (AccountSessions): the action the server asked for, the token it refused and its message. */
        public interface ErrorCallback {
            void onAuthError(String action, String usedToken, String message);
        }

        /**
         * Set by the screen that handles a refused session itself; while null, AccountSessions
         * signs the user out on its own.
         */
        public static volatile ErrorCallback errorCallback;

        /** The body of an administrator action on a user: the same target fields as userLookupBody. */
        public static JSONObject newRequestBody(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        /** Reads a music-service query (or full address) and hands its text to the callback too. */
        public static String fetch(String query, ApiCallback callback) throws IOException {
            String text = requestText(query, "", null);
            if (callback != null) callback.onResponse(text);
            return text;
        }

        /**
         * The text of a music-service query ("type=...", or a full address) read with the source
         * account's cookie and a login's cookie session: the session's cookies go along with the
         * cookie header, and the cookies the answer sets are kept in the session for the next step
         * of the login.
         */
        public static String requestText(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            String q = query == null ? "" : query.trim();
            String url = q.startsWith("http://") || q.startsWith("https://") ? q : buildRequest(q);
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                StringBuilder cookies = new StringBuilder(cookie == null ? "" : cookie.trim());
                if (session != null) {
                    synchronized (session) {
                        for (Map.Entry<String, String> entry : session.cookies.entrySet()) {
                            if (cookies.length() > 0) cookies.append("; ");
                            cookies.append(entry.getKey()).append('=').append(entry.getValue());
                        }
                    }
                }
                if (cookies.length() > 0) conn.setRequestProperty("Cookie", cookies.toString());
                int status = conn.getResponseCode();
                if (session != null) {
                    java.util.List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                    if (setCookies != null) {
                        synchronized (session) {
                            for (String header : setCookies) session.parseSetCookie(header);
                        }
                    }
                }
                if (status >= 400) throw new HttpException(status, "读取失败（HTTP " + status + "）");
                return new String(readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        }

        /** One media download's request state: the cookie session its requests share. */
        public static final class RequestContext {
            public final CryptoUtil.CookieSession session;

            public RequestContext(CryptoUtil.CookieSession session) {
                this.session = session;
            }
        }

        /**
         * GETs url with the session's cookies and the given Accept header and answers the body. The
         * connection is registered with the canceller, so cancelAll() stops it mid-transfer.
         */
        public static byte[] downloadBytes(CryptoUtil.CookieSession session, String accept, String url, RequestCanceller canceller) throws IOException {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", accept);
            return sendRequest(new RequestContext(session), headers, url, null, null, null, canceller);
        }

        /**
         * GETs url for a download (FetchTask2): the download's cookies (owner), its headers, the
         * source's referer / origin / agent and, when token is given, the sign-in; registered with
         * client so cancelAll() stops it mid-transfer.
         */
        public static byte[] fetchBytes(RequestContext owner, Map headers, String url, String token, Sources.Source source, RequestCanceller client) throws IOException {
            return sendRequest(owner, headers, url, token, null, source, client);
        }

        /**
         * As fetchBytes, but POSTs payload (in the source's body type) when there is one
         * (RequestCallable); a null payload makes it a GET.
         */
        public static byte[] executeRequest(RequestContext session, Map headers, String url, String payload, SourceCatalog.Source options, RequestCanceller listener) throws IOException {
            return sendRequest(session, headers, url, "", payload, options, listener);
        }

        /** The request of fetchBytes / executeRequest; an error status fails with HttpException. */
        public static byte[] sendRequest(RequestContext context, Map headers, String url, String token, String payload, Sources.Source source, RequestCanceller canceller) throws IOException {
            canceller.throwIfCancelled();
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            synchronized (canceller) {
                if (canceller.cancelled) throw new java.util.concurrent.CancellationException();
                canceller.connections.add(conn);
            }
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                if (source != null) source.applyTo(conn);
                if (headers != null) {
                    for (Object entry : headers.entrySet()) {
                        Map.Entry<?, ?> header = (Map.Entry<?, ?>) entry;
                        if (header.getKey() != null && header.getValue() != null) conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                    }
                }
                if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                CryptoUtil.CookieSession session = context == null ? null : context.session;
                if (session != null) {
                    StringBuilder cookies = new StringBuilder();
                    synchronized (session) {
                        for (Map.Entry<String, String> entry : session.cookies.entrySet()) {
                            if (cookies.length() > 0) cookies.append("; ");
                            cookies.append(entry.getKey()).append('=').append(entry.getValue());
                        }
                    }
                    if (cookies.length() > 0) conn.setRequestProperty("Cookie", cookies.toString());
                }
                if (payload != null) {
                    byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", source instanceof SourceCatalog.Source
                            ? ((SourceCatalog.Source) source).contentType : "application/json; charset=utf-8");
                    try (java.io.OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, (payload == null ? "下载失败" : "请求失败") + "（HTTP " + status + "）");
                byte[] answer = readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get());
                canceller.throwIfCancelled();
                return answer;
            } finally {
                synchronized (canceller) {
                    canceller.connections.remove(conn);
                }
                conn.disconnect();
            }
        }

        public static String fetch(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(query, cookie, session);
        }

        public static String fetchText(String url, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(url, cookie, session);
        }

        public static String execute(String url, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(url, cookie, session);
        }

        /** The answer of a song's quality-list query (the qualities a source offers for it). */
        public static String buildQualityUrl(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(query, cookie, session);
        }

        /**
         * Sends a recording (8 kHz 16-bit mono PCM, little-endian) to 听歌识曲 and returns the
         * server's answer ({matched, items}); the request can be cancelled through owner.
         */
        public static JSONObject recognizeSong(byte[] pcm, ReaderHost owner) throws IOException, JSONException {
            if (pcm == null || pcm.length == 0) throw new IOException("没有录到声音");
            JSONObject body = new JSONObject()
                    .put("audio", android.util.Base64.encodeToString(pcm, android.util.Base64.NO_WRAP))
                    .put("format", "pcm_s16le")
                    .put("rate", 8000);
            return call("POST", apiUrl("music/recognize"), body, "", 45000, owner);
        }

        /**
         * A streamed search: GETs the path of the API and hands each page to onPage as soon as
         * SearchResponseParser has read it (partial pages allowed), so results show while the
         * other sources are still answering. owner can cancel it; an error status becomes an
         * ApiException with the server's code and message.
         */
        public static void request(String path, SearchResponseParser.PageListener onPage, ReaderHost owner)
                throws IOException, JSONException {
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(apiUrl(path))).openConnection();
                if (owner != null) owner.trackConnection(conn);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                int status = conn.getResponseCode();
                if (status >= 400) {
                    InputStream err = conn.getErrorStream();
                    String text = err == null ? "" : new String(readAll(err, 1024 * 1024, owner), StandardCharsets.UTF_8);
                    JSONObject json;
                    try {
                        json = new JSONObject(text.isEmpty() ? "{}" : text);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                    ApiException failure = new ApiException(status, json.optString("error", "http_" + status),
                            json.optString("message", "搜索失败（HTTP " + status + "）"));
                    failure.retryAfterSeconds = parseRetryAfter(conn.getHeaderField("Retry-After"));
                    throw failure;
                }
                try (InputStream in = conn.getInputStream()) {
                    SearchResponseParser.readSearchStream(in, true, onPage, owner);
                }
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        // ---- Messages, list answers, share links, AI analysis and top-up checks.

        /** The support chat messages of an answer's items (Message2.listFromJson). */
        public static ArrayList<Message2> parseMessages(JSONArray items) {
            return Message2.listFromJson(items);
        }

        /** The entries of a music-service list answer: the same reading as parseItems. */
        public static ArrayList<SongInfo> parseResultList(String responseText, String source, String resultType) throws JSONException {
            return parseItems(responseText, source, resultType);
        }

        /**
         * The song a canonical share address names (as /api/music/share answers them: QQ 音乐,
         * 酷狗, 喜马拉雅, 网易云), with its source, id and address; null for any other address.
         */
        public static SongInfo parseMusicShare(String url) {
            String u = url == null ? "" : url.trim();
            String[][] patterns = {
                    {"qq", "^https?://y\\.qq\\.com/n/ryqq/songDetail/([A-Za-z0-9]+)"},
                    {"kg", "^https?://(?:www\\.)?kugou\\.com/song/#hash=([A-Za-z0-9]+)"},
                    {"xmla", "^https?://(?:www\\.)?ximalaya\\.com/sound/([0-9]+)"},
                    {"wyy", "^https?://music\\.163\\.com/(?:#/)?song\\?id=([0-9]+)"}};
            for (String[] pattern : patterns) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern[1]).matcher(u);
                if (!m.find()) continue;
                SongInfo song = new SongInfo();
                song.source = pattern[0];
                song.id = m.group(1);
                song.key = song.id;
                song.link = u;
                song.sourceLink = u;
                song.resultType = "song";
                return song;
            }
            return null;
        }

        /**
         * Asks for the AI analysis of a song (POST /api/music/analysis) with the user's session;
         * the client fields in request go along, and the source account's cookie where there is one.
         */
        public static JSONObject requestAiAnalysis(String token, SongInfo song, String musicCookie, JSONObject request,
                ReaderHost owner) throws IOException, JSONException {
            JSONObject body = request == null ? new JSONObject() : new JSONObject(request.toString());
            body.put("song", fieldsToJson(song));
            if (musicCookie != null && !musicCookie.isEmpty()) body.put("musicCookie", musicCookie);
            return call("POST", apiUrl("/api/music/analysis"), body, token == null ? "" : token.trim(), 60000, owner);
        }

        /**
         * Checks a top-up receipt against the pending record it settles: the same order
         * (operationId), the same user and amount where the record names them, and paid
         * (state completed). Anything else throws, so an unpaid or foreign order never counts.
         */
        public static void verifyReceipt(JSONObject receipt, JSONObject pending) throws JSONException {
            if (receipt == null || pending == null) throw new IllegalStateException("充值凭据缺失");
            String operation = pending.getString("operationId");
            if (operation.isEmpty() || !operation.equals(receipt.optString("operationId"))) {
                throw new IllegalStateException("充值凭据与订单不符");
            }
            if (pending.has("userId") && pending.getLong("userId") != receipt.optLong("userId", -1L)) {
                throw new IllegalStateException("充值凭据与账号不符");
            }
            if (pending.has("amountYuan") && !sameAmount(pending.get("amountYuan"), receipt.opt("amountYuan"))) {
                throw new IllegalStateException("充值凭据与金额不符");
            }
            if (!"completed".equals(receipt.optString("state"))) throw new IllegalStateException("订单尚未付款");
        }

        /**
         * Checks a top-up preview against what was asked: the target user (account's userId) and
         * the amount in yuan, with an order number to confirm it by. Throws when they differ.
         */
        public static void checkRechargePreview(JSONObject response, JSONObject account, int amountYuan) throws JSONException {
            JSONObject preview = response.getJSONObject("preview");
            JSONObject user = response.getJSONObject("user");
            if (user.getLong("userId") != account.getLong("userId")) throw new IllegalStateException("充值预览账号不符");
            if (!sameAmount(preview.get("amountYuan"), amountYuan)) throw new IllegalStateException("充值预览金额不符");
            if (preview.optString("operationId", response.optString("operationId", "")).isEmpty()) {
                throw new IllegalStateException("充值预览缺少订单编号");
            }
        }

        /** Two amounts in yuan ("10", 10, 10.0) compared as numbers, to the fen. */
        public static boolean sameAmount(Object a, Object b) {
            try {
                java.math.BigDecimal x = new java.math.BigDecimal(String.valueOf(a).trim());
                java.math.BigDecimal y = new java.math.BigDecimal(String.valueOf(b).trim());
                return x.setScale(2, java.math.RoundingMode.HALF_UP).equals(y.setScale(2, java.math.RoundingMode.HALF_UP));
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * Asks the server to transcode a stream the player cannot play (VIP only): media is the
         * source address, sourceKey the site it came from, profile the output wanted; the options
         * go along. The answer carries jobId, ready and the HLS playUrl.
         */
        public static JSONObject startTranscode(String token, String media, String sourceKey, String profile, JSONObject options)
                throws IOException, JSONException {
            JSONObject body = options == null ? new JSONObject() : new JSONObject(options.toString());
            body.put("media", media == null ? "" : media.trim());
            body.put("source", sourceKey == null ? "" : sourceKey);
            body.put("profile", profile == null ? "" : profile);
            return request("POST", "/api/transcode/start", body, token == null ? "" : token.trim(), 60);
        }

        /**
         * One row of 积分明细 as the list shows it: what it was, the change, the balance after it
         * and when. A row without its sequence, change or time throws, so the caller drops the page.
         */
        public static String parseLedgerEntry(JSONObject entry) throws JSONException {
            entry.getLong("sequence");
            long units = entry.getLong("units");
            long createdAt = entry.getLong("createdAt");
            String kind = entry.optString("kind", "");
            String label = "topup".equals(kind) ? "充值" : "spend".equals(kind) ? "消费" : "prize".equals(kind) ? "抽奖奖励"
                    : "refund".equals(kind) ? "退还" : "adjust".equals(kind) ? "调整" : "变动";
            String note = entry.optString("note", "").trim();
            String change = entry.optString("unitsText", String.format(Locale.ROOT, "%.2f 积分", Math.abs(units) / 100.0));
            if (units > 0 && !change.startsWith("+")) change = "+" + change;
            String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new java.util.Date(createdAt * 1000L));
            String balance = entry.optString("balanceText", "");
            return label + (note.isEmpty() || note.equals(label) ? "" : "：" + note) + "\n" + change
                    + (balance.isEmpty() ? "" : "，余额 " + balance) + "\n" + when;
        }

        /**
         * The body of an answer as text (UTF-8): the error stream for an error status, else the
         * normal one; "" when there is none. owner, when given, can cancel the read.
         */
        public static String readBody(HttpURLConnection conn, boolean errorStatus, ReaderHost owner) throws IOException {
            InputStream in = errorStatus ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return "";
            return new String(readAll(in, 8 * 1024 * 1024, owner), StandardCharsets.UTF_8);
        }

        /**
         * Downloads one item of a batch into dir as title plus the extension its address (or its
         * content type) names: through a ".part" file, with progress, stopping when the worker is
         * interrupted (a cancelled download), and checking the size the server announced. With
         * verifyQuality the file must match the quality chosen (AudioTagWriter); a file that does
         * not is deleted. A previous file of the same name is replaced.
         */
        public static java.io.File downloadFile(String url, java.io.File dir, String title, ProgressListener listener,
                boolean audio, boolean verifyQuality, String sourceUrl, String quality) throws IOException {
            if (!isValidUrl(url)) throw new IOException("下载地址无效");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("创建下载目录失败");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url.trim())).openConnection();
            java.io.File part = null;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept-Encoding", "identity");
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "下载失败（HTTP " + status + "）");
                String extension = guessExtension(conn.getURL().toString());
                if (extension.isEmpty()) extension = guessExtension(url);
                if (extension.isEmpty()) extension = extensionForType(conn.getContentType(), audio);
                String name = title == null || title.trim().isEmpty() ? "download" : title.trim();
                java.io.File target = new java.io.File(dir, name + extension);
                part = new java.io.File(dir, target.getName() + ".part");
                long total = conn.getContentLengthLong();
                long started = android.os.SystemClock.elapsedRealtime();
                // An HLS playlist (named or typed as one, or a body that starts #EXTM3U) is not the
                // media: its segments are, saved in order into the same file (downloadHls).
                String address = conn.getURL().toString();
                boolean playlist = "hls".equals(resolveMediaType("", address))
                        || String.valueOf(conn.getContentType()).toLowerCase(Locale.US).contains("mpegurl");
                // A large file offered in byte ranges comes over several connections (0: not offered).
                long done = total > 0 && !playlist ? rangeDownload(url, conn, part, total, listener, started) : 0L;
                InputStream body = done == 0 ? new java.io.BufferedInputStream(conn.getInputStream(), 64 * 1024) : null;
                if (body != null && !playlist) {
                    byte[] head = new byte[7];
                    body.mark(head.length);
                    int got = 0;
                    for (int n; got < head.length && (n = body.read(head, got, head.length - got)) > 0; ) got += n;
                    body.reset();
                    playlist = got == head.length && "#EXTM3U".equals(new String(head, StandardCharsets.US_ASCII));
                }
                if (playlist) {
                    // The playlist's own type (mpegurl, read as MPEG audio above) names no media:
                    // the joined segments take the name for a type not known.
                    if (guessExtension(address).isEmpty() && guessExtension(url).isEmpty()) {
                        target = new java.io.File(dir, name + extensionForType(null, audio));
                        part = new java.io.File(dir, target.getName() + ".part");
                    }
                    done = total = downloadHls(address, new String(readAll(body, 8 * 1024 * 1024, null), StandardCharsets.UTF_8), part, listener, started);
                }
                long lastReport = 0L;
                if (done == 0 && !playlist) try (InputStream in = body; OutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("下载已取消");
                        out.write(buffer, 0, n);
                        done += n;
                        long now = android.os.SystemClock.elapsedRealtime();
                        // At most a few reports a second; the last one always goes out below.
                        if (now - lastReport >= 250L) {
                            lastReport = now;
                            dispatchProgress(listener, total > 0 ? (int) Math.min(100L, done * 100L / total) : 0, done, total, started);
                        }
                    }
                }
                if (total > 0 && done != total) throw new IOException("下载的文件不完整");
                if (done == 0) throw new IOException("下载的文件为空");
                dispatchProgress(listener, 100, done, total > 0 ? total : done, started);
                if (verifyQuality) AudioTagWriter.verifyDownloadQuality(part, sourceUrl, quality);
                return moveToTarget(part, target, true);
            } finally {
                conn.disconnect();
                if (part != null && part.exists()) part.delete();
            }
        }

        /**
         * Saves an HLS stream into part: the variant of a master playlist (pickVariant), then the
         * media playlist's segments in order, fetched a few at a time (FetchTask2) and, under an
         * AES-128 key tag, decrypted with the key (fetched once per key address,
         * ThreadLocalBoundCallable mode 0) and the tag's IV or the segment's sequence number.
         * Answers the bytes written. A cancelled download (interrupt, or the listener's check)
         * drops every connection through the canceller.
         */
        public static long downloadHls(String address, String text, java.io.File part, ProgressListener listener, long started) throws IOException {
            RequestCanceller canceller = new RequestCanceller();
            RequestContext context = new RequestContext(new CryptoUtil.CookieSession());
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(HLS_CONNECTIONS);
            try {
                if (text.contains("#EXT-X-STREAM-INF")) {
                    String variant = pickVariant(text).url;
                    if (variant.isEmpty()) throw new IOException("视频清单中没有可下载的画质");
                    address = resolveUrl(address, variant);
                    text = new String(fetchBytes(context, null, address, null, null, canceller), StandardCharsets.UTF_8);
                }
                if (!text.trim().startsWith("#EXTM3U")) throw new IOException("视频清单格式不正确");
                // Each segment's address, key address (null: plain) and IV, read in playlist order.
                java.util.List<String> segments = new ArrayList<>();
                java.util.List<String> keys = new ArrayList<>();
                java.util.List<byte[]> ivs = new ArrayList<>();
                long sequence = 0L;
                String keyUrl = null;
                byte[] keyIv = null;
                for (String raw : text.split("\\r?\\n")) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        sequence = Long.parseLong(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-KEY:")) {
                        String method = hlsAttribute(line, "METHOD");
                        if ("NONE".equals(method)) {
                            keyUrl = null;
                        } else if ("AES-128".equals(method)) {
                            keyUrl = resolveUrl(address, hlsAttribute(line, "URI"));
                            String iv = hlsAttribute(line, "IV").replaceFirst("^0[xX]", "");
                            keyIv = null;
                            if (!iv.isEmpty()) {
                                // The IV is a 128-bit number: its bytes right-aligned in 16.
                                byte[] value = new java.math.BigInteger(iv, 16).toByteArray();
                                int n = Math.min(16, value.length);
                                keyIv = new byte[16];
                                System.arraycopy(value, value.length - n, keyIv, 16 - n, n);
                            }
                        } else {
                            throw new IOException("不支持这种视频加密方式（" + method + "）");
                        }
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        segments.add(resolveUrl(address, line));
                        keys.add(keyUrl);
                        ivs.add(keyIv != null ? keyIv : java.nio.ByteBuffer.allocate(16).putLong(8, sequence).array());
                        sequence++;
                    }
                }
                if (segments.isEmpty()) throw new IOException("视频清单中没有分片");
                java.util.Map<String, java.util.concurrent.Future<Object>> keyTasks = new java.util.HashMap<>();
                java.util.List<java.util.concurrent.Future<byte[]>> fetches = new ArrayList<>();
                long done = 0L;
                try (OutputStream out = new java.io.FileOutputStream(part)) {
                    for (int i = 0; i < segments.size(); i++) {
                        // A few segments are in flight ahead of the one being written.
                        while (fetches.size() < segments.size() && fetches.size() < i + HLS_CONNECTIONS) {
                            int next = fetches.size();
                            String key = keys.get(next);
                            if (key != null && !keyTasks.containsKey(key)) keyTasks.put(key, pool.submit(new ThreadLocalBoundCallable(context, key, canceller, 0)));
                            fetches.add(pool.submit(new FetchTask2(context, null, segments.get(next), null, null, canceller)));
                        }
                        byte[] data = hlsResult(fetches.get(i));
                        if (keys.get(i) != null) {
                            try {
                                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec((byte[]) hlsResult(keyTasks.get(keys.get(i))), "AES"),
                                        new javax.crypto.spec.IvParameterSpec(ivs.get(i)));
                                data = cipher.doFinal(data);
                            } catch (java.security.GeneralSecurityException e) {
                                throw new IOException("视频分片解密失败", e);
                            }
                        }
                        out.write(data);
                        done += data.length;
                        dispatchProgress(listener, (i + 1) * 100 / segments.size(), done, 0L, started);
                    }
                }
                return done;
            } finally {
                canceller.cancelAll();
                pool.shutdownNow();
            }
        }

        /** Segments (and keys) of one HLS download fetched at the same time. */
        static final int HLS_CONNECTIONS = 3;

        /** An attribute of an HLS tag (quotes removed), or "" when the tag has none. */
        static String hlsAttribute(String tag, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(tag);
            return m.find() ? m.group(1).replace("\"", "").trim() : "";
        }

        /** The answer of one segment or key fetch; an interrupted wait is a cancelled download. */
        static <T> T hlsResult(java.util.concurrent.Future<T> task) throws IOException {
            try {
                return task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("下载已取消");
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IOException("下载失败", cause);
            }
        }

        /** The file extension for a content type, for addresses that name none. */
        public static String extensionForType(String contentType, boolean audio) {
            String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
            if (type.contains("flac")) return ".flac";
            if (type.contains("mpeg") && !type.contains("video")) return ".mp3";
            if (type.contains("audio/mp4") || type.contains("m4a") || type.contains("aac")) return ".m4a";
            if (type.contains("ogg")) return ".ogg";
            if (type.contains("wav")) return ".wav";
            if (type.contains("video/mp4")) return ".mp4";
            return audio ? ".mp3" : ".mp4";
        }

        // ---- Sources, users' pages, 声音巴士 pages, video play addresses and range downloads.

        /**
         * The sources the app lists and plays through the music service (the music sites and the
         * spoken-word sites) and 声音巴士, whose pages PlaybackQueue reads itself.
         */
        static final java.util.List<String> LIST_SOURCES = java.util.Arrays.asList(
                "wyy", "qq", "kg", "xmla", "qishui", "qmkg", "lanren", "fanqie", "tuu", "qt", "vbus");

        /** True for a source whose lists the app can page through (LIST_SOURCES). */
        public static boolean isSupportedSource(String source) {
            return LIST_SOURCES.contains(normalizeSource(source));
        }

        /**
         * The answer of a user page query (buildUserUrl with kind "user"): it must be the page asked
         * for (the answer echoes source, kind and id), and an error answer throws with its message.
         */
        static JSONObject readUserPage(String url, String source, String kind, String user) {
            String text = musicText(url, "");
            JSONObject response;
            try {
                response = new JSONObject(text.trim().isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                throw new IllegalStateException("用户主页返回格式不正确", e);
            }
            if (response.has("ok") && !response.optBoolean("ok")) {
                String message = response.optString("message", "用户主页读取失败");
                throw new IllegalStateException(message, new ApiException(502, response.optString("error", "user_failed"), message));
            }
            String s = normalizeSource(source);
            String k = kind == null ? "" : kind.trim();
            String id = user == null ? "" : user.trim();
            // An answer for another source, page kind or user would fill the list with someone
            // else's entries.
            if (!normalizeSource(response.optString("source", s)).equals(s) || !response.optString("kind", k).equals(k)
                    || !response.optString("id", id).equals(id)) {
                throw new IllegalStateException("用户主页返回的内容与请求不符");
            }
            return response;
        }

        /** Adds the entries of items (as parseSong reads them) to out; entries that are not objects are skipped. */
        static void addEntries(ArrayList<SongInfo> out, JSONArray items, String source, String resultType) {
            if (items == null) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, resultType));
            }
        }

        /**
         * A user's (or anchor's) page of a source: their songs ("songs", else the page's "data"),
         * albums, created playlists and liked playlists, as one UserContent of that source.
         */
        public static UserContent parseUserResponse(String url, String source, String kind, String user) {
            JSONObject response = readUserPage(url, source, kind, user);
            UserContent content = new UserContent();
            content.source = normalizeSource(source);
            JSONArray songs = response.optJSONArray("songs");
            addEntries(content.songs, songs != null ? songs : response.optJSONArray("data"), content.source, "song");
            addEntries(content.albums, response.optJSONArray("albums"), content.source, "album");
            addEntries(content.playlists, response.optJSONArray("playlists"), content.source, "playlist");
            addEntries(content.likedPlaylists, response.optJSONArray("likedPlaylists"), content.source, "playlist");
            return content;
        }

        /**
         * Reads a user's playlists page (buildUserUrl with section "playlists") into content: the
         * playlists they made and those they liked replace what content held.
         */
        public static void fillUserPlaylists(String url, UserContent content) {
            String user = queryParam(url, "id");
            JSONObject response = readUserPage(url, content.source, queryParam(url, "type"), user);
            content.playlists.clear();
            content.likedPlaylists.clear();
            addEntries(content.playlists, response.optJSONArray("playlists"), content.source, "playlist");
            addEntries(content.likedPlaylists, response.optJSONArray("likedPlaylists"), content.source, "playlist");
        }

        /**
         * A page of a 声音巴士 list from its answer ({code:1, data:{list, page, page_size, total}})
         * and the entries already read from it. The answer must be the page asked for; its total
         * gives the page count, or knownTotal where the answer names none.
         */
        public static TrackListResult buildDzResult(String body, ArrayList<SongInfo> songs, int page, int knownTotal)
                throws JSONException {
            JSONObject envelope = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
            if (envelope.optInt("code", 0) != 1) {
                throw new IllegalStateException(envelope.optString("msg", "").trim().isEmpty()
                        ? "声音巴士内容暂时不可用" : envelope.optString("msg").trim());
            }
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) throw new JSONException("声音巴士内容缺少数据");
            int pageNo = Math.max(1, page);
            if (data.has("page") && data.optInt("page", pageNo) != pageNo) {
                throw new IllegalStateException("声音巴士个人内容请求已失效");
            }
            ArrayList<SongInfo> list = songs == null ? new ArrayList<SongInfo>() : songs;
            int size = Math.max(1, data.optInt("page_size", Math.max(1, list.size())));
            int total = data.optInt("total", 0) > 0 ? data.optInt("total") : Math.max(0, knownTotal);
            return new TrackListResult(list, pageNo, total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
        }

        /** True for the app's own video play address (.../api/video/play?...), which answers the stream itself. */
        public static boolean canResolveDirectly(String url) {
            if (!isValidUrl(url) || !isApiHost(hostOf(url))) return false;
            try {
                String path = new URI(url.trim()).getPath();
                return path != null && path.endsWith("/api/video/play");
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The stream the app's video play address answers ({url, type}). Like musicText, a failure
         * comes back unchecked (the download worker that asks declares no network exceptions),
         * with the message to show and the cause.
         */
        public static ResolvedMedia resolveDirect(String url) {
            // The signed-in session goes along, as the video pages send it to the same address.
            Context app = Nat64MirrorUtils.appContext;
            String token = app == null ? "" : app.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                    .getString("user_token", "");
            try {
                JSONObject answer = call("GET", url.trim(), null, token, 20000, activeRoute.get());
                String media = answer.optString("url", "").trim();
                if (!isValidUrl(media)) throw new IllegalStateException("未获取到播放地址");
                return new ResolvedMedia(media, resolveMediaType(answer.optString("type", ""), media));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(describeError("播放地址获取失败，请稍后重试。", e), e);
            }
        }

        /** The app's play-address resolver for a video page (or a stream it must sign). */
        public static final String RESOLVER_URL = "http://203.0.113.10/qcb/";

        /**
         * The stream behind a video page or stream address, through the play-address resolver
         * (?url= -> {code:200, url, type}); a master playlist is first replaced by its best
         * variant. owner, when given, can cancel the request. Throws (unchecked, as resolveDirect)
         * with the resolver's message when it finds nothing.
         */
        public static ResolvedMedia resolvePlayUrl(String url, ReaderHost owner) {
            try {
                return askResolver(url, owner);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(describeError(e.getMessage() == null ? "未获取到播放地址" : e.getMessage(), e), e);
            }
        }

        static ResolvedMedia askResolver(String url, ReaderHost owner) throws IOException, JSONException {
            String address = url == null ? "" : url.trim();
            if (address.toLowerCase(Locale.US).contains(".m3u8")) {
                try {
                    String playlist = fetchText(address, null);
                    if (playlist.contains("#EXTM3U") && playlist.contains("#EXT-X-STREAM-INF")) {
                        String variant = resolveUrl(address, pickVariant(playlist).url);
                        if (isValidUrl(variant)) address = variant;
                    }
                } catch (SocketTimeoutException e) {
                    throw e;
                } catch (IOException e) {
                    // An unreadable playlist is handed to the resolver as it is.
                }
            }
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(RESOLVER_URL + "?url=" + encode(address))).openConnection();
                if (owner != null) owner.trackConnection(conn);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(25000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Referer", REFERER);
                conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
                int status = conn.getResponseCode();
                String text = readBody(conn, status >= 400, owner);
                if (status >= 400) throw new HttpException(status, "播放地址获取失败（HTTP " + status + "）");
                JSONObject root = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                String media = root.optString("url", "").trim();
                if (root.optInt("code", 0) != 200 || !isValidUrl(media)) {
                    String message = root.optString("msg", "").trim();
                    throw new IOException(message.isEmpty() ? "未获取到播放地址" : message);
                }
                return new ResolvedMedia(media, resolveMediaType(root.optString("type", ""), media));
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * Opens one byte range of a media file for the range download (RangeDownloadTask through
         * TaskWrapper): url with the Referer and User-Agent its site wants (blank: none), range as
         * "bytes=a-b", and If-Range with the entity tag (identity) of the first answer, so a file
         * that changed meanwhile answers whole (200) instead of with a wrong range. onOpened gets
         * the connection before it is read (a cancelled download disconnects it there). The
         * caller reads the status and checks the range.
         */
        public static HttpURLConnection openRangeRequest(String url, String referer, String userAgent, String range,
                String identity, java.util.function.Consumer<? super HttpURLConnection> onOpened) throws IOException {
            if (!isValidUrl(url)) throw new IOException("下载地址无效");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url.trim())).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Range", range);
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (identity != null && !identity.trim().isEmpty()) conn.setRequestProperty("If-Range", identity.trim());
                if (referer != null && !referer.trim().isEmpty()) conn.setRequestProperty("Referer", referer.trim());
                if (userAgent != null && !userAgent.trim().isEmpty()) conn.setRequestProperty("User-Agent", userAgent.trim());
                if (onOpened != null) onOpened.accept(conn);
                return conn;
            } catch (RuntimeException e) {
                conn.disconnect();
                throw e;
            }
        }

        // (end of ApiClient)
    }

    /** The text, or the fallback when it is null or blank. */
    public static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    public static String valueOr(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String valueOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String textOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    /** The text a view shows, or the fallback when it is missing or blank. */
    public static String textOrDefault(TextView view, String fallback) {
        CharSequence text = view == null ? null : view.getText();
        return orDefault(text == null ? null : text.toString(), fallback);
    }

    /** An error message for the user, or the fallback when the exception carried none. */
    public static String messageOr(String message, String fallback) {
        return orDefault(message, fallback);
    }

    /** At most max characters of the text, for log lines; null becomes "". */
    public static String truncate(int max, String value) {
        String text = value == null ? "" : value;
        return text.length() <= max ? text : text.substring(0, Math.max(0, max)) + "…";
    }

    /** A URL for the log: scheme, host and path only, so tokens in the query never reach it. */
    public static String maskUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        try {
            java.net.URI uri = new java.net.URI(url.trim());
            if (uri.getHost() == null) return truncate(80, url.trim().replaceAll("[?#].*$", ""));
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return uri.getScheme() + "://" + uri.getHost() + truncate(120, path) + (uri.getRawQuery() != null ? "?…" : "");
        } catch (Exception e) {
            return truncate(80, url.trim().replaceAll("[?#].*$", ""));
        }
    }

    /** A value for the log with URLs masked and line breaks removed. */
    public static String sanitize(String value) {
        if (value == null) return "";
        String text = value.trim().replaceAll("[\\r\\n\\t]+", " ");
        if (text.startsWith("http://") || text.startsWith("https://")) return maskUrl(text);
        return truncate(200, text);
    }

    /** The media of a player for the log: its masked address and its stream kind. */
    public static String describeMedia(String url) {
        if (url == null || url.trim().isEmpty()) return "none";
        String lower = url.toLowerCase(Locale.US);
        String kind = lower.contains(".m3u8") ? "hls" : lower.contains(".mpd") ? "dash"
                : lower.startsWith("rtmp") ? "rtmp" : lower.contains(".flv") ? "flv"
                : lower.startsWith("content:") || lower.startsWith("file:") ? "local" : "progressive";
        return kind + ":" + maskUrl(url);
    }

    /** An exception for the log: its class, message and first causes, on one line. */
    /** A failure as the user is told it: the server's message, else the fallback. */
    public static String describeError(Context context, Throwable error, String fallback) {
        return ApiClient.describeError(fallback, error);
    }

    public static String describeError(Throwable error) {
        if (error == null) return "none";
        StringBuilder out = new StringBuilder();
        Throwable current = error;
        for (int depth = 0; current != null && depth < 3; depth++) {
            if (depth > 0) out.append(" <- ");
            out.append(current.getClass().getSimpleName());
            if (current instanceof ApiClient.HttpException) out.append('(').append(((ApiClient.HttpException) current).statusCode).append(')');
            String message = current.getMessage();
            if (message != null && !message.isEmpty()) out.append(": ").append(sanitize(truncate(300, message)));
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        return out.toString();
    }

    /** One line for the diagnostic log: the event name and its details. */
    public static void logEvent(Context context, String event, String detail) {
        Log.i(TAG, event + (detail == null || detail.isEmpty() ? "" : " " + detail));
        // The line also goes to the diagnostic log that 诊断日志 uploads.
        if (context != null) appendDiagnosticLine(context, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US)
                .format(new java.util.Date()) + " " + event + (detail == null || detail.isEmpty() ? "" : " " + detail) + "\n");
    }

    public static void logError(Context context, String event, String detail) {
        Log.w(TAG, event + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    public static void reportEvent(Context context, String event, String detail) {
        logEvent(context, event, detail);
    }

    public static void logPlayerEvent(Context context, String event, String detail) {
        logEvent(context, event, detail);
    }

    /** Shows a status text in the view and has screen readers speak it. */
    public static void showStatus(MainActivity activity, TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        if (activity != null && !activity.isFinishing()) view.announceForAccessibility(text);
    }

    /** The trimmed text of an input field; "" when the field is missing. */
    public static String readInput(MainActivity activity, TextView input) {
        if (input == null || input.getText() == null) return "";
        return input.getText().toString().trim();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.trim().matches("^1[3-9]\\d{9}$");
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour. */
    public static String formatTime(long ms) {
        long total = Math.max(0L, ms) / 1000L;
        long h = total / 3600L, m = total % 3600L / 60L, s = total % 60L;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A source key as the code compares it: trimmed and lower case. */
    public static String normalizeSource(String source) {
        return source == null ? "" : source.trim().toLowerCase(Locale.US);
    }

    /** True for the 声音巴士 (vbus.cc) source. */
    public static boolean isAudioBusSource(String source) {
        return "vbus".equals(normalizeSource(source));
    }



    /**
     * What a music source shows on a user's (or anchor's) page, by section: their songs, albums,
     * created playlists and liked playlists (PlaybackQueue.fetchSongs pages through one of them;
     * ApiClient.parseUserResponse / fillUserPlaylists fill it). source is the source it was read
     * from, so entries of a list are asked for from the same source.
     */
    public static final class UserContent {
        public String source = "";
        public final ArrayList<SongInfo> songs = new ArrayList<>();
        public final ArrayList<SongInfo> albums = new ArrayList<>();
        public final ArrayList<SongInfo> playlists = new ArrayList<>();
        public final ArrayList<SongInfo> likedPlaylists = new ArrayList<>();
    }

    /** One playable item of a list: a song, a program, an episode or a video, as its source gave it. */
    public static final class SongInfo {
        public String source = "";
        public String provider = "";
        public String api = "";
        public String key = "";
        public String id = "";
        public String mid = "";
        public String hash = "";
        public String mediaId = "";
        public String mediaMid = "";
        public String contentId = "";
        public String songType = "";
        public String itemId = "";
        public String subId = "";
        public String primaryId = "";
        public String secondaryId = "";
        public String trackId = "";
        public String trackName = "";
        public String title = "";
        public String name = "";
        public String artist = "";
        public String singer = "";
        public String singerId = "";
        public String singerMid = "";
        public String author = "";
        public String userId = "";
        public String album = "";
        public String albumId = "";
        public String albumMid = "";
        public String albumName = "";
        public String albumSource = "";
        public String cover = "";
        public String imageUrl = "";
        public String intro = "";
        public String tags = "";
        public String kind = "";
        public String subKind = "";
        public String section = "";
        public String sectionKey = "";
        public String type = "";
        public String resultType = "";
        public String mediaType = "";
        public String detailKind = "";
        public String detailSection = "";
        public String detailUrl = "";
        public String link = "";
        public String sourceLink = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String sourceExtra = "";
        public String videoTitle = "";
        public String episodeTitle = "";
        public String musicContext = "";
        public String videoContext = "";
        public String url = "";
        public String playUrl = "";
        public String mediaUrl = "";
        public String playHeaders = "";
        public int durationSec;
        public int albumOrder;
        public int sortIndex;
        public int totalCount;
        /** Set by whoever builds the entry; catalog entries (artists, albums, lists) stay false. */
        public boolean playable;
        /** The qualities the source offers; both names are the same list. */
        public final ArrayList<QualityOption> qualityOptions = new ArrayList<>();
        public final ArrayList<QualityOption> qualities = qualityOptions;
    }

    /** One quality of a song: what the user sees, the address that plays it and its saved key. */
    public static final class QualityOption {
        public final String label;
        public final String url;
        public final String key;

        public QualityOption(String label, String url, String key) {
            this.label = label == null ? "" : label;
            this.url = url == null ? "" : url;
            this.key = key == null ? "" : key;
        }
    }

    /** One loaded page of a list. songs, tracks and items are the same list. */
    public static final class TrackListResult {
        public final ArrayList<SongInfo> songs;
        public final ArrayList<SongInfo> tracks;
        public final ArrayList<SongInfo> items;
        public final int page;
        public final int totalCount;
        public final int pageSize;
        public final int totalPages;
        /** True when the total is known, so pages keep their order and count. */
        public final boolean fixedOrder;

        public TrackListResult(ArrayList<SongInfo> songs, int page, int totalCount, int pageSize, int totalPages,
                boolean fixedOrder) {
            this.songs = songs == null ? new ArrayList<SongInfo>() : songs;
            this.tracks = this.songs;
            this.items = this.songs;
            this.page = page;
            this.totalCount = totalCount;
            this.pageSize = pageSize;
            this.totalPages = totalPages;
            this.fixedOrder = fixedOrder;
        }

        /** An empty result for a page that could not be loaded. */
        public TrackListResult(int page) {
            this(new ArrayList<SongInfo>(), page, 0, 0, 0, false);
        }
    }

    /**
     * A playing list and where it came from: its songs and position, the page it is on, and the
     * search or catalog state that produced it, so that paging and history can continue it.
     */
    public static final class PlaybackCallback {
        public ArrayList<SongInfo> songs;
        public ArrayList<SongInfo> items;
        public ArrayList<SongInfo> results;
        public int index;
        public String sourceId = "";
        public String source = "";
        public String type = "";
        public String kind = "";
        public int page;
        public int size;
        /** The album or list entry the songs belong to; album is the same entry. */
        public SongInfo current;
        public SongInfo album;
        public SongInfo song;
        public int totalCount;
        public int pageSize;
        public int totalPages;
        public boolean fixedOrder;
        public int sourceOffset;
        public int sourceLimit;
        public String listId = "";
        public String listType = "";
        public String key = "";
        public String keyword = "";
        public String searchType = "";
        public String personalPlaylistId = "";
        public String personalPlaylistName = "";
        public int resultCount;
        public int totalItems;
        public boolean totalKnown;
        public int position;
        public int offset;

        public PlaybackCallback(ArrayList<SongInfo> songs, int index, String sourceId, String type, String kind, int page,
                int size, SongInfo current, int totalCount, int pageSize, int totalPages, boolean fixedOrder) {
            this.songs = songs == null ? new ArrayList<SongInfo>() : songs;
            this.items = this.songs;
            this.results = this.songs;
            this.index = index;
            this.sourceId = sourceId == null ? "" : sourceId;
            this.source = this.sourceId;
            this.type = type == null ? "" : type;
            this.kind = kind == null ? "" : kind;
            this.page = page;
            this.size = size;
            this.current = current;
            this.album = current;
            this.totalCount = totalCount;
            this.pageSize = pageSize;
            this.totalPages = totalPages;
            this.fixedOrder = fixedOrder;
            this.totalKnown = fixedOrder;
            this.resultCount = this.songs.size();
            this.totalItems = totalCount;
        }
    }



    /**
     * Writes the public instance fields of a record (strings, numbers, flags) under their own
     * names. The stored history and download records are saved and synced in this form.
     */
    public static JSONObject fieldsToJson(Object record) throws JSONException {
        JSONObject out = new JSONObject();
        for (Field field : record.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod)) continue;
            Class<?> type = field.getType();
            if (type != String.class && type != int.class && type != long.class && type != boolean.class) continue;
            try {
                Object value = field.get(record);
                out.put(field.getName(), value == null ? "" : value);
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return out;
    }

    /** Reads back what fieldsToJson wrote; missing keys keep the record's defaults. */
    public static <T> T fieldsFromJson(T record, JSONObject json) {
        if (json == null) return record;
        for (Field field : record.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(field.getName())) continue;
            String name = field.getName();
            Class<?> type = field.getType();
            try {
                if (type == String.class) field.set(record, json.isNull(name) ? "" : json.optString(name, ""));
                else if (type == int.class) field.setInt(record, json.optInt(name, field.getInt(record)));
                else if (type == long.class) field.setLong(record, json.optLong(name, field.getLong(record)));
                else if (type == boolean.class) field.setBoolean(record, json.optBoolean(name, field.getBoolean(record)));
            } catch (IllegalAccessException ignored) {
                // Public fields of these records are always accessible.
            }
        }
        return record;
    }

    /**
     * The signed-in account as a task saw it when it started: a task compares it with the
     * current one before it touches the screen, so a result for a replaced login is dropped.
     */
    public static class Account {
        /** The account's own key (its user id), the same for every session of one account. */
        public final String stationId;
        public final String token;
        public final long generation;

        public Account(String stationId, String token, long generation) {
            this.stationId = stationId == null ? "" : stationId;
            this.token = token == null ? "" : token;
            this.generation = generation;
        }
    }

    /** The same account snapshot under the name some callers use (see ALIASES: one thing, two names). */
    public static final class AccountInfo extends Account {
        public AccountInfo(String stationId, String token, long generation) {
            super(stationId, token, generation);
        }
    }

    /** One entry of 我听的: the item last played, where it stopped and the list it came from. */
    public static final class ListenRecord {
        public String id = "";
        public String key = "";
        public String recordId = "";
        public String tag = "";
        public String json = "";
        public String source = "";
        public String sourceId = "";
        public String sourceName = "";
        public String sourceLabel = "";
        public String mediaType = "";
        public String title = "";
        public String trackTitle = "";
        public String displayName = "";
        public String artist = "";
        public String singer = "";
        public String author = "";
        public String album = "";
        public String albumId = "";
        public String albumMid = "";
        public String albumName = "";
        public String albumTitle = "";
        public String mid = "";
        public String cover = "";
        public String intro = "";
        public String tags = "";
        public String url = "";
        public String playUrl = "";
        public String mediaUrl = "";
        public String playHeaders = "";
        public String detailUrl = "";
        public String detailJson = "";
        public String videoTitle = "";
        public String episodeTitle = "";
        public String musicContext = "";
        public String videoContext = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String sourceExtra = "";
        public String contextJson = "";
        public String searchState = "";
        public String playbackState = "";
        public String itemProgress = "";
        public String episodeProgressJson = "";
        public int positionMs;
        public int durationMs;
        public long updatedAt;
        public long playedAt;
        public long lastPlayedAt;
        public long timestamp;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        /** A record from its stored JSON; a missing entry gives null, which callers drop. */
        public static ListenRecord fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new ListenRecord(), json);
        }
    }

    /** One history item as the server stores it (listening and watching alike). */
    public static final class ListenItem {
        public String id = "";
        public String key = "";
        public String videoId = "";
        public String resourceId = "";
        public String playbackId = "";
        public String title = "";
        public String subtitle = "";
        public String category = "";
        public String group = "";
        public String episode = "";
        public String url = "";
        public String link = "";
        public String primaryUrl = "";
        public String secondaryUrl = "";
        public String fallbackUrl = "";
        public String mediaUrl = "";
        public String detailUrl = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String contextJson = "";
        public int positionMs;
        public int durationMs;
        public long updatedAt;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static ListenItem fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new ListenItem(), json);
        }
    }

    /** One download as 下载记录 lists it: what, where to, and how far it got. */
    public static final class DownloadRecord {
        public String id = "";
        public String trackKey = "";
        public String source = "";
        public String mediaType = "";
        public String title = "";
        public String series = "";
        public String episode = "";
        public String artist = "";
        public String albumTitle = "";
        public boolean audioAlbum;
        public String playUrl = "";
        public String streamUrl = "";
        public String fileName = "";
        public String filePath = "";
        public String saveDir = "";
        public String savePath = "";
        public String saveRoot = "";
        public String saveSource = "";
        public String folderMode = "";
        /** waiting, running, success, failed or cancelled. */
        public String status = "";
        public String message = "";
        public String error = "";
        public boolean resolving;
        public int percent;
        public int position;
        public int priority;
        public int episodeIndex;
        public int batchSize = 1;
        public long fileSize;
        public long downloadedBytes;
        public long speed;
        public long eta;
        public long createdAt;
        public long updatedAt;
        public long downloadedAt;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static DownloadRecord fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new DownloadRecord(), json);
        }
    }



    /** One live TV or radio channel of the catalog, and the lines found for it. */
    public static class ChannelItem {
        public String id = "";
        public String channelId = "";
        public String key = "";
        public String kind = "";
        public String name = "";
        public String label = "";
        public String url = "";
        public String referer = "";
        public String origin = "";
        public String userAgent = "";
        public String cookie = "";
        public String group = "";
        public String groupName = "";
        public String tvgId = "";
        public String source = "";
        public String format = "";
        public String extra = "";
        /** The line this channel plays, as the live config names it; "" once the line is gone. */
        public String lineSpec = "";
        public Map<String, String> headers = new HashMap<>();
        public ArrayList<String> urls = new ArrayList<>();
        public ArrayList<String> backupUrls = new ArrayList<>();
        public ArrayList<String> fallbackUrls = new ArrayList<>();
        public ArrayList<String> playUrls = new ArrayList<>();
        public ArrayList<String> playNames = new ArrayList<>();
        /** The audio and quality tracks the channel's lines offer. */
        public final ArrayList<TrackRef> tracks = new ArrayList<>();

        public ChannelItem() {
        }

        /** A catalog channel: name, address and the request headers its source wants. */
        public ChannelItem(String name, String url, String referer, String origin, String userAgent) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.referer = referer == null ? "" : referer;
            this.origin = origin == null ? "" : origin;
            this.userAgent = userAgent == null ? "" : userAgent;
        }
    }

    /**
     * A channel about to be played (the same thing as ChannelItem, built from a resolved line):
     * name, first address, group, stream format and extra data.
     */
    public static final class ChannelInfo extends ChannelItem {
        public ChannelInfo(String name, String url, String groupName, String format, String extra) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.groupName = groupName == null ? "" : groupName;
            this.group = this.groupName;
            this.format = format == null ? "" : format;
            this.extra = extra == null ? "" : extra;
            if (!this.url.isEmpty()) this.urls.add(this.url);
        }
    }

    /** A category of the live catalog with its channels. */
    public static final class ChannelGroup {
        public final String id;
        public final String title;
        /** The channels of the group; channels is the same list under the name search uses. */
        public final ArrayList<ChannelItem> items;
        public final ArrayList<ChannelItem> channels;

        public ChannelGroup(String id, String title, ArrayList<ChannelItem> items) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.items = items == null ? new ArrayList<ChannelItem>() : items;
            this.channels = this.items;
        }
    }

    /**
     * The lines found for a channel: the playable addresses (urls, then backupUrls), their stream
     * format and request headers, the route names shown to the user, and the grouped entries.
     */
    public static final class RouteGroup {
        public String type = "";
        public String name = "";
        public String label = "";
        public String extra = "";
        public String format = "";
        public String userAgent = "";
        public String referer = "";
        public Map<String, String> headers = new HashMap<>();
        public ArrayList<String> urls = new ArrayList<>();
        public ArrayList<String> backupUrls = new ArrayList<>();
        public ArrayList<String> routes = new ArrayList<>();
        public ArrayList<String> keys = new ArrayList<>();
        @SuppressWarnings("rawtypes")
        public ArrayList items = new ArrayList();
    }

    /** True when the group has at least one route to choose from. */
    public static boolean hasRoutes(RouteGroup group) {
        return group != null && group.routes != null && !group.routes.isEmpty();
    }


    /**
     * One item to download, as a batch queues it: what it is, where it plays from, the quality
     * asked for and where it is saved. DownloadStore calls the same thing Track.
     */
    public static final class DownloadCallback {
        public String trackKey = "";
        public String title = "";
        public String name = "";
        public String series = "";
        public String artist = "";
        public String albumTitle = "";
        public String source = "";
        public String provider = "";
        public String mediaType = "";
        public String sourceUrl = "";
        public String playUrl = "";
        public String quality = "";
        public String qualityError = "";
        public String fileName = "";
        public String organization = "";
        public String rootPath = "";
        public String saveRoot = "";
        public String saveSource = "";
        /** "artist" puts files in a folder per artist; anything else keeps one folder per source. */
        public String folderMode = "";
        public boolean audioAlbum;
        public int position;
        public int priority;
        public int episodeIndex;
        public int batchSize = 1;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static DownloadCallback fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new DownloadCallback(), json);
        }
    }

    /**
     * A choice button's model: the selected index, how many choices there are, and what a new
     * choice does. bindSelection reads the first two and calls the third.
     */
    public interface SelectionCallback {
        int getSelectedIndex();

        int getItemCount();

        void onItemSelected(int index);
    }

    /** A cancellable load (novel pages and chapters); the same handle as ReaderHost. */
    public static final class CancelToken extends ReaderHost {
    }

    /** A loaded text and its labels, as the result cache keeps it. */
    public static final class Payload {
        public final String label;
        public final String value;
        public final String extra;

        public Payload(String label, String value, String extra) {
            this.label = label;
            this.value = value;
            this.extra = extra;
        }
    }

    /** A cached payload and when it was stored (wall-clock ms). */
    public static final class CacheEntry {
        public final Payload payload;
        public final long createdAt;

        public CacheEntry(Payload payload, long createdAt) {
            this.payload = payload;
            this.createdAt = createdAt;
        }
    }

    /** One episode of a video: its name and the address it plays from. */
    public static final class Episode {
        public String title = "";
        public String url = "";

        public Episode() {
        }

        public Episode(String title, String url) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
        }
    }

    /** An entry of a list the user can reorder; index is its place in the original list. */
    public static final class SortItem {
        public final int index;

        public SortItem(int index) {
            this.index = index;
        }
    }


    /** True for an entry that can be played itself (a song or episode, not an artist or list). */
    public static boolean isPlayable(SongInfo song) {
        return song != null && song.playable;
    }


    /**
     * The release update configuration (from the update host): the newest version and the
     * package that installs it. isValid: the version is named; isComplete: the package can also
     * be downloaded and checked (address on the update host, size and SHA-256).
     */
    public static final class ConfigParser {
        public int versionCode;
        public String versionName = "";
        public String apkUrl = "";
        public long apkSize;
        public String sha256 = "";
        public String changelog = "";
        /** Versions below this one must update before the app can be used. */
        public int minVersionCode;

        public static ConfigParser parse(JSONObject root) {
            ConfigParser config = new ConfigParser();
            if (root == null) return config;
            config.versionCode = root.optInt("versionCode", 0);
            config.versionName = root.optString("versionName", "").trim();
            config.apkUrl = root.optString("apkUrl", "").trim();
            config.apkSize = root.optLong("apkSize", 0L);
            config.sha256 = root.optString("sha256", "").trim().toLowerCase(Locale.US);
            config.minVersionCode = root.optInt("minVersionCode", 0);
            JSONArray notes = root.optJSONArray("changelog");
            if (notes != null) {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < notes.length(); i++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(notes.optString(i));
                }
                config.changelog = text.toString();
            } else {
                config.changelog = root.optString("changelog", "");
            }
            return config;
        }

        public boolean isValid() {
            return versionCode > 0 && !versionName.isEmpty();
        }

        public boolean isComplete() {
            // The package lies beside latest.json on the update host (…/jalnevia_update/NAME.apk):
            // its folder must pass the same host/scheme/path check as the configuration itself.
            return isValid() && apkUrl.matches("[^?#]*/[A-Za-z0-9._-]+\\.apk")
                    && UpdateUrlUtil.isUpdateUrl(apkUrl.replaceFirst("[^/]+$", "latest.json")) && apkSize > 0 && sha256.matches("[0-9a-f]{64}");
        }
    }

    /**
     * A reload of the current content, run later on the UI thread; counter numbers the loads
     * started, so a log line can tell them apart.
     */
    public static final class LoadTask {
        public static int counter;
        public final MainActivity activity;
        /** The same activity under the name a page loader reads it by. */
        public final MainActivity this$0;
        public final int number;

        public LoadTask(MainActivity activity) {
            this.activity = activity;
            this.this$0 = activity;
            synchronized (LoadTask.class) {
                this.number = ++counter;
            }
        }
    }



    /**
     * A captured key press on its way through the clock's volume-key shortcuts: the event, the
     * account whose clock settings apply, and whether its handling has finished. While a key is
     * in flight (check() true) the next key continues its gesture instead of starting anew.
     */
    public static final class Checker {
        public final KeyEvent event;
        public final String key;
        public volatile boolean finished;

        public Checker(KeyEvent event, String key) {
            this.event = event;
            this.key = key == null ? "" : key;
        }

        /** True while this key is still being handled. */
        public boolean check() {
            return !finished;
        }

        /** A key is handled once; a finished or empty capture is skipped. */
        public boolean isValid() {
            return event != null && !finished;
        }

        /** Marks the key handled; later checks report it is no longer in flight. */
        public void finish() {
            finished = true;
        }
    }

    // ---- Small shell helpers that listeners and posted tasks call back into.

    /**
     * Shows a countdown on a button: "text（n）" while n is above 0, with the button disabled, so
     * that a choice cannot be made before the user has heard the text; at 0 the plain text comes
     * back and the button is enabled.
     */
    public static void updateCountdown(MainActivity activity, Button button, int remaining, String text) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (remaining <= 0) {
            button.setText(text);
            button.setEnabled(true);
            return;
        }
        button.setEnabled(false);
        button.setText(text + "（" + remaining + "）");
        // Each step posts the next one a second later with one less left.
        button.postDelayed(new ButtonUpdateRunnable(activity, button, remaining, text), 1000L);
    }

    /** An action kept until the screen can run it, for example after a permission screen returns. */
    public Runnable pendingAction;

    /** Runs the pending action once, if there is one. */
    public static void runPendingAction(MainActivity activity) {
        Runnable action = activity.pendingAction;
        activity.pendingAction = null;
        if (action != null && !activity.isFinishing()) action.run();
    }

    /** Lists every section of the main menu in a dialog, for reaching them from any screen. */
    public void showMoreMenu() {
        String[] labels = new String[MENU.length];
        for (int i = 0; i < MENU.length; i++) labels[i] = MENU[i][0];
        new AlertDialog.Builder(this)
                .setTitle("更多")
                .setItems(labels, (dialog, which) -> openSection(MENU[which][1]))
                .setNegativeButton("取消", null)
                .show();
    }

    /** Opens the settings section. */
    public static void openSettings(MainActivity activity) {
        activity.openSection("settings");
    }

    // Hourly-announcement enable flow: set while enabling runs, cleared when the user cancels.
    public boolean clockEnabling;
    /** What to run once the permission the clock needs has been granted. */
    public Runnable pendingClockRequest;

    /**
     * One track a live channel or line offers (audio language, quality variant): the source that
     * serves it, its id there, the quality label and its address. The catalog cache stores it as
     * the array [source, id, quality, url].
     */
    public static final class TrackRef {
        public final String source;
        public final String id;
        public final String quality;
        public final String url;

        public TrackRef(String source, String id, String quality, String url) {
            this.source = source == null ? "" : source;
            this.id = id == null ? "" : id;
            this.quality = quality == null ? "" : quality;
            this.url = url == null ? "" : url;
        }
    }

    /**
     * One message of the chat with support, as the server sends it: its id (ids grow with time),
     * whether support or the user wrote it, the text, when it was written, and whether support's
     * message has reached and been read by the user.
     */
    public static final class Message2 {
        public final long id;
        public final boolean fromSupport;
        public final String content;
        public final long createdAt;
        public final boolean delivered;
        public final boolean read;

        public Message2(long id, boolean fromSupport, String content, long createdAt, boolean delivered, boolean read) {
            this.id = id;
            this.fromSupport = fromSupport;
            this.content = content == null ? "" : content;
            this.createdAt = createdAt;
            this.delivered = delivered;
            this.read = read;
        }

        /** The message in a response, or null when there is none or it has no id. */
        public static Message2 fromJson(JSONObject json) {
            if (json == null || json.optLong("id", 0L) <= 0L) return null;
            String from = json.optString("from", json.optString("sender", ""));
            return new Message2(json.optLong("id"), "support".equals(from), json.optString("content", ""),
                    json.optLong("createdAt", 0L), json.optBoolean("delivered", false), json.optBoolean("read", false));
        }

        /** The messages of a response's items, oldest first as sent; entries without an id are left out. */
        public static ArrayList<Message2> listFromJson(JSONArray items) {
            ArrayList<Message2> list = new ArrayList<>();
            if (items == null) return list;
            for (int i = 0; i < items.length(); i++) {
                Message2 message = fromJson(items.optJSONObject(i));
                if (message != null) list.add(message);
            }
            return list;
        }

        /** The row the chat list shows and the screen reader reads: who, when, then the text. */
        @Override
        public String toString() {
            String when = createdAt > 0L
                    ? new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(createdAt))
                    : "";
            return (fromSupport ? "客服" : "我") + (when.isEmpty() ? "" : " " + when) + "：" + content;
        }
    }

    /** Id of the last message of a batch (the newest, as the server lists them), 0 for none. */
    public static long lastMessageId(ArrayList<Message2> items) {
        return items == null || items.isEmpty() ? 0L : items.get(items.size() - 1).id;
    }

    /** The largest id in a batch, 0 for none; where the next poll for newer messages starts. */
    public static long maxMessageId(ArrayList<Message2> items) {
        long max = 0L;
        if (items != null) for (Message2 message : items) max = Math.max(max, message.id);
        return max;
    }

    /** Guards the read marks of the support chat that tasks finishing on the UI thread compare and store. */
    public final Object chatLock = new Object();
    /** On while the chat screen wants new messages; the poll loop ends when it goes off. */
    public volatile boolean chatPolling;
    /** The thread of the running poll loop; a loop whose thread is no longer this one stops. */
    public volatile Thread chatPollThread;

    // Focus, screen and list state that posted focus tasks check before they act.

    /** Counts screen sessions, so a task posted for an earlier screen can tell that it is stale. */
    public static final class SessionToken {
        private long value;

        /** Starts a new session and returns its id. */
        public synchronized long next() {
            return ++value;
        }

        public synchronized long current() {
            return value;
        }

        public synchronized boolean isCurrent(long id) {
            return id == value;
        }
    }

    /** The session of the screen now shown; each screen change starts a new one. */
    public final SessionToken screenSession = new SessionToken();
    /** Number of the screen now shown; 2 is the main list. */
    public int currentScreen;
    /** Raised each time a list screen is rebuilt, so posted row focus for the old list is dropped. */
    public int listGeneration;
    /** The list of the main screen while it is shown. */
    public ListView mainList;
    /** The view that holds the current screen; LayoutChangeRelay watches it for size changes. */
    public View contentRoot;

    /** Moves input focus and the screen reader's focus to the view, if it is still on screen. */
    public void requestFocusFor(View view) {
        if (view == null || !view.isShown()) return;
        if (!view.isFocusable()) view.setFocusable(true);
        view.requestFocus();
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /**
     * The content root changed size (for example the soft keyboard opened or closed): keeps the
     * focused view on screen once the new layout is done.
     */
    public void onContentResized() {
        final View focused = getCurrentFocus();
        if (focused == null) return;
        focused.post(() -> {
            if (!focused.isShown()) return;
            Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
            focused.requestRectangleOnScreen(rect, true);
        });
    }

    // Messages, dialogs and spoken feedback.

    /** Shows a short toast; safe to call from any thread. */
    public void showToast(final String message) {
        if (message == null || message.isEmpty()) return;
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** Has the screen reader speak the text without moving its focus. */
    public void announce(final String text) {
        if (text == null || text.trim().isEmpty()) return;
        runOnUiThread(() -> {
            View root = getWindow() == null ? null : getWindow().getDecorView();
            if (root != null) root.announceForAccessibility(text);
        });
    }

    /** A dialog with a title, a message and one button that closes it. */
    public void showMessageDialog(final String title, final String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message == null ? "" : message)
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    /**
     * Copies the text to the clipboard and says so; the anchor, when given, is the view that
     * speaks the confirmation, otherwise a toast does.
     */
    public void copyToClipboard(String label, String text, View anchor) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            showToast("复制失败，剪贴板不可用。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text == null ? "" : text));
        String done = label + "已复制";
        if (anchor != null) anchor.announceForAccessibility(done);
        else showToast(done);
    }

    /** Shows the result of a Dou Dizhu access check in a dialog the screen reader reads out. */
    public void showVerifyResult(String text) {
        showMessageDialog("验证结果", text == null || text.trim().isEmpty() ? "验证没有返回结果，请稍后重试。" : text.trim());
    }

    // The loading overlay that covers the player while a stream starts.

    /** The overlay view; null until the player screen builds it. */
    public View loadingOverlay;
    /**
     * Set while the overlay must stay hidden (the stream already shows a picture, or the player
     * closed), so a delayed show posted earlier does nothing.
     */
    public boolean overlaySuppressed;

    public void setOverlayVisible(boolean visible) {
        View overlay = loadingOverlay;
        if (overlay == null) return;
        boolean wasVisible = overlay.getVisibility() == View.VISIBLE;
        overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && !wasVisible) announce("正在加载");
    }

    /** One item with the score it is ranked by; EntryDescendingComparator puts high scores first. */
    public static final class SortEntry {
        public final Object value;
        public final int score;

        public SortEntry(Object value, int score) {
            this.value = value;
            this.score = score;
        }
    }

    // Rows of the main list, reached from index pickers and posted refreshes.

    /** Selects row position of the main list and moves focus onto it once it is laid out. */
    public void selectIndexItem(final int position) {
        final ListView list = mainList;
        if (list == null || position < 0 || position >= list.getCount()) return;
        final int generation = listGeneration;
        list.setSelection(position);
        list.post(() -> {
            // A rebuilt or replaced list keeps its own focus.
            if (mainList != list || listGeneration != generation) return;
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            requestFocusFor(row != null ? row : list);
        });
    }

    /** Posted form of selectIndexItem: the index is the one captured when the task was made. */
    public static void handleIndex(MainActivity activity, int index) {
        activity.selectIndexItem(index);
    }

    /** Redraws the rows of the main list, unless the list was rebuilt since the refresh was posted. */
    public static void refreshDelayed(MainActivity activity, int generation) {
        if (activity.isFinishing() || activity.isDestroyed() || generation != activity.listGeneration) return;
        ListView list = activity.mainList;
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
        else if (list != null) list.invalidateViews();
    }

    /** The button whose action the Enter key of the current form's text field stands for. */
    public Button editorSubmitButton;

    /** Enter in the form's text field presses its submit button, if that can be pressed now. */
    public static void handleEditorSubmit(MainActivity activity) {
        Button submit = activity.editorSubmitButton;
        if (submit == null || !submit.isShown() || !submit.isEnabled()) return;
        submit.performClick();
    }

    /**
     * Whether a playlist source address is preferred when several are offered: secure https
     * addresses are; plain http and empty addresses are not.
     */
    public static boolean isPreferredSource(String url) {
        String value = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("https://");
    }

    /** What a key-handled dialog was built with; its own key listener sees keys first. */
    public static final class DialogSpec {
        public DialogInterface.OnKeyListener keyListener;

        public DialogSpec(DialogInterface.OnKeyListener keyListener) {
            this.keyListener = keyListener;
        }
    }

    // The music list: its rows, the tab and section it belongs to, and finding a row again.

    /** One row of the music list: the id that finds it again and the text it shows. */
    public static final class ListEntry {
        public final int id;
        public final String text;

        public ListEntry(int id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The list view of the screen now shown (results, catalogues, histories). */
    public ListView contentList;
    /** The section of the screen now shown; 3 is music. */
    public int currentSection;
    /** The tab of the music section now shown. */
    public int musicTab;
    /** Raised whenever the music list is reloaded, so work posted for an older list is dropped. */
    public int musicGeneration;
    /** The rows of the music list, in list order. */
    public ArrayList<ListEntry> musicItems = new ArrayList<>();

    /** Position of the row with the given id, or -1 when no row has it. */
    public static int indexOfItem(int id, ArrayList<ListEntry> items) {
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            ListEntry entry = items.get(i);
            if (entry != null && entry.id == id) return i;
        }
        return -1;
    }

    /**
     * The view inside a row that stands for the entry with the given id (rows tag their title
     * view with it); the row itself when nothing inside is tagged.
     */
    public static View findTargetView(View row, int id) {
        if (row == null) return null;
        View tagged = row.findViewWithTag(id);
        return tagged != null ? tagged : row;
    }

    /**
     * The text view of the lyrics page; it reads "正在读取歌词" until the lyrics arrive. Null while
     * no lyrics page is open.
     */
    public TextView lyricsView;

    // ---- account requests: the token for an account and what the server learns of this device

    /**
     * The token to send with a request made for the account: refreshed first when it is close to
     * expiry. Fails when the user logged out or in again since the account was taken, so work
     * begun for one login never runs under another.
     */
    public String getAuthToken(Account account) throws IOException, JSONException {
        return SessionManager.getValidToken(account.generation, this, false);
    }

    /**
     * The 退出账号 button: asks first, as the account menu does, because logging out ends this
     * device's session; LogoutClickListener2 then clears the session and revokes the tokens.
     */
    public static void handleLogoutClick(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("退出账号")
                .setMessage("确定要退出当前账号吗？本地播放记录不会删除。")
                .setPositiveButton("退出", new LogoutClickListener2(activity))
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- lists: selecting a row and styling rows

    /**
     * Selects row position of the given list and moves focus onto it once the row is laid out,
     * for lists in dialogs and screens alike (the main list has selectIndexItem). Positions past
     * either end are clamped, so an empty list keeps its own focus.
     */
    public void focusListItem(final ListView list, int position) {
        if (list == null || list.getCount() == 0) return;
        final int target = Math.max(0, Math.min(position, list.getCount() - 1));
        list.setSelection(target);
        list.post(() -> {
            // The list may have left the screen (its dialog closed) before the post ran.
            if (!list.isShown()) return;
            View row = list.getChildAt(target - list.getFirstVisiblePosition());
            requestFocusFor(row != null ? row : list);
        });
    }

    /**
     * Colours a list row for the current theme. The live "播放 / 自动选线" row is the default
     * choice of a line list, so it is set in bold to stand out from the plain line rows; a
     * recycled row gets its normal weight back.
     */
    public void styleListRow(TextView row, boolean autoRow) {
        row.setTextColor(textColor());
        row.setTypeface(Typeface.DEFAULT, autoRow ? Typeface.BOLD : Typeface.NORMAL);
    }

    // ---- what the server learns of this device

    /**
     * The client fields that go with account and message requests: the platform, this
     * installation's id (made once and kept in device_id_v1, the id session refreshes send) and
     * the device name the device lists show. A fresh object each call, so callers may add to it.
     */
    public JSONObject clientInfo() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String deviceId;
        // Two first requests at once must not make two ids, so the read-or-create is one step.
        synchronized (MainActivity.class) {
            deviceId = prefs.getString("device_id_v1", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_id_v1", deviceId).commit();
            }
        }
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android")
                    .put("clientDeviceId", deviceId)
                    .put("deviceName", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which are never written here.
            throw new IllegalStateException(e);
        }
        return info;
    }

    // ---- results of account and user requests

    /**
     * Receives a user request's reply (its "user" object and message): a registration, a user
     * lookup or an admin change to a user's VIP. ActionHandler passes each reply on through it.
     */
    public interface DialogStuff {
        void onUserResult(JSONObject result);
    }

    // ---- deferred actions

    /**
     * Runs an action that was held back until some work finished (a login check, the last of
     * several parallel loads). It is dropped once the activity is going away, since such actions
     * touch the screen.
     */
    public void runAction(Runnable action) {
        if (action == null || isFinishing() || isDestroyed()) return;
        action.run();
    }

    // ---- the lyrics page: which song it shows and the request whose reply may fill it

    /** The song whose lyrics page is open; a reply for another song is dropped. */
    public SongInfo lyricsSong;
    /** The lyrics now shown ("" until they arrive), kept for copying and reading aloud. */
    public String lyricsText = "";
    /** Raised for each lyrics request, so only the reply of the latest one fills the page. */
    public int lyricsRequestId;

    /** Shows text in a view and lets the screen reader read exactly that text. */
    public void showText(TextView view, String text) {
        if (view == null) return;
        String value = text == null ? "" : text;
        view.setText(value);
        view.setContentDescription(value);
    }

    // ---- shared storage: downloads and exports need it

    /** Whether the app may write to shared storage, where the download folder lies. */
    public boolean hasStorageAccess() {
        // From API 30 the download folder needs all-files access; below it, the write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the action now when storage access is granted. Otherwise the action is not run: the
     * user is told why and the system's permission screen opens, and once access is allowed the
     * same button works.
     */
    public void withStorageAccess(Runnable action) {
        if (hasStorageAccess()) {
            action.run();
            return;
        }
        showMessage("需要文件访问权限才能使用下载文件夹，请在设置页中允许后重新操作。");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Some systems have only the general list of all-files access, and some neither.
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException none) {
                    showMessage("无法打开文件访问权限设置，请在系统设置的应用权限中允许好追访问所有文件。");
                }
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    /** Request code of the storage permission request below API 30. */
    public static final int STORAGE_REQUEST_CODE = 0x5701;

    // ---- Shell pieces: dialogs, links, insets, the startup notice.

    /** Set while a dialog of the main screen is open; its dismiss listener clears it. */
    public boolean dialogShowing;

    /**
     * Opens the address in the browser (or whichever app handles it). False when the address is
     * empty or nothing on the phone can open it, so the caller can tell the user.
     */
    public boolean openLink(String url) {
        String target = url == null ? "" : url.trim();
        if (target.isEmpty()) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** The padding the content root had of its own, before system bars were added to it. */
    public int[] rootBasePadding;
    /** The view rootBasePadding was read from; a new content root has its own. */
    public View rootPaddingOwner;

    /**
     * Keeps the content root clear of the status and navigation bars, display cutouts and the
     * soft keyboard: their sizes are added to the root's own padding (not to the padding of the
     * previous call, so repeated insets never add up).
     */
    public void applyRootInsets(WindowInsets insets) {
        View root = contentRoot;
        if (root == null || insets == null) return;
        if (rootPaddingOwner != root || rootBasePadding == null) {
            rootPaddingOwner = root;
            rootBasePadding = new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()};
        }
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        int[] base = rootBasePadding;
        root.setPadding(base[0] + bars.left, base[1] + bars.top, base[2] + bars.right, base[3] + bars.bottom);
    }

    /**
     * Shows the notice the server has configured for startup (for example that the service is
     * unavailable) and keeps it, so that it can be shown again while the server cannot be reached.
     */
    public void showStartupNotice(String title, String message) {
        if (title == null || message == null || title.trim().isEmpty() || message.trim().isEmpty()) return;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .putString("startup_unavailable_title_v1", title.trim())
                .putString("startup_unavailable_message_v1", message.trim())
                .apply();
        showMessageDialog(title.trim(), message.trim());
    }

    // ---- Theme of plain views and AlertDialogs (dark mode restyles them through these).

    /** AlertDialogs styled by applyDialogTheme, so that a theme change can restyle those still shown. */
    public final ArrayList<AlertDialog> openDialogs = new ArrayList<>();

    /** Text in the colour of the current theme. */
    public void applyTextTheme(TextView view) {
        if (view == null) return;
        view.setTextColor(textColor());
    }

    /** Buttons in the colours of the current theme, with their text as written (no capitals). */
    public void applyButtonTheme(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setTextColor(textColor());
        // In black-and-white mode buttons stand out dark grey on black; otherwise light grey.
        button.setBackgroundTintList(ColorStateList.valueOf(blackWhiteMode ? 0xff2a2a2a : 0xffe3e7f0));
    }

    /**
     * Gives an AlertDialog the background and text colours of the current theme, now if it is
     * shown or else as soon as it is. Dialogs that have closed since are dropped from openDialogs.
     */
    public void applyDialogTheme(final AlertDialog dialog) {
        if (dialog == null) return;
        openDialogs.removeIf(d -> d != dialog && !d.isShowing());
        if (!openDialogs.contains(dialog)) openDialogs.add(dialog);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor()));
        if (dialog.isShowing()) {
            colorDialogButtons(dialog);
        } else if (dialog.getWindow() != null) {
            // The buttons exist only once the dialog is shown. Posting (rather than setting a show
            // listener) keeps the listener its creator may have set.
            dialog.getWindow().getDecorView().post(() -> colorDialogButtons(dialog));
        }
    }

    void colorDialogButtons(AlertDialog dialog) {
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int w : which) {
            Button b = dialog.getButton(w);
            if (b != null) b.setTextColor(textColor());
        }
        View message = dialog.findViewById(android.R.id.message);
        if (message instanceof TextView) ((TextView) message).setTextColor(textColor());
    }

    // ---- Video fullscreen, and shaking the phone to enter it (摇一摇切换全屏).

    /** What the player screen now plays; 3 is a video, the only mode shaking acts in. */
    public int playbackMode;
    /** Set while the video is shown fullscreen (landscape, system bars hidden). */
    public boolean inFullscreen;
    /** The user's 摇一摇切换全屏 setting ("shake_orientation_enabled" in jalnevia_settings). */
    public boolean shakeOrientationEnabled;
    /** The accelerometer listener while shake detection runs; null otherwise. */
    public SensorEventListener shakeListener;
    /** When the last shake was taken, so one shake (several strong readings) counts once. */
    public long lastShakeAt;

    /** Strength of a shake, in multiples of gravity, and the pause before the next one counts. */
    static final float SHAKE_THRESHOLD_G = 2.5f;
    static final long SHAKE_DEBOUNCE_MS = 1500L;

    /**
     * Starts listening to the accelerometer: a strong shake while a video plays (mode 3) and the
     * setting is on enters fullscreen. Starting twice keeps one listener.
     */
    public void startShakeDetection() {
        if (shakeListener != null) return;
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A phone without an accelerometer simply never shakes; the setting stays as chosen.
        if (accelerometer == null) return;
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                if (g < SHAKE_THRESHOLD_G) return;
                long now = System.currentTimeMillis();
                if (now - lastShakeAt < SHAKE_DEBOUNCE_MS) return;
                lastShakeAt = now;
                runOnUiThread(() -> onShake());
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /** Stops listening to the accelerometer; safe when detection is not running. */
    public void stopShakeDetection() {
        SensorEventListener listener = shakeListener;
        shakeListener = null;
        if (listener == null) return;
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensors != null) sensors.unregisterListener(listener);
    }

    /** A shake: enters fullscreen when the setting is on, a video plays and it is not fullscreen yet. */
    void onShake() {
        if (isFinishing() || isDestroyed()) return;
        if (!shakeOrientationEnabled || playbackMode != 3 || inFullscreen) return;
        setFullscreen(true);
    }

    /**
     * Shows the video fullscreen (landscape, status and navigation bars hidden) or back in the
     * normal layout. Shake detection is only needed outside fullscreen, so it stops on entering
     * and starts again on leaving while the setting is on.
     */
    public void setFullscreen(boolean on) {
        if (inFullscreen == on) return;
        inFullscreen = on;
        setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowInsetsController controller = getWindow() == null ? null : getWindow().getInsetsController();
        if (controller != null) {
            if (on) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
        }
        if (on) {
            stopShakeDetection();
        } else if (shakeOrientationEnabled && playbackMode == 3) {
            startShakeDetection();
        }
        announce(on ? "已进入全屏" : "已退出全屏");
    }

    // ---- The signed-in account as the stored session records it (jalnevia_settings).

    /**
     * Whether user is still the one signed in: the same trimmed username (the phone number used to
     * log in) while a session token is stored. Signed out counts as "", so work started as a
     * guest stays current only while nobody has signed in.
     */
    public boolean isCurrentUser(String user) {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String current = prefs.getString("user_token", "").isEmpty() ? "" : prefs.getString("username", "").trim();
        return (user == null ? "" : user.trim()).equals(current);
    }

    /** The phone number last used to log in (kept after logout so the login form can offer it). */
    public String savedPhone() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("username", "").trim();
    }

    /** The session token of the signed-in user; "" when signed out. */
    public String savedToken() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("user_token", "");
    }

    // ---- The video screen's Media3 player and what its frame listener records.

    /** The Media3 player of the video screen; null while no video is open. */
    public PlayerHolder player;
    /** Raised each time a video is opened, so listeners of an earlier player drop their events. */
    public int videoGeneration;
    /** Set while a video is open and meant to play; cleared when it is closed. */
    public boolean videoActive;
    /** Set while the user has paused the video, so missing frames are not taken for a stall. */
    public boolean videoPaused;
    /** When the player last released a video frame (System.currentTimeMillis()); 0 before the first. */
    public long lastFrameTime;
    /** Set by the stall check when frames stopped arriving; a new frame clears it. */
    public boolean frameStalled;

    /** Raised each time a new request replaces the one waited for, so an older wait gives up. */
    public int requestSerial;

    // ---- Address resolving (TaskCallable kind 1).

    /** The Referer the media parse service is called with: the app's own site. */
    public static final String REFERER = "https://203.0.113.10/";

    /** A playable address the parse service returned, with its stream kind (hls, dash, flv, progressive, ...). */
    public static final class ResolvedMedia {
        public final String url;
        public final String type;

        public ResolvedMedia(String url, String type) {
            this.url = url == null ? "" : url;
            this.type = type == null ? "" : type;
        }
    }

    /**
     * A system dialog builder for this screen. anchor is what opened the dialog (a view, or the
     * activity itself); when it is a view it gets the focus back once the dialog closes, so a
     * screen-reader user stays where they were. A caller that sets its own dismiss listener
     * replaces this one.
     */
    public AlertDialog.Builder dialogBuilder(Object anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (anchor instanceof View) {
            final View view = (View) anchor;
            builder.setOnDismissListener(dialog -> {
                if (view.isAttachedToWindow()) view.requestFocus();
            });
        }
        return builder;
    }

    /**
     * Plays one of the app's short sounds (res/raw) once. Each call gets its own player, released
     * when the sound ends or fails, so overlapping cues do not cut each other off.
     */
    public void playSound(int resId) {
        MediaPlayer player;
        try {
            player = MediaPlayer.create(this, resId);
        } catch (RuntimeException e) {
            return;
        }
        // create answers null when the sound cannot be opened; the cue is then skipped.
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.setOnErrorListener((mp, what, extra) -> {
            mp.release();
            return true;
        });
        player.start();
    }

    /** One user of an admin lookup, as the admin checks it against the query: id, nickname, phone tail. */
    public static String formatUser(JSONObject user) {
        return "用户编号：" + user.optLong("userId")
                + "\n昵称：" + user.optString("nickname")
                + "\n手机尾号：" + user.optString("phoneTail");
    }

    /**
     * A VIP expiry in epoch seconds: 0 or less means none, AppUtils.PERMANENT_VIP_SECONDS and
     * later mean permanent, anything else is the local date and time.
     */
    public static String formatExpiry(long expireAtSeconds) {
        if (expireAtSeconds <= 0) return "无";
        if (expireAtSeconds >= AppUtils.PERMANENT_VIP_SECONDS) return "永久";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(expireAtSeconds * 1000L));
    }

    /**
     * What a subtitle scan session (ScanSession.callback) reports to: messages for the user, and
     * the key of the video it is scanning, so a late result for another video is dropped.
     */
    public interface SubtitleHost {
        void showMessage(String message);

        String currentKey();
    }

    /** The main thread's handler: background work posts its results to the screen through it. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Empties a row of action buttons, for example the admin actions of a user whose details are
     * no longer valid, so nothing can act on the stale user.
     */
    public static void clearRow(LinearLayout row) {
        row.removeAllViews();
    }

    /**
     * Closes one of the app's dialogs if it is still open, then runs afterDismiss when given.
     * Answers whether this call closed it, so a caller acts only once for that dialog.
     */
    public boolean dismissDialog(AppDialog dialog, Runnable afterDismiss) {
        if (dialog == null || !dialog.isActive()) return false;
        dialog.dismiss();
        if (afterDismiss != null) afterDismiss.run();
        return true;
    }

    // ---- The signed-in user's nickname, and reloading what the screen shows.

    /**
     * The signed-in user's nickname, as the playlist share text names its sender
     * (app.callbacks.MultiCallback): stored as user_nickname at login (LoginTask2) and after a
     * profile save (ProfileUpdateTask), removed at logout. "" when signed out or when no nickname
     * is stored, so the caller falls back to its own default ("好追用户") and never shows the
     * login phone number.
     */
    public String getUserName() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        if (prefs.getString("user_token", "").isEmpty()) return "";
        return prefs.getString("user_nickname", "").trim();
    }

    /**
     * Reloads what the screen now shows from the data the activity holds (app.audio.TaskRunnable
     * kind 17, posted with a LoadTask): the rows of the list on screen (a content list, else the
     * main list) are drawn again, so changed titles, marks and states show; a screen without a
     * list keeps its views. With announce the screen reader is told, as the reload changes
     * nothing the user can see move.
     */
    public void reloadContent(boolean announce) {
        if (isFinishing() || isDestroyed()) return;
        android.widget.ListView list = contentList != null && contentList.isShown() ? contentList
                : mainList != null && mainList.isShown() ? mainList : null;
        if (list != null) {
            android.widget.ListAdapter adapter = list.getAdapter();
            if (adapter instanceof android.widget.BaseAdapter) ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
            else list.invalidateViews();
        }
        if (announce) getWindow().getDecorView().announceForAccessibility(list != null ? "列表已刷新" : "已刷新");
    }

    // ---- Clock and timer: what TimerPage, the clock service and the clock settings
    // callbacks need from the activity.

    /** The clock settings as the settings page last showed them; null until they were read. */
    public ClockSettingsStore.ClockSettings clockSettings;
    /** The report-hour pickers of the clock settings page; null while that page is not shown. */
    public HourPickerButton startTimeRow;
    public HourPickerButton endTimeRow;
    /** The permission page on screen; its dialog's dismiss handler clears it. */
    public PermissionPanel activePermissionPanel;
    /** The clock page opened last; the sound picker it starts (request 7431) reports back to it. */
    public TimerPage timerPage;

    /**
     * Makes a choice button adjustable for screen readers: swiping up or down (scroll forward or
     * backward) picks the next or previous choice without opening the picker, and the button
     * reports which choice is selected. The model is read on every call, so a choice that changed
     * elsewhere is reported right away; a model reporting fewer than two choices offers nothing.
     */
    public void bindSelection(Button button, SelectionCallback callback) {
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                int count = callback.getItemCount();
                if (count < 2) return;
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                int index = callback.getSelectedIndex();
                if (index >= 0 && index < count) info.setStateDescription("第" + (index + 1) + "项，共" + count + "项");
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                boolean forward = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
                if (!forward && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    return super.performAccessibilityAction(host, action, arguments);
                }
                int count = callback.getItemCount();
                if (count < 2) return false;
                int index = callback.getSelectedIndex();
                // Wraps at both ends; no selection counts as before the first choice.
                int next = forward ? (index + 1) % count : (index <= 0 ? count - 1 : index - 1);
                callback.onItemSelected(next);
                // The button text changes with the choice; the event makes TalkBack read it.
                host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                return true;
            }
        });
    }

    /**
     * Shows a full-screen page (a clock tab, the lyrics) in place of the current screen. With
     * focusFirst the screen reader starts at the page's first element instead of wherever focus
     * was; with announce the page's first text is read out, for pages that do not set a title of
     * their own.
     */
    public void showPage(View page, boolean focusFirst, boolean announce) {
        // 焦点记忆: the list screen left keeps where its focus was, under its title (saveAndClear).
        focusTracker.saveAndClear();
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
        page.setBackgroundColor(backgroundColor());
        setContentView(page);
        TextView first = firstText(page);
        if (focusFirst && first != null) {
            first.post(() -> first.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        }
        focusTracker.focusedView = page;
        // Only a list screen (the page holding contentList) is remembered: other pages share a
        // title across what they show (every AI conversation is AI聊天).
        boolean listScreen = first != null && AccessibilityFocusTracker.isAncestor(page, contentList);
        focusTracker.focusKey = listScreen ? first.getText().toString() : null;
        // FocusTracker keeps the page's last input focus, what a snapshot falls back to.
        if (focusTracker.observer != page.getViewTreeObserver()) {
            focusTracker.observer = page.getViewTreeObserver();
            focusTracker.observer.addOnGlobalFocusChangeListener(focusTracker.listener);
        }
        // A list screen shown again gets its list back where it was, and with 焦点记忆 on its focus too.
        AccessibilityFocusTracker.FocusSnapshot snapshot = focusTracker.snapshots.get(focusTracker.focusKey);
        if (snapshot != null) page.post(new BackgroundTask(focusTracker, focusTracker.isFirstFocus, page, snapshot, 4));
        if (announce && first != null && first.getText().length() > 0) page.announceForAccessibility(first.getText());
    }

    /** The first TextView (not a button) in the page, depth first; null when there is none. */
    public static TextView firstText(View view) {
        if (view instanceof TextView && !(view instanceof Button)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The background start path (shake, volume key, notification) asks the activity to show the
     * project picker. It does so only while this activity is on screen; otherwise the caller falls
     * back to the notification.
     */
    public boolean tryShowTimerProjectPicker() {
        if (isFinishing() || isDestroyed() || !hasWindowFocus()) return false;
        ClockTimerHelper.scheduleRequest(this, false, "picker", new ProjectPickerCallbacks(this));
        return true;
    }

    /**
     * A stop asked for from the background is confirmed here when the activity is on screen;
     * otherwise the caller falls back to the notification.
     */
    public boolean promptTimerStop(String runId) {
        if (isFinishing() || isDestroyed() || !hasWindowFocus()) return false;
        confirmTimerStop(runId);
        return true;
    }

    /**
     * Asks before stopping the run given by id. The confirmed stop ends that run only (not one
     * started since) and keeps its record with the status 停止; the timer service announces it.
     */
    public void confirmTimerStop(String runId) {
        String owner = AccountStore.currentUserId(this);
        long generation = SessionManager.generation;
        new AlertDialog.Builder(this)
                .setTitle("停止计时")
                .setMessage("确定停止当前计时吗？计时记录会保留。")
                .setPositiveButton("停止", (dialog, which) -> stopTimerRun(runId, owner, generation))
                .setNegativeButton("继续计时", null)
                .show();
    }

    /**
     * The extras the clock service, the timer alarm and the background start put on the intents
     * that open the activity: open_jalnevia_clock opens 好追时钟 on its saved tab,
     * confirm_timer_stop (a run id) asks to confirm stopping that run, select_timer_project shows
     * the project picker. Returns whether the intent was such a clock intent; the launcher calls
     * it from onCreate and onNewIntent.
     */
    public boolean handleClockIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("open_jalnevia_clock", false)) return false;
        // -1 lets the page open the tab the user had last (its saved section).
        timerPage = new TimerPage(this);
        timerPage.showTab(-1);
        String stopId = intent.getStringExtra("confirm_timer_stop");
        if (stopId != null && !stopId.isEmpty()) confirmTimerStop(stopId);
        else if (intent.getBooleanExtra("select_timer_project", false)) {
            ClockTimerHelper.scheduleRequest(this, false, "picker", new ProjectPickerCallbacks(this));
        }
        return true;
    }

    /** Ends the run through the owner's store, unless the account or session changed meanwhile. */
    public void stopTimerRun(String runId, String owner, long generation) {
        AccountStore.withInstance(this, (store, error) -> {
            if (error != null || store == null || !owner.equals(store.ownerId) || generation != SessionManager.generation) {
                showToast("账号已改变或计时数据读取失败，请返回好追时钟重试。");
                return;
            }
            AccountStore.callbackExecutor.execute(() -> {
                try {
                    store.commitPending(state -> {
                        if (state.run == null || !runId.equals(state.run.id)) throw new IllegalStateException("计时已结束。");
                        state.recordHistory(SystemClock.elapsedRealtime(), System.currentTimeMillis(), "停止");
                    });
                    JalneviaClockService.postRefresh(this);
                } catch (RuntimeException failure) {
                    runOnUiThread(() -> showToast(failure.getMessage() == null ? "停止计时失败，请重试。" : failure.getMessage()));
                }
            });
        }, false);
    }

    /**
     * The result of the sound picker the clock's settings tab opened for one sound slot (request
     * 7431, see app.audio.DeferredTask kind 3). The chosen audio is imported off the main thread
     * (copied, checked to play at most 2 minutes, stored as WAV) and put into that slot; the tab is
     * then shown again. The import is dropped when the slot was picked again, or the account or
     * session changed, since the picker opened. Returns whether the result was this request's;
     * the activity's onActivityResult passes every result here first.
     */
    public boolean handleTimerSoundResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7431) return false;
        TimerPage page = timerPage;
        if (page == null || page.selectedIndex < 0) return true;
        int slot = page.selectedIndex;
        // The picker is closed now, so the slot buttons may open it again.
        page.selectedIndex = -1;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return true;
        android.net.Uri source = data.getData();
        AccountStore store = page.pendingData;
        TextView status = page.dialogText;
        // Set when the picker opened: the slot's counter value and "account:session".
        ActivityGuard stillCurrent = new ActivityGuard(page, page.slotIndex, slot, page.previousAccount);
        // The result is shown only on the page tree the picker was opened from.
        ActivityAliveCheck shown = new ActivityAliveCheck(page, page.dialogLayout, false, page.account, page.accountTime);
        if (!stillCurrent.getAsBoolean()) return true;
        status.setText("正在导入音效…");
        BackgroundExecutor.executor.execute(() -> {
            String name;
            try {
                AccountStore.ensureActive(stillCurrent);
                name = TimerSoundPlayer.importSound(this, source);
            } catch (Exception failure) {
                runOnUiThread(new app.callback.ActionRunnable2(page, shown, failure, status, 1));
                return;
            }
            // Saves the slot and reports back on the main thread; the file is removed on failure.
            new DownloadTask(page, stillCurrent, store, slot, name, shown, status).run();
        });
        return true;
    }

    // ---- 好追时钟 settings page: opening it, applying a changed setting, preparing the
    // clock's sound assets before a setting that needs them applies.

    /** The load of the settings page now wanted; AlarmSettingsCallback drops the result of older loads. */
    public int activeRequestId;
    /** The settings page while it is shown (AlarmSettingsCallback puts the built page here). */
    public LinearLayout settingsPanel;
    /**
     * Generation of the settings page: raised each time the page is opened, so a setting applied
     * from an older page (CheckBoxClickListener kind 3, the asset preparation) reports only to the
     * page it came from. AlarmSettingsCallback's activeGeneration is this generation.
     */
    public int clockSettingsTarget;

    /**
     * Opens the 好追时钟 announcement settings page (报时设置 on the clock's settings tab,
     * ActivityShortcut). The page is AlarmSettingsCallback's: it builds the settings into
     * settingsPanel once the user's clock store is loaded; loadClockSettingsPage starts
     * that load.
     */
    public void openClockSettings() {
        loadClockSettingsPage();
    }

    /** Whether the 好追时钟 settings page is on screen (read from the asset request's thread too). */
    public boolean isClockPageShown() {
        LinearLayout panel = settingsPanel;
        return panel != null && panel.isAttachedToWindow() && !isFinishing() && !isDestroyed();
    }

    /**
     * Saves changed clock settings for the signed-in user (ActionHandler: the clock store is loaded,
     * then the state and the per-user preferences are written under a check that login, session
     * and activity are unchanged) and has the clock service schedule by them. target is the
     * settings page generation the change came from: onApplied (the confirmation) or notApplied
     * (putting the control back) run only while that page is still shown; a save that failed for
     * another reason than a changed login or page is also told with a message.
     */
    public void applyClockSettings(ClockSettingsStore.ClockSettings settings, int target, Runnable onApplied,
            Runnable notApplied) {
        String owner = AccountStore.currentUserId(this);
        long generation = SessionManager.generation;
        BooleanSupplier stillCurrent = () -> !isFinishing() && !isDestroyed()
                && owner.equals(AccountStore.currentUserId(this)) && generation == SessionManager.generation;
        Consumer<Exception> done = failure -> runOnUiThread(() -> {
            if (failure == null) {
                clockSettings = settings;
                // The service reconciles its alarm, shake sensor and notification with the saved settings.
                JalneviaClockService.postRefresh(this);
            }
            if (target != clockSettingsTarget || !isClockPageShown()) return;
            if (failure == null) {
                if (onApplied != null) onApplied.run();
                return;
            }
            if (notApplied != null) notApplied.run();
            if (!(failure instanceof CancellationException)) showToast("好追时钟设置保存失败，请重试。");
        });
        AccountStore.withInstance(this, new ActionHandler(this, done, stillCurrent, settings, 1), false);
    }

    /** The asset request of the settings page (app.callback.TaskRunnable kind 5 runs only for the latest). */
    public int clockRequestId;
    /** The asset download the progress lines are for (ItemCallbackImpl.expectedId). */
    public int clockDownloadId;
    /** The asset preparation whose end may apply settings (ItemCallbackImpl.expected). */
    public int downloadToken;
    /** A preparation is under way and has not ended (its end, ready or failed, clears it). */
    public boolean clockDownloadPending;
    /** The settings to apply once the assets are ready, and whether the page asked for them. */
    public ClockSettingsStore.ClockSettings pendingAlarmSettings;
    public boolean pendingAlarmFlag;
    /** The login and session the preparation began under. */
    public String pendingAlarmOwner = "";
    public long pendingAlarmGeneration;

    /**
     * A setting that needs the clock's sound assets (an announcement scheme) is applied only when
     * they are on the device: this checks for them, downloads and verifies them when missing
     * (ClockAssets, progress on the page), and then applies settings (PrepareFinishedRunnable); a
     * newer preparation replaces this one. fromPage: the settings page asked, and is shown again
     * with the settings once they apply.
     */
    public void prepareClockAssets(ClockSettingsStore.ClockSettings settings, boolean fromPage) {
        pendingAlarmSettings = settings;
        pendingAlarmFlag = fromPage;
        pendingAlarmOwner = AccountStore.currentUserId(this);
        pendingAlarmGeneration = SessionManager.generation;
        clockDownloadPending = true;
        ItemCallbackImpl callback = new ItemCallbackImpl(this, ++clockDownloadId, ++downloadToken);
        clockDownloadTask = callback;
        clockDownloading = true;
        clockDownloadActive = true;
        BackgroundExecutor.executor.execute(new app.callback.TaskRunnable(this, ++clockRequestId, callback, 5));
    }

    /**
     * The preparation's download state: the callback of the one under way, and whether it runs.
     * Both flags are set when a preparation starts (a newer one replaces them); its failure
     * (DownloadFailureNotifier) clears clockDownloading and the task. Progress lines are shown
     * only for the latest download (clockDownloadId) while clockDownloadActive is set.
     */
    public ItemCallbackImpl clockDownloadTask;
    public boolean clockDownloading;
    public boolean clockDownloadActive;

    /**
     * The settings a new choice is made on: while a preparation is under way, the ones it will
     * apply (the change that waits for the sounds stays), else stored (the stored ones).
     */
    public ClockSettingsStore.ClockSettings waitingClockSettings(ClockSettingsStore.ClockSettings stored) {
        return clockDownloadPending && pendingAlarmSettings != null ? pendingAlarmSettings : stored;
    }

    /**
     * A setting applied at once (applied: the stored settings with it) while a preparation is under
     * way goes into the settings that preparation applies (change), so its end keeps it. When that
     * leaves nothing for the sounds to turn on (关闭 of the setting that waited), the preparation
     * neither applies its settings nor shows progress afterwards.
     */
    public void keepWaitingClockSettings(ClockSettingsStore.ClockSettings applied, UnaryOperator<ClockSettingsStore.ClockSettings> change) {
        if (!clockDownloadPending || pendingAlarmSettings == null) return;
        pendingAlarmSettings = change.apply(pendingAlarmSettings);
        if (pendingAlarmSettings.scheme == applied.scheme && pendingAlarmSettings.manualMode.equals(applied.manualMode)
                && pendingAlarmSettings.shortcutAction.equals(applied.shortcutAction)) {
            clockDownloadPending = false;
            clockDownloadActive = false;
        }
    }

    /** Whether the preparation was for a setting that turns an announcement on (hourly, or asked by hand). */
    public boolean isClockWanted() {
        return pendingAlarmSettings != null && (pendingAlarmSettings.scheme != 0 || !"off".equals(pendingAlarmSettings.manualMode));
    }

    /** Whether the settings page's status line is on screen to take a progress line. */
    public static boolean canShowClockStatus(MainActivity activity) {
        return activity.statusView != null && activity.statusView.isAttachedToWindow();
    }

    /** Shows text on the settings page's status line (AlarmSettingsCallback hides it while empty). */
    public void showClockStatus(String text) {
        // Kept for the page rebuilt later (AlarmSettingsCallback shows statusSource).
        statusSource = text;
        TextSetter.setTextIfChanged(statusView, text);
        statusView.setContentDescription(text);
        statusView.setVisibility(View.VISIBLE);
    }

    /** Whether the prepared settings may still apply: same login and session as when it began, activity alive. */
    public boolean canApplyAlarm() {
        return !isFinishing() && !isDestroyed() && pendingAlarmOwner.equals(AccountStore.currentUserId(this))
                && pendingAlarmGeneration == SessionManager.generation;
    }

    /**
     * A message for the settings page's asset request requestId (app.callback.TaskRunnable kind 4):
     * told only while that request is the latest and the page is shown.
     */
    public void deliverResult(int requestId, String message) {
        if (message == null || message.isEmpty()) return;
        runOnUiThread(() -> {
            if (requestId == clockRequestId && isClockPageShown()) showMessage(message);
        });
    }

    /**
     * A check that the activity still shows what it shows now: same screen, login, session, top
     * dialog and page (ClockTimerHelper keeps one per request, and skips a request whose check
     * still holds).
     */
    public StillCurrentCheck createStillCurrentCheck() {
        ViewGroup content = findViewById(android.R.id.content);
        View page = content.getChildCount() == 0 ? null : content.getChildAt(0);
        return new StillCurrentCheck(this, resumed, currentScreen, AccountStore.currentUserId(this),
                SessionManager.generation, dialogStack.top(), content, page);
    }

    // ---- 视频搜索 (the 好看 search). The words go to B站's official search one page at a
    // time (BiliSearchParser: CLIENT_CONFIG for the call, parseSearchResponse for the answer);
    // each result is the app's detail address of a video, 番剧 or 影视 and opens as a video page
    // (openVideoPage), whose episodes play through the video page. The words
    // searched are kept in 好看搜索记录: the "live" scope of SearchHistorySync, which
    // SearchHistoryLoader (MenuActionListener kind 2) shows and DialogItemClickListener searches
    // again through titleView + applyTitle().

    /** Screen number of the video search page. */
    public static final int VIDEO_SEARCH_SCREEN = 20;
    /** B站's search over all kinds (videos, 番剧, 影视), asked with ?keyword=&page= (1 is the first). */
    public static final String BILI_SEARCH_URL = "https://api.bilibili.com/x/web-interface/search/all/v2";

    /** The search box of the video search page; null until the page is first shown. */
    public EditText titleView;
    /** The results of videoSearchKeyword, all pages loaded so far, in the site's order. */
    public final ArrayList<PageEntry> videoSearchResults = new ArrayList<>();
    /** The words the shown results belong to ("" before the first search). */
    public String videoSearchKeyword = "";
    /** The last result page loaded (0 none yet) and whether the site has a page after it. */
    public int videoSearchPage;
    public boolean videoSearchHasMore;
    /** Set while a result page is being read. */
    public boolean videoSearchLoading;
    /** Raised for each search asked and when the page is left, so an older answer is dropped. */
    public int videoSearchSerial;
    /** The search call in flight; a newer search or leaving the page cancels it. */
    public okhttp3.Call videoSearchCall;
    /** The result last opened, put back in focus when its video page returns here. */
    public int videoSearchPosition;
    /** 加载更多 of the search page: enabled while the site has more pages and none is loading. */
    public Button videoSearchMoreButton;

    /**
     * Shows the video search page: the search box, 搜索, 加载更多, 搜索记录 (好看搜索记录) and 返回
     * under the results. Results already found stay, so coming back from a video shows them again.
     */
    public void showVideoSearch() {
        LinearLayout buttons = showListScreen(VIDEO_SEARCH_SCREEN, "视频搜索");
        // The window title is the app's again (a result's video page put its own there: refreshHeader).
        setTitle(R.string.app_name);
        currentSection = 0;
        LinearLayout page = (LinearLayout) buttons.getParent();
        EditText input = new EditText(this);
        input.setHint("输入视频、番剧或影视的名称");
        input.setContentDescription("视频搜索关键词");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(videoSearchKeyword);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
            applyTitle();
            return true;
        });
        page.addView(input, 1);
        styleView(input);
        titleView = input;
        addListButton(buttons, "搜索", v -> applyTitle());
        videoSearchMoreButton = addListButton(buttons, "加载更多", v -> loadMoreVideoResults());
        addListButton(buttons, "搜索记录", new MenuActionListener(this, 2));
        addListButton(buttons, "返回", v -> leaveVideoSearch());
        renderVideoResults();
        if (videoSearchLoading) {
            showStatus("正在搜索“" + videoSearchKeyword + "”", false);
        } else if (videoSearchResults.isEmpty()) {
            showStatus("输入关键词后点搜索，搜索B站的视频、番剧和影视。", false);
            requestFocusFor(input);
        } else {
            showStatus("“" + videoSearchKeyword + "”的结果，共" + videoSearchResults.size() + "项"
                    + (videoSearchHasMore ? "，还有更多" : ""), false);
        }
    }

    /** Fills the result list of the search page (when it is shown) and sets 加载更多. */
    public void renderVideoResults() {
        ListView list = contentList;
        if (currentScreen != VIDEO_SEARCH_SCREEN || list == null) return;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < videoSearchResults.size(); i++) labels.add((i + 1) + ". " + videoSearchResults.get(i).title);
        if (labels.isEmpty()) labels.add(videoSearchLoading ? "正在搜索" : videoSearchKeyword.isEmpty() ? "还没有搜索" : "没有搜索结果");
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setEnabled(!videoSearchResults.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> openVideoSearchResult(position));
        if (!videoSearchResults.isEmpty()) {
            list.setSelection(Math.max(0, Math.min(videoSearchPosition, videoSearchResults.size() - 1)));
        }
        if (videoSearchMoreButton != null) videoSearchMoreButton.setEnabled(videoSearchHasMore && !videoSearchLoading);
    }

    /**
     * Searches videos for the words in the search box (搜索, the keyboard's search key, a record
     * picked in 好看搜索记录). The words become the newest search record. When the search page is
     * not on screen (a record picked after it was left), it is shown first with those words.
     */
    public void applyTitle() {
        String keyword = titleView == null ? "" : titleView.getText().toString().trim();
        if (currentScreen != VIDEO_SEARCH_SCREEN || titleView == null || !titleView.isAttachedToWindow()) {
            showVideoSearch();
            titleView.setText(keyword);
        }
        if (keyword.isEmpty()) {
            showStatus("请输入搜索关键词。", true);
            requestFocusFor(titleView);
            return;
        }
        if (editHistory("live", "add", keyword)) {
            refreshSearchRecords();
            syncSearchHistory(false);
        }
        hideVideoSearchKeyboard();
        searchVideos(keyword, 1);
    }

    /** The keyboard goes away once a search starts, so the results it would cover can be read. */
    public void hideVideoSearchKeyboard() {
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null && titleView != null) keyboard.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
    }

    /** 加载更多: the page after the last one loaded, while the site says there is one. */
    public void loadMoreVideoResults() {
        if (videoSearchLoading) return;
        if (videoSearchKeyword.isEmpty() || !videoSearchHasMore) {
            showStatus(videoSearchKeyword.isEmpty() ? "请先搜索。" : "已经没有更多结果。", true);
            return;
        }
        searchVideos(videoSearchKeyword, videoSearchPage + 1);
    }

    /**
     * Reads result page `page` of keyword from B站's search (page 1 starts a new search and drops
     * the results shown). The answer is checked and reduced by BiliSearchParser off the main
     * thread; an older search still in flight is cancelled.
     */
    public void searchVideos(final String keyword, final int page) {
        okhttp3.Call previous = videoSearchCall;
        videoSearchCall = null;
        if (previous != null) previous.cancel();
        final int serial = ++videoSearchSerial;
        if (page <= 1) {
            videoSearchResults.clear();
            videoSearchKeyword = keyword;
            videoSearchPage = 0;
            videoSearchHasMore = false;
            videoSearchPosition = 0;
        }
        videoSearchLoading = true;
        renderVideoResults();
        setBusy(true);
        String address;
        try {
            address = BILI_SEARCH_URL + "?keyword=" + java.net.URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
        } catch (java.io.UnsupportedEncodingException e) {
            onVideoSearchResult(serial, page, null, new java.io.IOException("无法编码搜索关键词"));
            return;
        }
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(Nat64MirrorUtils.map(address))
                // The site answers a search only to a browser coming from its search page.
                .header("User-Agent", "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE
                        + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
                .header("Referer", "https://search.bilibili.com/")
                .header("Accept", "application/json")
                .get()
                .build();
        final okhttp3.Call call = BiliSearchParser.CLIENT_CONFIG.newCall(request);
        videoSearchCall = call;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call failed, java.io.IOException e) {
                mainHandler.post(() -> onVideoSearchResult(serial, page, null, e));
            }

            @Override
            public void onResponse(okhttp3.Call done, okhttp3.Response response) {
                JSONObject result = null;
                java.io.IOException failure = null;
                try {
                    okhttp3.ResponseBody body = response.body();
                    // Redirects are not followed (CLIENT_CONFIG): a moved or refused search is an error.
                    if (!response.isSuccessful() || body == null) {
                        throw new java.io.IOException("B站官方搜索暂不可用，请稍后重试（HTTP " + response.code() + "）。");
                    }
                    result = BiliSearchParser.parseSearchResponse(page, body.string());
                } catch (java.io.IOException e) {
                    failure = e;
                } finally {
                    response.close();
                }
                final JSONObject answer = result;
                final java.io.IOException error = failure;
                mainHandler.post(() -> onVideoSearchResult(serial, page, answer, error));
            }
        });
    }

    /**
     * A result page has been read (result: BiliSearchParser's {items:[{title,url}], page,
     * hasNext}) or failed. Dropped when a newer search was asked or the search page was left.
     * Results already shown keep their place; an address shown already is not added twice.
     */
    public void onVideoSearchResult(int serial, int page, JSONObject result, Exception error) {
        if (isFinishing() || isDestroyed() || serial != videoSearchSerial) return;
        videoSearchCall = null;
        videoSearchLoading = false;
        setBusy(false);
        if (error != null || result == null) {
            renderVideoResults();
            if (currentScreen == VIDEO_SEARCH_SCREEN) {
                showStatus("搜索失败：" + describeError(this, error, "请稍后重试。"), true);
            }
            return;
        }
        JSONArray items = result.optJSONArray("items");
        int added = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            PageEntry entry = new PageEntry(item.optString("title", ""), item.optString("url", ""));
            if (entry.title.isEmpty() || entry.url.isEmpty()) continue;
            boolean known = false;
            for (PageEntry shown : videoSearchResults) known |= shown.url.equals(entry.url);
            if (known) continue;
            videoSearchResults.add(entry);
            added++;
        }
        videoSearchPage = page;
        videoSearchHasMore = result.optBoolean("hasNext", false);
        if (currentScreen != VIDEO_SEARCH_SCREEN) return;
        renderVideoResults();
        String more = videoSearchHasMore ? "，还有更多，可点加载更多" : "";
        if (page <= 1 && videoSearchResults.isEmpty()) {
            showStatus("没有找到“" + videoSearchKeyword + "”的视频。", true);
            requestFocusFor(titleView);
        } else if (page <= 1) {
            showStatus("找到" + videoSearchResults.size() + "项" + more, true);
        } else if (added == 0) {
            showStatus("这一页没有新的结果" + more, true);
        } else {
            showStatus("又加载了" + added + "项，共" + videoSearchResults.size() + "项" + more, true);
        }
    }

    /**
     * A result was chosen: its detail opens as the first video page (its episodes, or its lines),
     * reached from this search, so 返回 on that page comes back here (returnToVideoSearch).
     */
    public void openVideoSearchResult(int position) {
        if (position < 0 || position >= videoSearchResults.size()) return;
        videoSearchPosition = position;
        currentQuery = videoSearchKeyword;
        searchActive = true;
        pageStack.clear();
        videoPageView = null;
        openVideoPage(videoSearchResults.get(position));
    }

    /**
     * 返回 on the first video page (leaveVideoPage): when that page was a result of this
     * search, the search page comes back with its results and the result in focus. Returns false
     * for a page reached another way (the catalog, a favourite, 我看的).
     */
    public boolean returnToVideoSearch(PageEntry left) {
        if (!searchActive || left == null || !videoSearchResults.contains(left)) return false;
        searchActive = false;
        currentQuery = "";
        showVideoSearch();
        final ListView list = contentList;
        final int position = videoSearchPosition;
        if (list != null && position < videoSearchResults.size()) {
            list.post(() -> {
                if (contentList != list) return;
                list.setSelection(position);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row != null) requestFocusFor(row);
            });
        }
        return true;
    }

    /** 返回 on the search page: a search in flight is stopped and the main menu comes back. */
    public void leaveVideoSearch() {
        videoSearchSerial++;
        okhttp3.Call call = videoSearchCall;
        videoSearchCall = null;
        if (call != null) call.cancel();
        videoSearchLoading = false;
        setBusy(false);
        returnToMainMenu();
    }

    // ---- Small dialog/listener call-backs (search dialog, quality pick, refresh, focus, permission)

    /**
     * A search typed into a dialog (EditDialogConfirmClickListener, EditorActionConfirmListener):
     * the dialog closes and the music search runs for the words from its first page; empty words
     * are refused and the dialog stays open.
     */
    public static void submitSearch(EditText input, AppDialog dialog, MainActivity activity) {
        String keyword = input == null ? "" : input.getText().toString().trim();
        if (keyword.isEmpty()) {
            activity.showMessage("请输入搜索内容。");
            return;
        }
        if (dialog != null) dialog.dismiss();
        activity.resetSearchState();
        activity.runSearch(keyword, 1, false, false, false);
    }

    /**
     * A quality picked for one song (ChoiceClickListener, DeferredPairRunnable): the song plays
     * from that quality's address. The song that plays now keeps its position; another starts
     * from the beginning. A default option leaves the address to the service.
     */
    public static void applyQuality(MainActivity activity, SongInfo song, QualityOption quality) {
        if (activity == null || song == null || quality == null) return;
        int position = 0;
        if (activity.currentSong != null && ApiClient.songKey(activity.currentSong).equals(ApiClient.songKey(song))) {
            position = Math.max(0, PlaybackKeepAliveService.currentPosition());
        }
        activity.startPlayback(song, position, quality.url, !QualityPrefs.isDefaultQuality(quality));
    }

    /**
     * 稍后 on the update offer (CancelClickListener, which replaces the button's own closing): the
     * offer closes and that release is not offered again in this run.
     */
    public void cancelConfig() {
        ConfigParser release = latestRelease;
        if (release != null) notifiedReleaseCode = release.versionCode;
        AppDialog top = dialogStack.top();
        if (top != null) top.dismiss();
    }

    /** The posted run of a coalesced refresh (RefreshRunnable2): the request flag goes first, then the refresh. */
    public void runPendingRefresh() {
        pendingRefresh = false;
        refreshNow();
    }

    /**
     * The 文件访问 item of the permission page asked for (StatusCheckListener, when the status says
     * it is missing): the status is said, then the system screen that grants it opens (all-files
     * access from Android 11, the runtime request below).
     */
    public void requestPermissionFlow(String status) {
        if (status != null && !status.isEmpty()) showMessage(status);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException e) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (RuntimeException none) {
                    showMessage("无法打开文件访问权限设置，请在系统设置的应用权限中允许好追访问所有文件。");
                }
            }
        } else {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    /**
     * Whether focus may go back to button once dialog closed (DismissFocusListener): the screen
     * lives, the button is still shown and enabled, and no other dialog has come on top.
     */
    public boolean canRestoreFocus(AppDialog dialog, Button button) {
        if (isFinishing() || isDestroyed() || button == null) return false;
        if (!button.isAttachedToWindow() || !button.isShown() || !button.isEnabled()) return false;
        AppDialog top = dialogStack.top();
        return top == null || top == dialog;
    }

    /** The task a dialog runs, cancelled when that dialog closes (DialogDismissListener kind 2). */
    public AsyncTask activeDialogTask;

    /**
     * Set while a list sync of this screen runs (ActivityActionRunnable kind 0 clears it at the
     * sync's end), and the rows it still has to send (kind 1 drops them once sent).
     */
    public boolean syncing;
    public final ArrayList<Object> pendingItems = new ArrayList<>();

    // -- the route chooser of a live channel as DialogChoiceListener2 answers it (checkRoutes:
    // row 0 is 自动选择, then each route)

    /** A route picked by hand: it is remembered for the channel (checkRoutes plays it next time) and plays. */
    public void selectRoute(ChannelItem channel, RouteGroup group, int index) {
        if (channel == null || group == null || index < 0 || index >= group.urls.size()) return;
        chosenRoutes.put(channel.name, index);
        playRoute(channel, group, index);
    }

    /** 自动选择: a route remembered for the channel is forgotten and the group plays from its first route. */
    public static void openRouteGroup(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (channel == null || group == null) return;
        activity.chosenRoutes.remove(channel.name);
        activity.playRoute(channel, group, 0);
    }

    /**
     * Long press on a download item (ItemLongClickListener3): offers 播放 for it; DialogClickHandler2
     * kind 3 plays its file (or address) or, for 取消, leaves the focus on the list.
     */
    public void showTrackOptions(DownloadCallback track) {
        if (track == null || isFinishing() || isDestroyed()) return;
        DialogClickHandler2 handler = new DialogClickHandler2(this, track, 3);
        dialogBuilder(contentList != null ? contentList : this)
                .setTitle(orDefault(track.title, orDefault(track.name, "下载项")))
                .setItems(new String[]{"播放"}, handler)
                .setNegativeButton("取消", handler)
                .show();
    }

    // ---- Local documents: an item of a local folder that the user starts is opened here
    // before the playback service starts (AsyncJob type 1, then LocalFileOpenTask), so a file
    // that is gone or no longer granted is told on the screen; the opened descriptor goes to the
    // service, whose local engine (VlcPlayer) plays it.

    /** The open of the local document now being started; null when none runs. */
    public CancellationSignal localOpenSignal;
    /** The play request that waits for that open; LocalFileOpenTask sends it. */
    public Intent localOpenIntent;

    /**
     * Opens the local document the play request intent plays, off the main thread, and keeps the
     * request until the open ends; false when intent plays no local document (send it at once).
     * The request's playRequestId and the queue's playGeneration go along: a newer request or
     * queue makes the open stale.
     */
    public boolean openLocalDocument(Intent intent) {
        if (localOpenSignal != null) localOpenSignal.cancel();
        localOpenSignal = null;
        localOpenIntent = null;
        String uri = intent.getStringExtra("url");
        if (!AudioFileHelper.isContentUri(uri)) return false;
        CancellationSignal signal = new CancellationSignal();
        localOpenSignal = signal;
        localOpenIntent = intent;
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new AsyncJob(this, uri, signal, playRequestId, playGeneration));
        return true;
    }

    /** Whether the open with this signal, request and queue is still the one the screen waits for. */
    public boolean isCurrentLocalOpen(CancellationSignal signal, int generation, int session) {
        return signal != null && signal == localOpenSignal && !signal.isCanceled()
                && generation == playRequestId && session == playGeneration && !isFinishing() && !isDestroyed();
    }

    // ---- The video page's progress bar and its gesture area, which drive the video player.
    // attachVideoControls(page) adds both to a video page
    // (openVideoPage / the page beginVideo plays on). The seek bar is a SeekBar for screen
    // readers only while what plays can be moved in (SeekAccessibilityDelegate); the gesture area
    // takes swipes (SwipeTouchListener): left/right seek, one finger up/down the volume (next or
    // previous episode under touch exploration), two fingers up/down the next or previous episode.

    /** The video page's progress bar and the row it sits in (with the progress text). */
    public SeekBar seekBar;
    public LinearLayout progressContainer;
    public TextView progressText;
    /** Set while the user drags the progress bar: the once-a-second refresh leaves it alone then. */
    public boolean seekDragging;
    /** The gesture area of the video page shown; a listener of an earlier page does nothing. */
    public LinearLayout gestureLayout;
    /** Swipes act on the video page (off while the controls are locked or a dialog owns the screen). */
    public boolean gesturesEnabled = true;
    /** Raised for each gesture area built, so a gesture begun on an older page is dropped. */
    public int gestureGeneration;
    /** Gestures wait while the page is busy with something they must not disturb (a source switch). */
    public boolean gesturesSuspended;
    /** 锁定 of the video page: touches do nothing until it is unlocked. */
    public boolean controlsLocked;
    /** The touch-down of the gesture in progress: where, when, the position playing and the volume then. */
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    public int touchDownPosition;
    public int touchMaxVolume = 100;
    public int touchStartVolume = 100;
    public AudioManager audioManager;

    /** Adds the progress row and the gesture area to a video page; their state starts fresh. */
    public void attachVideoControls(LinearLayout page) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(text);
        SeekBar bar = new SeekBar(this);
        bar.setContentDescription("播放进度");
        row.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        page.addView(row);
        LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setFocusable(true);
        area.setContentDescription("手势区：左右滑动快退快进，上下滑动调节音量，两指上下滑动切换剧集");
        page.addView(area, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));
        seekBar = bar;
        progressContainer = row;
        progressText = text;
        gestureLayout = area;
        seekDragging = false;
        gestureGeneration++;
        bar.setAccessibilityDelegate(new SeekAccessibilityDelegate(this, row));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) updateProgressUi(progress, durationMs());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                seekDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                seekDragging = false;
                if (seek != seekBar || !isSeekable()) return;
                int target = FileUtils.clamp(seek.getProgress(), durationMs());
                seekVideo(target);
                showVideoStatus("已定位到 " + formatTime(target));
            }
        });
        area.setOnTouchListener(new SwipeTouchListener(this, area));
        styleTree(row);
        startSeekBarUpdates();
    }

    /** Keeps the progress row in step with the player once a second while the video page shows it. */
    public final Runnable seekBarTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (seekBar == null || !seekBar.isAttachedToWindow() || playbackMode != 3) return;
            if (!seekDragging) {
                int position = currentPositionMs();
                updateSeekBar(position);
                updateProgressUi(position, durationMs());
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };

    public void startSeekBarUpdates() {
        mainHandler.removeCallbacks(seekBarTicker);
        mainHandler.post(seekBarTicker);
    }

    /** A seek of the user's is under way: the refresh must not move the bar back before it lands. */
    public void stopTracking() {
        mainHandler.removeCallbacks(seekBarTicker);
        mainHandler.postDelayed(seekBarTicker, 1000L);
    }

    /** Whether a length of ms can be moved in (a known length of a stream that is not live). */
    public boolean isDurationKnown(int durationMs) {
        return durationMs > 0 && !isLive;
    }

    /** What the progress bar says: where the video is and how long it is, or why it cannot be moved. */
    public String formatProgress(int positionMs, int durationMs) {
        if (isLive) return "直播，无法调整进度";
        if (!isDurationKnown(durationMs)) return "播放进度 " + formatTime(positionMs) + "，总时长未知";
        return "播放进度 " + formatTime(positionMs) + " / " + formatTime(durationMs);
    }

    /**
     * The value a screen reader sets on the progress bar, in the bar's range units (its range is
     * 0 to the length in ms), as a position in ms.
     */
    public static int percentToMs(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /** Puts the bar at positionMs of what plays (range 0 to its length), without a seek of its own. */
    public void updateSeekBar(int positionMs) {
        SeekBar bar = seekBar;
        if (bar == null) return;
        int duration = durationMs();
        bar.setMax(Math.max(1, duration));
        bar.setProgress(Math.max(0, Math.min(positionMs, Math.max(1, duration))));
        bar.setEnabled(isDurationKnown(duration));
    }

    /** The progress text and the bar's spoken state for positionMs of durationMs. */
    public void updateProgressUi(int positionMs, int durationMs) {
        String text = formatProgress(positionMs, durationMs);
        if (progressText != null) TextSetter.setTextIfChanged(progressText, text);
        if (seekBar != null) seekBar.setStateDescription(text);
    }

    /** Moves the video playing to positionMs (the software decoder when it plays, else the player). */
    public void seekVideo(int positionMs) {
        int target = Math.max(0, positionMs);
        // A seek is no stall: the stall watch and the startup check observe from the new position.
        stallTimer.reset();
        if (startupTimeoutCheck != null) startupTimeoutCheck.watchdog.reset();
        try {
            if (vlcPlayer != null && softwareDecoding) vlcPlayer.setTime(target);
            else if (player != null) {
                // Some lines cannot move there and start over instead: the position is checked
                // after the seek (SeekCorrectionRunnable seeks again, then restores or says so).
                int before = currentPositionMs();
                player.seekTo(target);
                seekCheckToken++;
                mainHandler.postDelayed(new SeekCorrectionRunnable(this, seekCheckToken, target, before, 0), 900L);
            }
        } catch (RuntimeException e) {
            showVideoStatus("定位失败，请稍后再试。");
        }
    }

    /**
     * One step back (direction -1) or on (1) from fromMs: the larger of 15 s and a twentieth of
     * the length, within the video.
     */
    public static void seekStep(MainActivity activity, int fromMs, int direction) {
        int duration = activity.durationMs();
        if (!activity.isDurationKnown(duration)) {
            activity.showVideoStatus("当前播放流暂时无法调整进度，请稍后再试。");
            return;
        }
        int step = Math.max(15000, Math.max(1, duration) / 20);
        int target = FileUtils.clamp(fromMs + (direction < 0 ? -step : step), duration);
        activity.seekVideo(target);
        activity.updateSeekBar(target);
        activity.updateProgressUi(target, duration);
        activity.showVideoStatus((direction < 0 ? "快退到 " : "快进到 ") + formatTime(target));
    }

    /**
     * A one-finger swipe from (x, y) at downTime to event was mostly sideways: at least minDistance
     * across, half again as far across as up or down, within 450 ms.
     */
    public static boolean isHorizontalSwipe(MainActivity activity, float x, float y, long downTime, MotionEvent event, int minDistance) {
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        long duration = event.getEventTime() - downTime;
        return duration >= 0 && duration <= 450L && Math.abs(dx) >= minDistance && Math.abs(dx) >= Math.abs(dy) * 1.5f;
    }

    /** Whether there is another episode to go to (an episode of a list plays on the video page). */
    public boolean canSwitchItem() {
        EpisodeList list = episodeList;
        return playbackMode == 3 && list != null && list.episodes.size() > 1 && episodeIndex >= 0;
    }

    /** The next (forward) or previous episode of the list plays; at either end the page says so. */
    public void switchItem(boolean forward) {
        EpisodeList list = episodeList;
        if (list == null || episodeIndex < 0) return;
        int next = episodeIndex + (forward ? 1 : -1);
        if (next < 0 || next >= list.episodes.size()) {
            showVideoStatus(forward ? "已经是最后一集" : "已经是第一集");
            return;
        }
        showVideoStatus("正在切换到" + episodeTitle(list.episodes.get(next), next));
        playEpisode(next);
    }

    /** Sets the media volume to level (0 to the stream's maximum); with announce the new level is said. */
    public void setVolume(int level, boolean announce) {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioManager manager = audioManager;
        if (manager == null) return;
        int max = Math.max(1, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int value = Math.max(0, Math.min(max, level));
        try {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        } catch (SecurityException e) {
            showVideoStatus("无法调节音量。");
            return;
        }
        if (announce) showVideoStatus("音量 " + Math.round(value * 100f / max) + "%");
    }

    // ---- The episode list of a video (screenMode 2) in either order
    // (ReverseOrderClickListener 倒序/正序, ListScrollListener keeps the focused episode)

    /** The episode the list has in focus (an index of episodeList, not a row); not the one playing. */
    public int currentEpisode;

    /** The video page shows its episode list now. */
    public boolean isEpisodeListShown() {
        return currentScreen == VIDEO_SCREEN && screenMode == 2 && episodeList != null && contentList != null;
    }

    /** The row showing episode index in the present order; -1 when there is no such episode. */
    public int displayIndexOf(int episode) {
        int size = episodeList == null ? 0 : episodeList.episodes.size();
        if (episode < 0 || episode >= size) return -1;
        return episodesReversed ? size - 1 - episode : episode;
    }

    /** The episode shown in row (the inverse of displayIndexOf); -1 outside the list. */
    public int episodeAtDisplayIndex(int row) {
        int size = episodeList == null ? 0 : episodeList.episodes.size();
        if (row < 0 || row >= size) return -1;
        return episodesReversed ? size - 1 - row : row;
    }

    /** The focused episode follows the scrolling; one off the list leaves the focus where it was. */
    public void setFocusedEpisode(int episode) {
        if (episode >= 0) currentEpisode = episode;
    }

    // ---- 消息 (the chat with support): load, send, long-poll, delivered/read marks.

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

    // ---- Menus (MenuClickListener, MenuActionListener)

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

    // ---- Paging the song list by gestures (SwipeNavTouchListener: a swipe past the list's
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

    // ---- The clock's volume-key shortcuts (KeyDispatchRunnable): a captured volume key runs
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

    // ---- 语音设置 over the novel being read aloud (MenuActionListener kind 1)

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

    // ---- The 好看搜索记录 dialog (MenuActionListener kind 2, "live" scope of SearchHistorySync)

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

    // ---- 朗读 (MenuActionListener kind 0) over the chapter reader of 语音设置 (kind 1):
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

    /**
     * Colours any view of a screen for the current theme: buttons (check boxes included) and text
     * as applyButtonTheme/applyTextTheme do, edit fields with a readable hint, lists on the screen
     * background so their rows' text stays legible in black-and-white mode.
     */
    public void styleView(View view) {
        if (view == null) return;
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextColor(textColor());
            // The hint is the text colour at half strength, so it reads as a hint, not as input.
            input.setHintTextColor((textColor() & 0x00ffffff) | 0x80000000);
        } else if (view instanceof Button && !(view instanceof android.widget.CompoundButton)) {
            applyButtonTheme((Button) view);
        } else if (view instanceof TextView) {
            applyTextTheme((TextView) view);
        } else if (view instanceof AbsListView) {
            view.setBackgroundColor(backgroundColor());
        }
    }

    /**
     * Remembers where the screen-reader focus was on each screen and list, and counts the focus
     * generations that delayed focus work checks (AccessibilityFocusTracker).
     */
    public final AccessibilityFocusTracker focusTracker = new AccessibilityFocusTracker();

    /** The in-screen dialogs (AppDialog) open over this activity's content, top last. */
    public final AppDialog.DialogStack dialogStack = new AppDialog.DialogStack(this);

    /**
     * Brings the activity title in step with what is shown: the title of the top in-screen
     * dialog while one is open (its title view may have changed since it opened).
     */
    public void refreshTitle() {
        AppDialog top = dialogStack.top();
        if (top != null && !TextUtils.equals(getTitle(), top.messageView.getText())) {
            setTitle(top.messageView.getText());
        }
    }

    /**
     * Called whenever a dialog opened or closed. dismissAll puts back the views the dialogs hid
     * but not the title, so the title saved when the first dialog opened is restored here once
     * none is left.
     */
    public void onDialogsChanged() {
        if (dialogStack.top() == null && dialogStack.title != null) {
            setTitle(dialogStack.title);
            // Restored once: a later call (a dialog dismissed before it was ever shown) must not
            // put an old title over the screen shown by then.
            dialogStack.title = null;
        }
        if (dialogStack.top() == null && accountReloadPending) {
            accountReloadPending = false;
            if (isAccountPageShown()) reloadAccountPage();
        }
        refreshTitle();
    }

    /**
     * Gives a newly built in-screen dialog the current theme: its panel on the screen background
     * and every view in it styled as the screen's own views are.
     */
    public void registerDialog(AppDialog dialog) {
        dialog.panel.setBackgroundColor(backgroundColor());
        styleTree(dialog.panel);
    }

    /** styleView for a view and everything under it. */
    public void styleTree(View view) {
        styleView(view);
        if (view instanceof android.view.ViewGroup && !(view instanceof AbsListView)) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleTree(group.getChildAt(i));
        }
    }

    /**
     * Shows a system dialog of this screen in the current theme; nothing is shown once the
     * activity is ending (the window would be gone).
     */
    public void showDialog(AlertDialog dialog) {
        if (dialog == null || isFinishing() || isDestroyed()) return;
        dialog.show();
        applyDialogTheme(dialog);
    }

    /**
     * A screen's plain list of text rows over a list the caller keeps filling (it calls
     * notifyDataSetChanged after a change). Rows take the current theme; with autoFirstRow the
     * first row is the list's default choice and is set in bold (styleListRow).
     */
    public final class PlaylistAdapter extends android.widget.ArrayAdapter<String> {
        public final boolean autoFirstRow;

        public PlaylistAdapter(android.content.Context context, java.util.List<String> items, boolean autoFirstRow) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.autoFirstRow = autoFirstRow;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            styleListRow(row, autoFirstRow && position == 0);
            return row;
        }
    }

    /**
     * The section object whose page is on screen now (an AiChatPage, a NovelSearchPanel, ...);
     * whoever shows a section's page sets it, so late work of a page that was left can tell.
     */
    public Object currentPanel;

    /**
     * Whether work begun for an account snapshot may still act: the user has not signed out or
     * in again since (the session generation moved) and this activity is still alive.
     */
    public boolean isAccountCurrent(Account account) {
        return account != null && account.generation == SessionManager.generation
                && !isFinishing() && !isDestroyed();
    }

    /** The AI chat page is the one shown, for the account it was opened for. */
    public boolean isChatPageActive(AiChatPage page, Account account) {
        return page != null && page == currentPanel && isAccountCurrent(account);
    }

    /**
     * Sets a button's text, spoken label and enabled state, touching each only when it differs,
     * so a button refreshed often is not announced again by the screen reader for nothing.
     */
    public static void applyButtonState(Button button, String text, String description, boolean enabled) {
        if (button == null) return;
        if (!TextUtils.equals(button.getText(), text)) button.setText(text);
        if (!TextUtils.equals(button.getContentDescription(), description)) button.setContentDescription(description);
        if (button.isEnabled() != enabled) button.setEnabled(enabled);
    }

    /** The AI audio page of this controller is the one shown. */
    public boolean isAudioControllerActive(AudioTaskController controller) {
        return controller != null && controller == currentPanel;
    }

    /**
     * Copies a support contact (a number, a group code) under its label. message is what the
     * user is told after copying; null tells nothing (a custom contact says so itself).
     */
    public void copyContact(String label, String text, String message) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            showToast("复制失败，剪贴板不可用。");
            return;
        }
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text == null ? "" : text));
        if (message != null) showToast(message);
    }

    // ---- The session of this screen and its logout (LogoutClickListener2).

    /**
     * Raised at each login on this screen (LoginTask2); sessionKey names that login, so values
     * cached for one login (sessionCache) are never taken for another.
     */
    public long sessionGeneration;
    public String sessionKey = "session:0";

    /** What this screen keeps per login; a new login drops it, so the next use loads it afresh. */
    public final class SessionCache {
        public void invalidate() {
            playlistApi = null;
            currentAccount = null;
        }
    }

    public final SessionCache sessionCache = new SessionCache();

    /**
     * The membership fields of a signed-in user, as the account page, the VIP checks and a logout
     * (AccountSessions) use them in jalnevia_settings.
     */
    public static void putUserFields(SharedPreferences.Editor editor, JSONObject user) {
        if (user == null) return;
        long expires = Math.max(0L, user.optLong("vipExpireAt", 0L));
        editor.putLong("user_id", user.optLong("id", 0L))
                .putBoolean("user_is_vip", user.optBoolean("isVip", expires > System.currentTimeMillis() / 1000L))
                .putLong("user_vip_expires_at", expires)
                .putString("user_vip_text", user.optString("vipText", ""))
                .putBoolean("user_vip_customer_service", user.optBoolean("vipCustomerService", false))
                .putBoolean("user_is_manager", user.optBoolean("isManager", user.optBoolean("isAdmin", false)));
    }

    /** Forgets what was cached for the previous login (its membership answer), so nothing carries over. */
    public void clearUserData() {
        synchronized (AppUtils.class) {
            AppUtils.accessToken = "";
            AppUtils.accessCheckedAt = 0L;
            AppUtils.accessExpiresAt = 0L;
            AppUtils.accessRenewedAt = 0L;
        }
    }

    /** The cloud sync of the signed-in user's clock and timer data that a login starts. */
    public final Object syncLock = new Object();
    public Future<?> syncFuture;
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Loads the signed-in user's clock and timer store (AccountStore), which pulls and pushes its
     * data with the server; the screen refreshes when it is done. force drops a sync still running.
     */
    public void startSync(boolean force) {
        // The site order (站点排序) syncs with the login's other data.
        syncSourceOrder();
        final android.content.Context app = getApplicationContext();
        final long generation = SessionManager.generation;
        synchronized (syncLock) {
            if (syncFuture != null && !syncFuture.isDone()) {
                if (!force) return;
                syncFuture.cancel(true);
            }
            syncFuture = syncExecutor.submit(() -> {
                try {
                    AccountStore.getOrCreate(app, AccountStore.currentUserId(app));
                    TimerSoundSync.scheduleSync(app);
                } catch (Exception e) {
                    logEvent(app, "account_sync_failed", failureDetail(e.getMessage(), "request_failed"));
                    return;
                }
                if (generation == SessionManager.generation) mainHandler.post(this::refreshContent);
            });
        }
    }

    /** Takes the running sync (under syncLock) so a logout can cancel it outside the lock. */
    public Future<?> takeSyncFuture() {
        Future<?> future = syncFuture;
        syncFuture = null;
        return future;
    }

    /**
     * Ends the session on this device (LogoutClickListener2): null signs out (tokens, membership
     * fields, cached answers and the sync go; the phone stays for the next login); a session
     * object is what LoginTask2 stores at a login and is stored the same way.
     */
    public void setLoginSession(JSONObject session) {
        if (session != null) {
            JSONObject user = session.optJSONObject("user");
            synchronized (SessionManager.prefsLock) {
                SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                        .putString("user_token", session.optString("token", ""))
                        .putString("user_refresh_token", session.optString("refreshToken", ""))
                        .putLong("user_token_expires_at", session.optLong("expiresAt", 0L));
                putUserFields(editor, user);
                editor.commit();
            }
            TimeConstants.reset();
            sessionGeneration += 1L;
            sessionKey = "session:" + sessionGeneration;
            sessionCache.invalidate();
            refreshState(false);
            return;
        }
        Future<?> future;
        synchronized (syncLock) {
            future = takeSyncFuture();
        }
        if (future != null) future.cancel(true);
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service != null) service.stopPlayback(true);
        SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .remove("user_token")
                .remove("user_refresh_token")
                .remove("user_token_expires_at")
                .remove("user_nickname")
                .remove("user_id")
                .remove("user_is_vip")
                .remove("user_vip_expires_at")
                .remove("user_vip_text")
                .remove("user_vip_customer_service")
                .remove("user_is_manager")
                .remove("user_last_refresh_at_ms");
        // As AccountSessions does: the generation moves first, so requests of the old login fail.
        SessionManager.logout();
        editor.commit();
        clearUserData();
        sessionGeneration += 1L;
        sessionKey = "session:" + sessionGeneration;
        sessionCache.invalidate();
        heartbeatRunning = false;
        refreshState(false);
        updateState(false);
    }

    /** A heartbeat is on its way; HeartbeatTask clears it. */
    public boolean heartbeatRunning;

    // ---- The account: login with device slots and remembered password, logout,
    // register, password reset, profile, heartbeat and the account menu

    /** One login attempt: its id, so the answer of a replaced attempt is dropped (LoginTask2). */
    public static final class LoginAttempt {
        public final long id;
        public final long startedAt;

        public LoginAttempt(long id, long startedAt) {
            this.id = id;
            this.startedAt = startedAt;
        }
    }

    /** The login attempt started last; id 0 before the first. */
    public LoginAttempt loginAttempt = new LoginAttempt(0L, 0L);

    public LoginAttempt currentLoginAttempt() {
        return loginAttempt;
    }

    /** Holds the login dialog while it is open, so a late answer can tell it was replaced or closed. */
    public static final class DialogHolder {
        public AppDialog dialog;

        public AppDialog current() {
            return dialog;
        }

        public void set(AppDialog value) {
            dialog = value;
        }

        public void clear() {
            dialog = null;
        }
    }

    public final DialogHolder loginDialogHolder = new DialogHolder();

    /**
     * Opens the login dialog (登录账号): phone and password, 记住密码, 登录, 忘记密码 and 注册.
     * A remembered login fills the fields; otherwise the last phone used does.
     */
    public void promptLogin() {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        phone.setTag("account-username");
        EditText password = addInput(form, "密码",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTag("account-password");
        RememberedLoginStore store = new RememberedLoginStore(this);
        CheckBox remember = new CheckBox(this);
        remember.setText("记住密码");
        remember.setTag("account-remember-password");
        form.addView(remember);
        String[] saved = readRememberedLogin(store);
        if (saved != null) {
            phone.setText(saved[0]);
            password.setText(saved[1]);
            remember.setChecked(true);
        } else if (isValidPhone(savedPhone())) {
            phone.setText(savedPhone());
        }
        // Set after the box is filled, so restoring it does not count as the user's change.
        remember.setOnCheckedChangeListener(new CheckedChangeListener2(this, store));
        Button login = addButton(form, "登录");
        Button forgot = addButton(form, "忘记密码");
        Button register = addButton(form, "注册账号");
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        // The title is what PasswordResetTask looks for to fill the phone in after a reset.
        builder.title = "登录账号";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new DialogShowListener3(this, login, phone, password, dialog, forgot, register);
        dialog.dismissListener = d -> {
            if (loginDialogHolder.current() == d) loginDialogHolder.clear();
        };
        loginDialogHolder.set(dialog);
        dialog.show();
    }

    /**
     * The phone and password stored by 记住密码 (LoginTask2 writes them AES-GCM encrypted with the
     * keystore key); null when none is stored or it cannot be read, which also drops the entry.
     */
    public String[] readRememberedLogin(RememberedLoginStore store) {
        String envelope = store.prefs.getString("encrypted", "");
        if (envelope.isEmpty()) return null;
        byte[] plain = null;
        try {
            JSONObject json = new JSONObject(envelope);
            byte[] iv = android.util.Base64.decode(json.getString("iv"), android.util.Base64.NO_WRAP);
            byte[] data = android.util.Base64.decode(json.getString("ciphertext"), android.util.Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, ((ai.onnxruntime.providers.c_2) store.cipher).get(),
                    new javax.crypto.spec.GCMParameterSpec(128, iv));
            cipher.updateAAD(RememberedLoginStore.KEY);
            plain = cipher.doFinal(data);
            JSONObject login = new JSONObject(new String(plain, java.nio.charset.StandardCharsets.UTF_8));
            String phone = login.optString("username");
            String password = login.optString("password");
            if (phone.isEmpty() || password.isEmpty()) return null;
            return new String[] {phone, password};
        } catch (Exception e) {
            // A key that was lost (reinstall, keystore reset) cannot open the entry: it is dropped.
            store.clearLogin();
            return null;
        } finally {
            if (plain != null) java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Starts a login from the login dialog (DialogShowListener3; deviceId is the slot chosen in
     * the device picker, null at first). The box 记住密码 of the dialog decides what LoginTask2
     * stores after a success.
     */
    public void login(String phone, String password, AppDialog dialog, Button button, String deviceId) {
        if (!isDialogActive(dialog, button)) return;
        if (!isValidPhone(phone)) {
            showMessageDialog("手机号", "请输入正确的手机号。");
            return;
        }
        if (password == null || password.isEmpty()) {
            showMessageDialog("密码", "请输入密码。");
            return;
        }
        boolean remember = false;
        if (dialog != null) {
            View box = dialog.panel.findViewWithTag("account-remember-password");
            remember = box instanceof CheckBox && ((CheckBox) box).isChecked();
        }
        long started = android.os.SystemClock.elapsedRealtime();
        loginAttempt = new LoginAttempt(loginAttempt.id + 1L, started);
        loginDialogHolder.set(dialog);
        setLoginBusy(dialog, button, true);
        announce("正在登录");
        new LoginTask2(this, phone.trim(), password, clientInfo(), deviceId, loginAttempt.id, dialog, button, started, remember)
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The login dialog while its request runs: 登录 shows 登录中 and is disabled, Back does not close it. */
    public static void setLoginBusy(AppDialog dialog, Button button, boolean busy) {
        setButtonBusy(button, "登录", "登录中", busy);
        if (dialog != null) dialog.setCancelable(!busy);
    }

    /**
     * A button whose request runs: it shows busyText and is disabled, and idleText again when the
     * request ended, so a blind user hears the state and cannot send twice.
     */
    public static void setButtonBusy(Button button, String idleText, String busyText, boolean busy) {
        if (button == null) return;
        String text = busy ? busyText : idleText;
        if (!TextUtils.equals(button.getText(), text)) button.setText(text);
        button.setContentDescription(text);
        button.setEnabled(!busy);
    }

    /**
     * The dialog (and the button in it) a request was started from is still on screen: a late
     * answer touches neither once it was closed. Either may be null, which is not checked then.
     */
    public boolean isDialogActive(AppDialog dialog, Button button) {
        if (isFinishing() || isDestroyed()) return false;
        if (dialog != null && !dialog.isActive()) return false;
        return button == null || button.isAttachedToWindow();
    }

    /** A failed request of a dialog: says why, then gives the focus back to its button. */
    public void showDialogError(Button button, AppDialog dialog, String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog alert = dialogBuilder(button != null ? button : this)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("确定", null)
                .create();
        showDialog(alert);
    }

    /** A wrong phone or password: the server answered invalid_credentials / bad_credentials. */
    public static boolean isCredentialError(Exception error) {
        if (!(error instanceof ApiClient.ApiException)) return false;
        String code = ((ApiClient.ApiException) error).code;
        return "invalid_credentials".equals(code) || "bad_credentials".equals(code);
    }

    /** After a wrong password the login dialog is closed: says so and opens it again to retry. */
    public void showCredentialError(String message) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog alert = dialogBuilder(this)
                .setTitle("登录失败")
                .setMessage(messageOr(message, "手机号或密码错误。"))
                .setPositiveButton("重新登录", (d, which) -> promptLogin())
                .setNegativeButton("取消", null)
                .create();
        showDialog(alert);
    }

    /** The versionName of the installed app; "" when the package manager cannot tell. */
    public String versionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The name a user is shown by: the nickname, else the phone of the user object. */
    public static String displayName(String nickname, JSONObject user) {
        String name = nickname == null ? "" : nickname.trim();
        if (!name.isEmpty() || user == null) return name;
        return user.optString("phone", "").trim();
    }

    /** After a successful login: the account page (or the screen shown) presents the new account. */
    public void onLoginSucceeded() {
        refreshAccount();
        mainHandler.post(heartbeatTicker);
        logEvent(this, "account_login", "");
        announce("已登录：" + accountLabel());
    }

    /**
     * Closes the login dialog and the device picker opened from it, found by their titles:
     * LoginTask2 has dropped its reference to the dialog by then.
     */
    public void closeLoginPanel() {
        loginDialogHolder.clear();
        for (AppDialog dialog : new ArrayList<>(dialogStack.dialogs)) {
            CharSequence title = dialog.messageView.getText();
            if (dialog.isActive() && ("登录账号".contentEquals(title) || "选择登录设备".contentEquals(title))) dialog.dismiss();
        }
        if (isAccountPageShown()) reloadAccountPage();
    }

    /** An administrator account (管理中心 is offered to it only). */
    public boolean isAdmin() {
        return !savedToken().isEmpty()
                && getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("user_is_manager", false);
    }

    /** The token a request was made with is still the stored one (a result of another login is dropped). */
    public boolean isCurrentToken(String token) {
        String saved = savedToken();
        return token != null && !saved.isEmpty() && saved.equals(token.trim());
    }

    /** The 发送验证码 button waits seconds before it may send again; it counts down aloud-friendly. */
    public static void startCountdown(MainActivity activity, Button button, int seconds, String idleText) {
        if (button == null) return;
        button.setEnabled(false);
        Runnable tick = new Runnable() {
            int left = seconds;

            @Override
            public void run() {
                if (!button.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) return;
                if (left <= 0) {
                    setButtonBusy(button, idleText, idleText, false);
                    return;
                }
                String text = left + "秒后可重新发送";
                button.setText(text);
                button.setContentDescription(text);
                left--;
                activity.mainHandler.postDelayed(this, 1000L);
            }
        };
        tick.run();
    }

    /**
     * 注册账号: nickname, password twice, phone with an SMS code (发送验证码 asks
     * /api/register-code/send) and gender; RegisterClickListener checks and sends.
     */
    public void showRegisterDialog() {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText nickname = addInput(form, "昵称", android.text.InputType.TYPE_CLASS_TEXT);
        int passwordType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText password = addInput(form, "密码（至少6位）", passwordType);
        EditText confirm = addInput(form, "确认密码", passwordType);
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = addInput(form, "验证码", android.text.InputType.TYPE_CLASS_NUMBER);
        Button send = addButton(form, "发送验证码");
        send.setOnClickListener(v -> sendRegisterCode(phone, send));
        addLabel(form, "性别");
        Spinner gender = addSpinner(form);
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "注册账号";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "注册", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new RegisterDialogShowListener(this, dialog, nickname, password, confirm, phone, code, gender);
        dialog.show();
    }

    /** The register form's 发送验证码: the server sends the code to the phone. */
    public void sendRegisterCode(EditText phoneInput, Button button) {
        String phone = readInput(this, phoneInput);
        if (!isValidPhone(phone)) {
            showMessageDialog("手机号", "请先输入正确的手机号。");
            return;
        }
        setButtonBusy(button, "发送验证码", "发送中", true);
        BackgroundExecutor.executor.execute(() -> {
            Exception failure = null;
            try {
                ApiClient.requestJson("register_code", "POST", "/api/register-code/send",
                        new JSONObject().put("phone", phone), "", 20);
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!isDialogActive(null, button)) return;
                if (error == null) {
                    showToast("验证码已发送");
                    startCountdown(this, button, 60, "发送验证码");
                } else {
                    setButtonBusy(button, "发送验证码", "发送中", false);
                    showDialogError(button, null, "发送验证码失败", ApiClient.describeError("验证码发送失败，请稍后重试。", error));
                }
            });
        });
    }

    /** A gender choice of a form: 请选择 / 男性 / 女性 / 保密 (positions as MediaUtils.GENDER_KEYS). */
    public Spinner addSpinner(LinearLayout form) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                app.util.MediaUtils.GENDER_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setContentDescription("性别");
        form.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    /** A saved profile: logged, and the shown screen redrawn with the new nickname. */
    public static void onProfileSaved(MainActivity activity) {
        logEvent(activity, "profile_saved", "");
        activity.refreshContent();
    }

    // ---- the session heartbeat (HeartbeatTask) and the account refresh (AccountRefreshTask)

    /** An account refresh is on its way; AccountRefreshTask clears it. */
    public boolean accountRefreshing;

    /**
     * Tells the server this device's session is alive (every few minutes while the app is in
     * front; the caller's onResume starts it); a refused session signs out.
     */
    public void startHeartbeat() {
        String token = savedToken();
        if (token.isEmpty() || heartbeatRunning) return;
        heartbeatRunning = true;
        new HeartbeatTask(this, token).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** How often a signed-in screen tells the server its session is alive. */
    public static final long HEARTBEAT_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * Sends a heartbeat now and again every HEARTBEAT_INTERVAL_MS while signed in; started at a
     * login (and by the start/onResume code), it stops by itself after a logout or when the
     * activity ends.
     */
    public final Runnable heartbeatTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (isFinishing() || isDestroyed() || savedToken().isEmpty()) return;
            startHeartbeat();
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    /** The account is restricted (banned): the server refused it with account_banned / account_restricted. */
    public static boolean isAccountRestricted(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ApiClient.ApiException) {
                String code = ((ApiClient.ApiException) t).code;
                return "account_banned".equals(code) || "account_restricted".equals(code);
            }
        }
        return false;
    }

    /**
     * A restricted account: the message is kept (AccountSessions shows it at the next start), the
     * session of that account ends and the user is told why. delayMs waits before the dialog.
     */
    public static void showAccountRestricted(long delayMs, MainActivity activity, Account account, String message) {
        if (account != null && !activity.isAccountCurrent(account)) return;
        AccountSessions.saveAccountRestriction(activity.getApplicationContext(), message);
        activity.setLoginSession(null);
        activity.mainHandler.postDelayed(() -> activity.showMessageDialog("账号已被限制", message), Math.max(0L, delayMs));
    }

    /** Starts a refresh of the signed-in account's data from the server (AccountRefreshTask). */
    public void startAccountRefresh() {
        if (accountRefreshing || savedToken().isEmpty()) return;
        accountRefreshing = true;
        new AccountRefreshTask(this, savedPhone()).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the signed-in account from the server (GET /api/account) and stores its nickname and
     * membership fields, if the login did not change meanwhile; run off the UI thread. notify is
     * whether the caller tells the user (the answer goes to the screen on the next refresh).
     */
    public void refreshAccount(boolean notify) throws IOException, JSONException {
        Account account = currentAccount();
        JSONObject reply = ApiClient.fetchAccount(getAuthToken(account));
        JSONObject user = reply.optJSONObject("user");
        if (user == null) throw new IOException("账号信息无效");
        synchronized (SessionManager.prefsLock) {
            if (account.generation != SessionManager.generation) return;
            SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .putString("user_nickname", displayName(user.optString("nickname", ""), user))
                    .putLong("user_last_refresh_at_ms", System.currentTimeMillis());
            putUserFields(editor, user);
            editor.commit();
        }
        AppUtils.updateUser(account.token, user);
        if (notify) mainHandler.post(new RefreshActivityTask(this, true));
    }

    /** The session ended: says so and offers to log in again. */
    public static void showLoginExpired(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog alert = activity.dialogBuilder(activity)
                .setTitle("登录已失效")
                .setMessage("登录已失效，请重新登录。")
                .setPositiveButton("重新登录", (d, which) -> activity.promptLogin())
                .setNegativeButton("取消", null)
                .create();
        activity.showDialog(alert);
    }

    /** An action needs a signed-in user: says so and offers the login dialog. */
    public static void showLoginRequired(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog alert = activity.dialogBuilder(activity)
                .setTitle("需要登录")
                .setMessage("请先登录账号。")
                .setPositiveButton("登录", (d, which) -> activity.promptLogin())
                .setNegativeButton("取消", null)
                .create();
        activity.showDialog(alert);
    }

    // ---- the login check before an action (LoginStatusCheckTask): the server confirms the
    // session first, then the action runs (or the failure action, and the user is told why)

    /** What the server said of the stored session: signed in, or the error; session is the token asked about. */
    public static final class LoginResult {
        public final boolean loggedIn;
        public final Exception error;
        public final String session;

        public LoginResult(boolean loggedIn, Exception error, String session) {
            this.loggedIn = loggedIn;
            this.error = error;
            this.session = session;
        }
    }

    /** Where the user was when the check began; its answer acts only while they are still there. */
    public static final class PendingState {
        public final int screen;
        public final int section;
        public final long generation;

        public PendingState(MainActivity activity) {
            this.screen = activity.currentScreen;
            this.section = activity.currentSection;
            this.generation = SessionManager.generation;
        }
    }

    public final Object loginCheckLock = new Object();
    public int loginCheckSeq;
    public String loginCheckToken = "";
    public boolean loginCheckRunning;
    public Runnable loginSuccessAction;
    public Runnable loginFailureAction;
    public PendingState loginPendingState;
    /** The token a confirmed action runs under (set by LoginStatusCheckTask while it runs). */
    public String activeToken = "";

    /**
     * Runs onSuccess once the server confirmed the stored session (a membership change is seen
     * there too); signed out, or refused, onFailure runs and the user is asked to log in. A newer
     * check replaces one still running.
     */
    public void requireLogin(Runnable onSuccess, Runnable onFailure) {
        String token = savedToken();
        if (token.isEmpty()) {
            runAction(onFailure);
            showLoginRequired(this);
            return;
        }
        int seq;
        synchronized (loginCheckLock) {
            seq = ++loginCheckSeq;
            loginCheckToken = token;
            loginCheckRunning = true;
            loginSuccessAction = onSuccess;
            loginFailureAction = onFailure;
            loginPendingState = new PendingState(this);
        }
        new LoginStatusCheckTask(seq, this, token).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks the server for the signed-in account (off the UI thread); its membership fields are stored. */
    public LoginResult checkLoginStatus() {
        String token = savedToken();
        if (token.isEmpty()) return new LoginResult(false, null, token);
        try {
            JSONObject reply = ApiClient.fetchAccount(token);
            JSONObject user = reply.optJSONObject("user");
            if (user == null) return new LoginResult(false, null, token);
            synchronized (SessionManager.prefsLock) {
                if (token.equals(savedToken())) {
                    SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit();
                    putUserFields(editor, user);
                    editor.commit();
                }
            }
            AppUtils.updateUser(token, user);
            return new LoginResult(true, null, token);
        } catch (Exception e) {
            return new LoginResult(false, e, token);
        }
    }

    /** The user is still where the check began (same screen, same login) and the activity lives. */
    public static boolean resolvePendingState(MainActivity activity, PendingState state) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        return state == null || state.screen == activity.currentScreen && state.section == activity.currentSection
                && state.generation == SessionManager.generation;
    }

    /** A failure nobody needs to hear of: the check was cancelled. */
    public static boolean isIgnorableError(Throwable error) {
        return isCancellation(error);
    }

    /** Signs out when token is still the stored session; true when it was cleared. */
    public boolean clearSession(String token) {
        if (!isCurrentToken(token)) return false;
        setLoginSession(null);
        return true;
    }

    /** The server no longer knows the session (loggedIn false): this device signs out too. */
    public void setLoginState(boolean loggedIn) {
        if (!loggedIn && !savedToken().isEmpty()) setLoginSession(null);
        refreshState(false);
    }

    // ---- 账号菜单 (the account page's menu: AccountMenuClickListener) and 疯狂幸运抽 (ListPanel)

    /**
     * The account menu over the account page: 修改资料, 积分, 附属设备, 管理中心 (administrators
     * only), 开通VIP, 退出账号. It stays open under 积分 and 管理中心, whose dialogs come back to it.
     */
    public void showAccountMenu() {
        if (isFinishing() || isDestroyed()) return;
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        boolean admin = isAdmin();
        ArrayList<String> entries = new ArrayList<>();
        entries.add("修改资料");
        entries.add("积分");
        entries.add("附属设备");
        int management = -1;
        if (admin) {
            management = entries.size();
            entries.add("管理中心");
        }
        int vip = entries.size();
        entries.add("开通VIP");
        entries.add("退出账号");
        String[] items = entries.toArray(new String[0]);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "账号菜单";
        builder.setItems(items, null, null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
        AppDialog menu = new AppDialog(builder);
        // The 积分 page of this menu: no conversation, so it acts while the account page and
        // its dialog (under this menu) are shown.
        PaidChatPendingController points = new PaidChatPendingController(this, currentAccount(), null, new AiChatPage.RequestRunner());
        points.parentDialog = menu;
        menu.listView.setOnItemClickListener(new AccountMenuClickListener(this, items, 0, menu, 1, points, 2,
                new int[] {management}, new int[] {vip}));
        menu.show();
    }

    /** The lucky draw page while it is shown; cancelled when another one opens or it is left. */
    public ListPanel luckyDraw;

    /**
     * 疯狂幸运抽 (screen 4, section 5): the activity's rules and state, 开始抽奖 (the draw sound
     * plays while the server draws), 刷新, the signed-in user's records with 加载更多 and
     * 复制中奖信息.
     */
    public void showLuckyDraw() {
        if (isFinishing() || isDestroyed()) return;
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        if (luckyDraw != null) luckyDraw.cancel();
        ListPanel panel = new ListPanel(this, currentAccount());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "疯狂幸运抽");
        title.setAccessibilityHeading(true);
        panel.messageView = panel.createText("正在读取活动…");
        panel.messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(panel.messageView);
        panel.rulesView = panel.createText("");
        page.addView(panel.rulesView);
        panel.drawButton = panel.addButton(page, "开始抽奖", new LotteryRunnable(panel, 0));
        panel.refreshButton = panel.addButton(page, "刷新", panel::refreshStatus);
        panel.copyButton = panel.addButton(page, "复制中奖信息", new LotteryRunnable(panel, 1));
        panel.listView = new android.widget.ListView(this);
        panel.listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
        panel.listView.setContentDescription("中奖记录");
        panel.adapter = new ListRowAdapter(this, this, panel.recordIds, false);
        panel.listView.setAdapter(panel.adapter);
        page.addView(panel.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        panel.loadMoreButton = panel.addButton(page, "加载更多记录", () -> panel.loadRecords(true));
        Button back = addButton(page, "返回我的账号");
        back.setOnClickListener(v -> {
            panel.cancel();
            if (luckyDraw == panel) luckyDraw = null;
            showAccountPage();
        });
        luckyDraw = panel;
        currentScreen = 4;
        currentSection = 5;
        currentPanel = panel;
        screenSession.next();
        panel.sessionActive = true;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
        panel.updateButtons();
        panel.refreshStatus();
    }

    // ---- 音乐平台账号: QQ / 网易云 / 酷狗 / 喜马拉雅 sign-in for their music, by QR code
    // (QqLoginQrTask, LoginQrTask polling) or a texted code (PhoneVerifyShowListener); the sessions
    // are kept encrypted in CryptoUtil.SecureSessionStore

    /** The platforms, in page order. */
    public static final String[] MUSIC_SOURCES = {"qq", "wyy", "kg", "xmla"};

    /** The running QR challenge request, the QR poll and the QQ sign-in they belong to. */
    public QqLoginQrTask qqLoginTask;
    public LoginQrTask pendingLoginTask;
    /** Raised for each new QR login, so the tasks and polls of an earlier one stop. */
    public int loginRequestId;
    public QqMusicLogin currentSession;
    /** The QR dialog shown now; null when none. */
    public AppDialog activeDialog;
    /** Raised for each 发送验证码, so only the answer of the latest send touches the button. */
    public int smsRequestId;
    /** The 音乐平台账号 page is the one on screen (screen 4, section 6). */
    public boolean musicAccountsShown;

    /** The music API query that asks a sign-in service for a QR code (flavor: qq_qq, qq_wechat, kg, xmla). */
    public static String qrCreateQuery(String flavor) {
        return "type=" + ApiClient.encode(flavor) + "_login_qr_create";
    }

    /** The query that asks whether the QR code of challenge was scanned and confirmed. */
    public static String qrCheckQuery(CryptoUtil.QrChallenge challenge) {
        StringBuilder query = new StringBuilder("type=").append(ApiClient.encode(challenge.key)).append("_login_qr_check");
        String name = "qq".equals(challenge.source) ? "qrsig" : "xmla".equals(challenge.source) ? "id" : "qrcode";
        query.append('&').append(name).append('=').append(ApiClient.encode(challenge.token));
        // kg checks with the device ids its create step returned.
        if (!challenge.deviceId.isEmpty()) query.append("&dfid=").append(ApiClient.encode(challenge.deviceId));
        if (!challenge.machineId.isEmpty()) query.append("&mid=").append(ApiClient.encode(challenge.machineId));
        return query.toString();
    }

    /** The query that has the platform text a login code to phone; a bad number or platform is refused. */
    public static String sendCodeQuery(String source, String phone) {
        String platform = CryptoUtil.normalizeSource(source);
        if (!CryptoUtil.supportsPhoneCode(platform)) throw new CryptoUtil.CryptoException("该平台不支持验证码登录");
        String number = phone == null ? "" : phone.trim();
        if (!isValidPhone(number)) throw new CryptoUtil.CryptoException("请输入正确的手机号");
        return "type=" + platform + "_login_sendcode&phone=" + ApiClient.encode(number);
    }

    /** The platform's sessions as stored; empty when the store cannot be read. */
    public java.util.LinkedHashMap<String, CryptoUtil.LoginSession> loadMusicSessions() {
        try {
            synchronized (CryptoUtil.storeLock) {
                return new CryptoUtil.SecureSessionStore(this).loadSessions();
            }
        } catch (RuntimeException e) {
            logEvent(this, "music_sessions_unreadable", describeError(e));
            return new java.util.LinkedHashMap<>();
        }
    }

    /** Stores session as the platform's sign-in (replacing an earlier one of that platform). */
    public void saveProfile(CryptoUtil.LoginSession session) {
        if (session == null || !session.isUsable()) throw new CryptoUtil.CryptoException("登录信息无效，请重新登录");
        synchronized (CryptoUtil.storeLock) {
            CryptoUtil.SecureSessionStore store = new CryptoUtil.SecureSessionStore(this);
            java.util.LinkedHashMap<String, CryptoUtil.LoginSession> sessions = store.loadSessions();
            sessions.put(session.source, session);
            store.saveSessions(sessions);
        }
    }

    /** Forgets the platform's sign-in on this device (LogoutClickListener). */
    public void removeAccount(String source) {
        synchronized (CryptoUtil.storeLock) {
            new CryptoUtil.SecureSessionStore(this).removeSession(CryptoUtil.normalizeSource(source));
        }
    }

    /** A platform sign-in changed: the 音乐平台账号 page shows the new state. */
    public void setLoggedIn(boolean loggedIn) {
        if (musicAccountsShown && currentScreen == 4 && currentSection == 6) showMusicAccounts();
        announce(loggedIn ? "音乐账号已登录" : "音乐账号已退出");
    }

    /** After a user id was bound (ProfileSaveClickListener): the platform's page entry is shown again. */
    public void resumeAfterProfile(String source) {
        if (musicAccountsShown) showMusicAccounts();
        else showMusicAccountMenu(source);
    }

    /** 音乐平台账号: one entry per platform with its state; choosing one offers what it supports. */
    public void showMusicAccounts() {
        if (isFinishing() || isDestroyed()) return;
        java.util.LinkedHashMap<String, CryptoUtil.LoginSession> sessions = loadMusicSessions();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "音乐平台账号");
        title.setAccessibilityHeading(true);
        addLabel(page, "登录音乐平台账号后，可按该账号的权限收听和下载。");
        for (String source : MUSIC_SOURCES) {
            CryptoUtil.LoginSession session = sessions.get(source);
            String state = session != null && session.isUsable()
                    ? "已登录" + (session.displayName.isEmpty() ? "" : "（" + session.displayName + "）")
                    : "未登录";
            Button entry = addButton(page, CryptoUtil.sourceDisplayName(source) + "：" + state);
            entry.setOnClickListener(v -> showMusicAccountMenu(source));
        }
        Button back = addButton(page, "返回我的账号");
        back.setOnClickListener(v -> {
            musicAccountsShown = false;
            showAccountPage();
        });
        currentScreen = 4;
        currentSection = 6;
        musicAccountsShown = true;
        screenSession.next();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
    }

    /** What can be done for one platform: QR login, texted-code login, binding a user id, signing out. */
    public void showMusicAccountMenu(String source) {
        if (isFinishing() || isDestroyed()) return;
        String platform = CryptoUtil.normalizeSource(source);
        CryptoUtil.LoginSession session = loadMusicSessions().get(platform);
        boolean signedIn = session != null && session.isUsable();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if ("qq".equals(platform)) {
            labels.add("QQ 扫码登录");
            actions.add(() -> showQrLogin(this, "qq", "qq_qq"));
            labels.add("微信扫码登录");
            actions.add(() -> showQrLogin(this, "qq", "qq_wechat"));
        } else if ("kg".equals(platform) || "xmla".equals(platform)) {
            labels.add("扫码登录");
            actions.add(() -> showQrLogin(this, platform, platform));
        }
        if (CryptoUtil.supportsPhoneCode(platform)) {
            labels.add("手机验证码登录");
            actions.add(() -> showPhoneLogin(platform));
        }
        if (signedIn && CryptoUtil.supportsBindUser(platform)) {
            labels.add("绑定用户资料");
            actions.add(() -> showProfileBinding(session, null, platform));
        }
        if (signedIn) {
            labels.add("退出登录");
            actions.add(() -> showDialog(dialogBuilder(this)
                    .setTitle("退出" + CryptoUtil.sourceDisplayName(platform) + "账号")
                    .setMessage("确定要退出该音乐平台账号吗？")
                    .setPositiveButton("退出", new LogoutClickListener(this, platform))
                    .setNegativeButton("取消", null)
                    .create()));
        }
        AlertDialog dialog = dialogBuilder(this)
                .setTitle(CryptoUtil.sourceDisplayName(platform) + (signedIn ? "（已登录）" : "（未登录）"))
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    /**
     * Starts a QR login (flavor names the sign-in service; ConfirmListener's 重新获取 comes back
     * here): the earlier QR login stops, QqLoginQrTask fetches the code and shows it, the poll
     * then asks every 2 s until the code is confirmed or expires.
     */
    public static void showQrLogin(MainActivity activity, String source, String flavor) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AppDialog shown = activity.activeDialog;
        if (shown != null && shown.isActive()) shown.dismiss();
        activity.activeDialog = null;
        int requestId = ++activity.loginRequestId;
        activity.pendingLoginTask = null;
        QqMusicLogin previous = activity.currentSession;
        if (previous != null) previous.cancelled = true;
        // QQ's own QR login talks to QQ directly; the others go through the music API.
        QqMusicLogin qq = "qq_qq".equals(flavor) ? new QqMusicLogin() : null;
        activity.currentSession = qq;
        activity.showToast("正在获取登录二维码");
        activity.qqLoginTask = new QqLoginQrTask(activity, qq, flavor, new CryptoUtil.CookieSession(), requestId,
                CryptoUtil.normalizeSource(source));
        activity.qqLoginTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The QR code is on screen (QqLoginQrTask): its dialog is the active one and the polls begin. */
    public void onQrShown(CryptoUtil.QrChallenge challenge, TextView status, AppDialog dialog, int requestId,
            CryptoUtil.CookieSession cookies, QqMusicLogin qq) {
        activeDialog = dialog;
        scheduleQrPoll(challenge, status, dialog, requestId, cookies, qq);
    }

    /** The next poll of the QR login in 2 s, unless a newer login began or its dialog closed by then. */
    public void scheduleQrPoll(CryptoUtil.QrChallenge challenge, TextView status, AppDialog dialog, int requestId,
            CryptoUtil.CookieSession cookies, QqMusicLogin qq) {
        mainHandler.postDelayed(() -> {
            if (requestId != loginRequestId || dialog == null || !dialog.isActive()) return;
            pendingLoginTask = new LoginQrTask(requestId, status, dialog, this, challenge, cookies, qq);
            pendingLoginTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }, 2000L);
    }

    /** A QQ poll answer as a login result: confirmed (with the QQ session), expired, or still waiting. */
    public static CryptoUtil.LoginResult handleQrLogin(MainActivity activity, QqMusicLogin.QrPollResult poll) {
        if (poll.success) {
            long now = System.currentTimeMillis();
            CryptoUtil.LoginSession session = new CryptoUtil.LoginSession("qq", poll.credential, poll.uin, poll.nickname,
                    "", now, now, true);
            return new CryptoUtil.LoginResult(true, false, poll.message, session);
        }
        if (poll.needsRefresh) return new CryptoUtil.LoginResult(false, true, poll.message, null);
        return CryptoUtil.LoginResult.pending(poll.message);
    }

    /** A platform login succeeded: the session is stored, its dialog closes and the page shows it. */
    public static void finishLogin(MainActivity activity, CryptoUtil.LoginSession session, AppDialog dialog) {
        try {
            activity.saveProfile(session);
        } catch (RuntimeException e) {
            activity.showMessageDialog("登录失败", messageOr(e.getMessage(), "登录信息无法保存，请重试。"));
            return;
        }
        if (dialog != null && dialog.isActive()) dialog.dismiss();
        if (activity.activeDialog == dialog) activity.activeDialog = null;
        activity.showToast(CryptoUtil.sourceDisplayName(session.source) + "登录成功");
        activity.setLoggedIn(true);
    }

    /** 手机验证码登录 of a platform: phone, 发送验证码, code and 登录 (PhoneVerifyShowListener). */
    public void showPhoneLogin(String source) {
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText phone = addInput(form, "手机号", android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = addInput(form, "验证码", android.text.InputType.TYPE_CLASS_NUMBER);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = CryptoUtil.sourceDisplayName(source) + "验证码登录";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "登录", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "发送验证码", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new PhoneVerifyShowListener(this, dialog, source, phone, new CryptoUtil.CookieSession(), code);
        dialog.show();
    }

    /**
     * 登录 of the texted-code login: the platform's sign-in service checks the code (with the
     * cookies of the send step) and answers the account's cookie, which becomes the session.
     */
    public static void submitPhoneVerification(MainActivity activity, String source, String phone, String code, String extra,
            AppDialog dialog, Button button, CryptoUtil.CookieSession cookies) {
        String platform = CryptoUtil.normalizeSource(source);
        if (!isValidPhone(phone)) {
            activity.showMessage("请输入正确的手机号");
            return;
        }
        if (!code.matches("^\\d{4,8}$")) {
            activity.showMessage("请输入短信验证码");
            return;
        }
        setButtonBusy(button, "登录", "登录中", true);
        String query = "type=" + platform + "_login_cellphone&phone=" + ApiClient.encode(phone)
                + "&captcha=" + ApiClient.encode(code) + (extra == null || extra.isEmpty() ? "" : "&userid=" + ApiClient.encode(extra));
        BackgroundExecutor.executor.execute(() -> {
            CryptoUtil.LoginSession session = null;
            Exception failure = null;
            try {
                session = CryptoUtil.createSession(platform, ApiClient.requestText(query, "", cookies));
            } catch (Exception e) {
                failure = e;
            }
            final CryptoUtil.LoginSession result = session;
            final Exception error = failure;
            activity.mainHandler.post(() -> {
                if (!activity.isDialogActive(dialog, button)) return;
                setButtonBusy(button, "登录", "登录中", false);
                if (result != null) finishLogin(activity, result, dialog);
                // The sign-in service's own word (CryptoException, e.g. a wrong code) is what the user needs.
                else activity.showMessageDialog("登录失败", error instanceof CryptoUtil.CryptoException
                        ? messageOr(error.getMessage(), "验证码登录失败，请重试。")
                        : describeError(activity, error, "验证码登录失败，请重试。"));
            });
        });
    }

    /** 绑定用户资料: the platform user id (or profile link) whose lists the app reads (ProfileDialogShowListener). */
    public void showProfileBinding(CryptoUtil.LoginSession session, Runnable onSuccess, String target) {
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        EditText input = addInput(form, "用户 UID 或个人主页链接", android.text.InputType.TYPE_CLASS_TEXT);
        if (!session.uid.isEmpty()) input.setText(session.uid);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "绑定" + CryptoUtil.sourceDisplayName(session.source) + "用户资料";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new ProfileDialogShowListener(this, dialog, session, input, onSuccess, target);
        dialog.show();
    }

    // ---- 声音巴士 个人资料 (LoadProfileTask): the client, the profile tab's request and what it showed.
    // The 声音巴士 screen (screenMode 14) sets profileTab and raises profileRequestId for each load.

    /** The vbus.cc API client of this screen (its cookies are the signed-in 声音巴士 session's). */
    public final VBusNetworkClient voiceBusApi = new VBusNetworkClient();
    /** Raised for each profile load; an answer for an older one is dropped. */
    public int profileRequestId;
    /** The tab of the 声音巴士 personal page shown (3 = 个人资料). */
    public int profileTab;
    /** The profile last loaded for the signed-in 声音巴士 account; null before. */
    public PersonalContent.UserProfile voiceBusProfile;

    /** The profile as the personal page shows it, one item a line. */
    public static String formatProfile(PersonalContent.UserProfile profile) {
        return "昵称：" + (profile.nickname.isEmpty() ? "未设置昵称" : profile.nickname)
                + "\nUID：" + profile.uid
                + "\n用户组：" + (profile.groupName.isEmpty() ? "未提供" : profile.groupName)
                + "\n节目数量：" + profile.programCount
                + "\n专辑数量：" + profile.albumCount
                + "\n注册时间：" + (profile.createdAt.isEmpty() ? "未提供" : profile.createdAt);
    }

    /**
     * Stores the 声音巴士 login encrypted with its keystore key (the inverse of
     * AccountManager.loadSession); a failed write throws, so the caller keeps the old state.
     */
    public static void saveVoiceBusSession(MainActivity activity, VBusAccountHelper.StoredSession session) {
        VBusAccountHelper.AccountManager manager = new VBusAccountHelper.AccountManager(activity);
        synchronized (VBusAccountHelper.STORAGE_LOCK) {
            VBusAccountHelper.EncryptedBlob blob = VBusAccountHelper.encryptSession(session,
                    manager.keyProvider.getOrCreateKey(), manager.random);
            try {
                if (!manager.store.writeBlob(blob)) throw new VBusAccountHelper.AccountException("无法保存声音巴士登录信息");
            } finally {
                blob.wipe();
            }
        }
    }

    /** The same for a changed account record (a new nickname): the stored cookies stay with it. */
    public static void saveVoiceBusSession(MainActivity activity, VBusAccountHelper.AccountSession account) {
        VBusAccountHelper.StoredSession stored = new VBusAccountHelper.AccountManager(activity).loadSession();
        saveVoiceBusSession(activity, new VBusAccountHelper.StoredSession(account, stored == null ? "" : stored.cookies));
    }

    /**
     * The account page's entries into these screens (reloadAccountPage calls it): signed out
     * 登录 and 注册账号; signed in 账号菜单, 疯狂幸运抽 and 音乐平台账号.
     */
    public void addAccountButtons(LinearLayout page, boolean signedIn) {
        if (!signedIn) {
            addButton(page, "登录").setOnClickListener(v -> promptLogin());
            addButton(page, "注册账号").setOnClickListener(v -> showRegisterDialog());
            return;
        }
        addButton(page, "账号菜单").setOnClickListener(v -> showAccountMenu());
        addButton(page, "疯狂幸运抽").setOnClickListener(v -> showLuckyDraw());
        addButton(page, "音乐平台账号").setOnClickListener(v -> showMusicAccounts());
    }

    // ---- The 疯狂幸运抽 switch of the account menu list (ToggleListCallback)

    /**
     * Set by the code that (re)builds the account menu list (screen 4, section 0, contentList)
     * when the list should take the focus once its first 疯狂幸运抽 check has answered: the
     * entry may appear or go with that answer, so focusing earlier could land on a row that
     * moves. ToggleListCallback clears it and focuses the entry (or the first row).
     */
    public boolean restoreListFocus;

    // ---- Members ShortcutKeyHandler, ListItemLongClickListener2 and DeleteRecordListener need.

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
            prepareClockAssets(waitingClockSettings(settings).withScheme(scheme), true);
            return;
        }
        keepWaitingClockSettings(settings, waiting -> waiting.withScheme(0));
        applyClockSettings(settings, clockSettingsTarget, () -> { statusSource = "整点报时已关闭。"; refreshClockSettings(); showMessage(statusSource); }, null);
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
            prepareClockAssets(waitingClockSettings(settings).withMode(mode, action), true);
            return;
        }
        keepWaitingClockSettings(settings, waiting -> waiting.withMode(mode, action));
        // The page is shown again with the mode now in force (its buttons follow the mode).
        applyClockSettings(settings, clockSettingsTarget, () -> { statusSource = "已关闭手动报时。"; refreshClockSettings(); showMessage(statusSource); }, null);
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

    // ---- The music player: the queue the screens hand to PlaybackKeepAliveService (the
    // audio plays there, so it goes on behind other screens and the lock screen), and the
    // now-playing screen (playbackMode 12) that shows and steers it.

    /** The song the player was last asked to play, or the one the service moved on to; null when none. */
    public SongInfo currentSong;
    /** The playing queue: its songs, position and where they came from (album, playlist, search). */
    public PlaybackCallback playback;
    /** The songs of the list the queue was taken from (the album page or list now open). */
    public ArrayList<SongInfo> playlist = new ArrayList<>();
    public int playlistSize;
    /** Position of currentSong in playlist (and in the queue). */
    public int playIndex;
    /** What the list holds ("song", "album", "program", ...), as the queue is typed with it. */
    public String playType = "song";
    /** The play mode as chosen: a stored key ("list") or its label ("列表循环"); "" until read from the settings. */
    public String loopMode = "";
    /** Raised whenever the queue is replaced, so work for an older queue drops its result. */
    public int playGeneration;
    /** Raised with each play request (and when one is withdrawn), so its late callbacks are dropped. */
    public int playRequestId;
    /**
     * Raised each time another item starts playing (a request, or the service moving on by
     * itself), so a seek aimed at the previous item is not applied to the new one.
     */
    public int playbackSerial;
    /** Set from a play request until the service has the item open. */
    public boolean pendingPlay;
    /** The address the pending request plays ("" when the service resolves it from the queue). */
    public String pendingUrl = "";
    /** ApiClient.songKey of the item playing, to notice when the service moves to another item. */
    public String currentStreamKey = "";
    /** id of the PlaybackQueue handed to the service; 0 when none. */
    public long currentSessionId;
    /** SongInfo.kind of what plays, kept for when currentSong is gone. */
    public String currentMediaKind = "";
    /**
     * Whether a start may continue at the saved position. A record that vanished while it was
     * being opened (PlaybackRunnable) allows it again for the next start.
     */
    public boolean resumeAllowed = true;
    /** The last status text shown on the player, so the live region only speaks changes. */
    public String lastNotice = "";
    /** Subtitle read-aloud of the video now shown; null while none runs. */
    public ScanSession scanSession;

    /** The now-playing screen and its views; null until first shown. */
    public View nowPlayingPage;
    public TextView nowPlayingTitle;
    public TextView nowPlayingStatus;
    public TextView nowPlayingTime;
    public AccessibleSeekBar progressBar;
    public Button playPauseButton;
    public Button previousButton;
    public Button nextButton;
    public Button loopButton;

    /** Steps of the progress bar: fine enough for a seek to land within a second of long programs. */
    public static final int PROGRESS_STEPS = 1000;
    /** The play modes PlaybackKeepAliveService knows, and what the user hears for them. */
    public static final String[] LOOP_MODES = {"sequence", "list", "single", "single_stop", "random", "reverse"};
    public static final String[] LOOP_LABELS = {"顺序播放", "列表循环", "单曲循环", "单曲播放", "随机播放", "倒序播放"};

    /** Re-reads the service once a second while the now-playing screen is shown. */
    public final Runnable playerTicker = new Runnable() {
        @Override
        public void run() {
            if (isNowPlayingShown()) updatePlayer();
            else if (playbackMode == 12) playbackMode = 0;
        }
    };

    // -- Play modes

    /** The stored key of a mode given as key or label ("列表循环" -> "list"); unknown ones are "sequence". */
    public static String toStoredLoopMode(String mode) {
        return PlaybackKeepAliveService.toLoopMode(mode);
    }

    /** The label of a mode given as key or label. */
    public static String loopModeLabel(String mode) {
        String key = toStoredLoopMode(mode);
        for (int i = 0; i < LOOP_MODES.length; i++) if (LOOP_MODES[i].equals(key)) return LOOP_LABELS[i];
        return LOOP_LABELS[0];
    }

    /** The stored key of the current mode, read from the settings the first time. */
    public String currentLoopMode() {
        if (loopMode == null || loopMode.trim().isEmpty()) {
            loopMode = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("music_loop_mode", "sequence");
        }
        return toStoredLoopMode(loopMode);
    }

    /** The label of the current mode (PlaybackKeepAliveService.toLoopMode takes it back). */
    public String loopModeName() {
        return loopModeLabel(currentLoopMode());
    }

    /**
     * Applies the current mode: to the queue the service plays (it picks the next item by it) and
     * to the player's mode button.
     */
    public void refreshLoopMode() {
        String mode = currentLoopMode();
        synchronized (PlaybackKeepAliveService.LOCK) {
            PlaybackQueue session = PlaybackKeepAliveService.session;
            if (session != null && session.id == currentSessionId) {
                PlaybackKeepAliveService.queueLoopMode = mode;
                PlaybackKeepAliveService.loopMode = mode;
                PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
                if (service != null && service.queueIntent != null) service.queueIntent.putExtra("queue_loop_mode", mode);
            }
        }
        if (loopButton != null) {
            loopButton.setText("播放模式：" + loopModeName());
        }
    }

    /** The mode picker of the player; the choice is kept in the settings. */
    public void showLoopModePicker() {
        String current = currentLoopMode();
        int checked = 0;
        for (int i = 0; i < LOOP_MODES.length; i++) if (LOOP_MODES[i].equals(current)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle("播放模式")
                .setSingleChoiceItems(LOOP_LABELS, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Kept, applied and said as the button's swipe choices are.
                    applyOption(LOOP_MODES[which], true);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // -- Starting and stopping

    /**
     * Plays the queue at playIndex from its beginning, unless audio already plays or is paused:
     * a start that would cut into it (PlaylistApi after a playlist refresh) is left to the user.
     */
    public void startPlayback() {
        PlaybackCallback queue = playback;
        if (queue == null || queue.songs.isEmpty()) return;
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) return;
        startPlaybackAt(Math.max(0, Math.min(playIndex, queue.songs.size() - 1)), 0);
    }

    /** Makes queue the playing queue (its list becomes playlist) and plays it at its own index. */
    public void startPlayback(PlaybackCallback queue) {
        if (queue == null || queue.songs.isEmpty()) {
            showToast("没有可播放的内容。");
            return;
        }
        setQueue(queue, queue.index);
        startPlaybackAt(playIndex, 0);
    }

    /**
     * A quality chosen for the song that plays (SourceChoiceListener): it starts again at
     * positionMs from the chosen address. chosenQuality false (a default option) leaves the
     * address to the service, which resolves the song as it does without a saved quality.
     */
    public void startPlayback(SongInfo song, int positionMs, String url, boolean chosenQuality) {
        if (song == null) return;
        int index = playback == null ? -1 : indexInList(playback.songs, song);
        if (index < 0) {
            ArrayList<SongInfo> single = new ArrayList<>();
            single.add(song);
            setQueue(PlaylistApi.buildPlaylist(0, single), 0);
            index = 0;
        } else {
            setQueue(playback, index);
        }
        startPlaybackAt(index, Math.max(0, positionMs), chosenQuality ? url : null);
    }

    /** Takes queue as the playing queue positioned at index, without starting it. */
    public void setQueue(PlaybackCallback queue, int index) {
        playback = queue;
        playlist = queue.songs;
        playlistSize = playlist.size();
        playIndex = Math.max(0, Math.min(index, Math.max(0, playlistSize - 1)));
        queue.index = playIndex;
        if (!queue.type.isEmpty()) playType = queue.type;
        playGeneration++;
    }

    /**
     * Hands the queue to PlaybackKeepAliveService and has it play item index from positionMs: the
     * session is set first (the service takes it when the start arrives), then the start carries
     * the queue's addresses, titles, index and play mode. An item without a direct address is
     * resolved by the service from the queue.
     */
    public void startPlaybackAt(int index, int positionMs) {
        startPlaybackAt(index, positionMs, null);
    }

    /** As startPlaybackAt(index, positionMs), with address (when not null) played instead of the item's own. */
    public void startPlaybackAt(int index, int positionMs, String address) {
        PlaybackCallback queue = playback;
        if (queue == null || index < 0 || index >= queue.songs.size()) return;
        SongInfo song = queue.songs.get(index);
        // 我听的 keys a song's record by its id, read from videoTitle (as toListenRecord writes it back);
        // without it every song of one source shared the record "song|<source>|".
        if (song.videoTitle.isEmpty()) song.videoTitle = ApiClient.firstNonBlank(song.id, song.mid, song.key);
        queue.index = index;
        playIndex = index;
        currentSong = song;
        currentMediaKind = song == null ? "" : song.kind;
        currentStreamKey = ApiClient.songKey(song);
        playRequestId++;
        playbackSerial++;
        pendingPlay = true;
        pendingUrl = address != null && !address.isEmpty() ? address : PlaybackQueue.getDisplayName(song);
        lastNotice = "";
        PlaybackQueue session = new PlaybackQueue(queue);
        synchronized (PlaybackKeepAliveService.LOCK) {
            PlaybackKeepAliveService.session = session;
            // With its index: until the service takes the start, updatePlayer reads the new queue
            // there and would otherwise show (and act on) the item at the old item's index.
            PlaybackKeepAliveService.queueIndex = index;
        }
        currentSessionId = session.id;
        // The start makes the item a 我听的 record at once (force: the service's saves only refresh a record).
        ListenProgressStore.saveListenRecord(this, queue, index, Math.max(0, positionMs), 0,
                address != null && !address.isEmpty() ? address : ApiClient.resolveUrl(song), true);
        String mode = currentLoopMode();
        Intent intent = new Intent(this, PlaybackKeepAliveService.class).setAction(PlaybackKeepAliveService.ACTION_PLAY);
        intent.putExtra("url", pendingUrl);
        intent.putExtra("title", PlaybackQueue.describeSong(song));
        intent.putStringArrayListExtra("queue_urls", PlaybackQueue.getSongSubtitles(queue));
        intent.putStringArrayListExtra("queue_titles", PlaybackQueue.getSongNames(queue));
        intent.putExtra("queue_index", index);
        intent.putExtra("queue_loop_mode", mode);
        intent.putExtra("position", Math.max(0, positionMs));
        PlaybackKeepAliveService.autoPlay = true;
        // A local document is opened first (openLocalDocument); LocalFileOpenTask then sends the request.
        if (openLocalDocument(intent)) { updatePlayer(); return; }
        try {
            startForegroundService(intent);
        } catch (RuntimeException e) {
            pendingPlay = false;
            pendingUrl = "";
            logEvent(this, "audio_start_failed", String.valueOf(e));
            showToast("无法启动播放：" + describeError(e));
        }
        updatePlayer();
    }

    /**
     * Stops what the screen itself runs for the player (the once-a-second refresh, a start not
     * yet sent on). With stopService the service stops the audio as well; without it the audio
     * goes on, as when a queue is only being rebuilt around the playing item.
     */
    public void stopPlayer(boolean stopService) {
        mainHandler.removeCallbacks(playerTicker);
        pendingPlay = false;
        if (stopService) sendPlayerCommand(PlaybackKeepAliveService.ACTION_STOP);
    }

    /**
     * Forgets the play request: late callbacks of it are dropped (playRequestId), the service is
     * stopped when asked, and with dropQueue the queue handed to the service is withdrawn too, so
     * the notification's next/previous cannot start it again.
     */
    public void clearPlayback(boolean stopService, boolean dropQueue) {
        playRequestId++;
        pendingPlay = false;
        pendingUrl = "";
        stopPlayer(stopService);
        if (dropQueue) {
            synchronized (PlaybackKeepAliveService.LOCK) {
                PlaybackQueue session = PlaybackKeepAliveService.session;
                if (session != null && session.id == currentSessionId) {
                    PlaybackKeepAliveService.session = null;
                    PlaybackKeepAliveService.queueIndex = -1;
                }
            }
            currentSessionId = 0;
        }
        updatePlayer();
    }

    /** Sends a control (pause/continue, next, previous, stop) to the running service. */
    public boolean sendPlayerCommand(String action) {
        if (PlaybackKeepAliveService.instance == null) return false;
        try {
            startService(new Intent(this, PlaybackKeepAliveService.class).setAction(action));
            return true;
        } catch (RuntimeException e) {
            showToast("播放服务暂时无法响应，请重试。");
            return false;
        }
    }

    // -- Playing a song from the screens

    /**
     * Plays song of the list now open (playlist). record, when given, is the 我听的 record the
     * song was found through: unless fromStart, playing continues where that record stopped.
     * showPlayer opens the now-playing screen.
     */
    public void playSong(ListenRecord record, SongInfo song, boolean showPlayer, boolean fromStart) {
        if (song == null) return;
        if (!isPlayable(song)) {
            showToast("这一项不能直接播放。");
            return;
        }
        // Remote media is a membership benefit: the gate says why it does not play (the service checks again).
        if ((song.url.trim().isEmpty() || MobileDataGuard.isRemoteUrl(song.url.trim()))
                && !ensureReady(() -> playSong(record, song, showPlayer, fromStart), null)) return;
        int index = indexInList(playlist, song);
        PlaybackCallback queue = playback;
        if (index < 0) {
            ArrayList<SongInfo> single = new ArrayList<>();
            single.add(song);
            queue = PlaylistApi.buildPlaylist(0, single);
            index = 0;
        } else if (queue == null || !(queue.songs == playlist || PlaybackQueue.sameSongs(queue.songs, playlist))) {
            queue = new PlaybackCallback(new ArrayList<>(playlist), index, song.source, playType, "", 1, playlist.size(),
                    null, playlist.size(), playlist.size(), 1, true);
        }
        setQueue(queue, index);
        int position = 0;
        if (record != null && !fromStart && resumeAllowed) position = savedPosition(record, song);
        startPlaybackAt(index, position);
        if (showPlayer) showNowPlaying();
    }

    /** Plays song from its beginning, or continues it (fromStart false) when the queue holds it. */
    public void playSong(SongInfo song, boolean fromStart) {
        playSong(null, song, true, fromStart);
    }

    public void playSong(SongInfo song) {
        playSong(null, song, true, false);
    }

    public static void playSong(MainActivity activity, SongInfo song) {
        activity.playSong(null, song, true, false);
    }

    /** A posted play of one track (PlayTrackRunnable): the same as choosing it in its list. */
    public static void playTrack(MainActivity activity, SongInfo track) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.playSong(null, track, true, false);
    }

    /**
     * The directory of the album could not be read: continues with the queue saved in the 我听的
     * record, if it still holds the last song. False when it does not (the caller plays the song
     * alone).
     */
    public boolean resumeFromRecord(PlaybackCallback saved, ListenRecord record, SongInfo lastSong) {
        if (saved == null || saved.songs == null || saved.songs.isEmpty() || lastSong == null) return false;
        int index = indexInList(saved.songs, lastSong);
        if (index < 0) return false;
        setQueue(saved, index);
        SongInfo song = saved.songs.get(index);
        startPlaybackAt(index, record != null && resumeAllowed ? savedPosition(record, song) : 0);
        showNowPlaying();
        return true;
    }

    /** Position of song in list by its identity (source and id), or -1. */
    public static int indexInList(ArrayList<SongInfo> list, SongInfo song) {
        if (list == null || song == null) return -1;
        int same = list.indexOf(song);
        if (same >= 0) return same;
        String key = ApiClient.songKey(song);
        for (int i = 0; i < list.size(); i++) {
            SongInfo entry = list.get(i);
            if (entry != null && key.equals(ApiClient.songKey(entry))) return i;
        }
        return -1;
    }

    /**
     * Where the record says playing of song stopped: the per-item progress of an audiobook album,
     * else the record's own position when it was saved for this very song.
     */
    public static int savedPosition(ListenRecord record, SongInfo song) {
        if (record == null || song == null) return 0;
        int saved = PlaybackProgressStore.getSavedProgress(record, song);
        if (saved > 0) return saved;
        boolean sameSong = !song.id.isEmpty() && song.id.equals(record.id)
                || !song.mid.isEmpty() && song.mid.equals(record.mid);
        if (!sameSong) return 0;
        // Played to the end (within 5 s): starting over is what the user wants.
        if (record.durationMs > 0 && record.positionMs >= record.durationMs - 5000) return 0;
        return Math.max(0, record.positionMs);
    }

    /**
     * Sources whose play addresses are signed for the moment and the music account (wyy, qq, kg,
     * xmla): a stored address would have expired, so records keep none of them.
     */
    public static boolean isVolatileUrlSource(String source) {
        return CryptoUtil.isSupportedSource(source);
    }

    // -- What plays, and seeking

    /** What the user hears a media kind called ("当前电台暂时无法调整进度"). */
    public static String mediaKindLabel(String kind) {
        String k = kind == null ? "" : kind.trim().toLowerCase(java.util.Locale.ROOT);
        if (k.contains("video") || k.equals("mv")) return "视频";
        if (k.contains("radio") || k.contains("live") || k.contains("broadcast") || k.contains("station")) return "电台";
        if (k.contains("program") || k.contains("episode") || k.contains("chapter") || k.contains("book") || k.contains("album")) return "节目";
        if (k.contains("song") || k.contains("music")) return "歌曲";
        return "音频";
    }

    /** The position (ms) a progress bar value stands for. */
    public static int progressToPosition(MainActivity activity, int durationMs, int progress, int max) {
        if (durationMs <= 0 || max <= 0) return 0;
        long position = (long) durationMs * Math.max(0, Math.min(progress, max)) / max;
        return (int) Math.min(durationMs, position);
    }

    /**
     * Moves the playing item to positionMs (clamped to its length). quiet: the caller says where
     * it went itself; otherwise the new position is announced.
     */
    public void seekTo(int positionMs, boolean quiet) {
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service == null || PlaybackKeepAliveService.currentPosition() < 0) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        int duration = PlaybackKeepAliveService.getDurationMs();
        int target = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        service.seekTo(target);
        // The new position is what 我听的 continues from, even if the app is closed right away.
        service.saveProgress(true);
        if (!quiet) announce("已定位到 " + formatTime(target));
        updatePlayer();
    }

    /** Seeks by deltaMs from where the item plays now. */
    public void seekBy(int deltaMs) {
        int position = PlaybackKeepAliveService.currentPosition();
        if (position < 0) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        if (PlaybackKeepAliveService.getDurationMs() <= 0) {
            announce("当前" + mediaKindLabel(currentSong == null ? currentMediaKind : currentSong.kind) + "暂时无法调整进度。");
            return;
        }
        seekTo(position + deltaMs, false);
    }

    // -- The now-playing screen

    /** Whether the now-playing screen is the one shown. */
    public boolean isNowPlayingShown() {
        return playbackMode == 12 && nowPlayingPage != null && nowPlayingPage.getParent() != null;
    }

    /** Shows the now-playing screen: what plays, its progress, and the player's controls. */
    public void showNowPlaying() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = addLabel(page, "正在播放");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        nowPlayingTitle = addLabel(page, "");
        nowPlayingTitle.setFocusable(true);
        nowPlayingStatus = addLabel(page, "");
        nowPlayingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        nowPlayingTime = addLabel(page, "");
        nowPlayingTime.setFocusable(true);
        progressBar = new AccessibleSeekBar(this);
        progressBar.setMax(PROGRESS_STEPS);
        progressBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
        page.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        playPauseButton = addButton(page, "播放");
        playPauseButton.setOnClickListener(v -> togglePlayback());
        previousButton = addButton(page, "上一首");
        previousButton.setOnClickListener(v -> skipTrack(-1));
        nextButton = addButton(page, "下一首");
        nextButton.setOnClickListener(v -> skipTrack(1));
        addButton(page, "后退15秒").setOnClickListener(v -> seekBy(-15000));
        addButton(page, "前进15秒").setOnClickListener(v -> seekBy(15000));
        loopButton = addButton(page, "播放模式");
        loopButton.setOnClickListener(v -> showLoopModePicker());
        // Swiping up or down on the button picks the next or previous mode (applyOption).
        bindSelection(loopButton, new SelectableItemsModel(this, false));
        // The playing song's qualities (showQualityChooser, SourceChoiceListener).
        addButton(page, "选择音质").setOnClickListener(v -> showQualityChooser());
        // The intro/outro skip of the playing album or song, which the service applies (SkipSettings).
        addButton(page, "片头片尾").setOnClickListener(new ActionClickListener3(this, 4));
        addButton(page, "停止播放").setOnClickListener(v -> {
            clearPlayback(true, false);
            showToast("已停止播放");
        });
        addButton(page, "返回").setOnClickListener(v -> leaveNowPlaying());
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof Button) applyButtonTheme((Button) child);
            else if (child instanceof TextView) applyTextTheme((TextView) child);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        // 返回 goes back to the song list when the player was opened from it.
        if (currentScreen != 12) {
            returnScreen = currentScreen;
            returnTitle = currentScreen == 11 && listTitleView != null ? String.valueOf(listTitleView.getText()) : "";
        }
        nowPlayingPage = scroll;
        playbackMode = 12;
        currentScreen = 12;
        screenSession.next();
        contentList = null;
        statusView = nowPlayingStatus;
        // The new status line is empty: the state is shown again even when it did not change.
        lastNotice = "";
        showPage(scroll, true, false);
        refreshLoopMode();
        updatePlayer();
    }

    /**
     * Sets a label's text when it changed, without the toast TextSetter adds: the player's time
     * changes every second and its live status line already speaks what matters.
     */
    public static void setQuietly(TextView view, String text) {
        String value = text == null ? "" : text;
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /** The screen the player was opened from (11 the song list) and that list's title. */
    public int returnScreen;
    public String returnTitle = "";

    /** Leaves the now-playing screen (the audio plays on): back to the song list it came from, else to the main menu. */
    public void leaveNowPlaying() {
        mainHandler.removeCallbacks(playerTicker);
        if (playbackMode == 12) playbackMode = 0;
        if (returnScreen == 11 && currentAlbum != null || returnScreen == 11 && !playlist.isEmpty()) {
            reopenSongList(returnTitle);
        } else {
            returnToMainMenu();
        }
    }

    /** The song list page again: its song menu on, the focus on the current track, its count told. */
    public void reopenSongList(String title) {
        showSongListPage(title);
        enableSongMenu();
        updateListView(true);
        refreshList(true);
    }

    /** 播放/暂停: pauses or continues the open item; with nothing open, plays the queue again. */
    public void togglePlayback() {
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) {
            sendPlayerCommand(PlaybackKeepAliveService.ACTION_TOGGLE);
        } else if (playback != null && !playback.songs.isEmpty()) {
            startPlaybackAt(Math.max(0, Math.min(playIndex, playback.songs.size() - 1)), 0);
        } else {
            showToast("没有可播放的内容，请先选择歌曲。");
        }
        updatePlayer();
    }

    /**
     * 上一首/下一首: the service moves through its queue by the play mode; with no service
     * running, the neighbouring item of the queue is started here.
     */
    public void skipTrack(int direction) {
        String action = direction > 0 ? PlaybackKeepAliveService.ACTION_NEXT : PlaybackKeepAliveService.ACTION_PREVIOUS;
        PlaybackQueue session = PlaybackKeepAliveService.session;
        if (session != null && session.id == currentSessionId && sendPlayerCommand(action)) {
            playbackSerial++;
            return;
        }
        if (playback == null || playback.songs.isEmpty()) {
            showToast("没有可播放的内容，请先选择歌曲。");
            return;
        }
        int target = playIndex + (direction > 0 ? 1 : -1);
        if (target < 0 || target >= playback.songs.size()) {
            showToast(direction > 0 ? "已经是最后一项。" : "已经是第一项。");
            return;
        }
        startPlaybackAt(target, 0);
    }

    /** Enables the controls that can act now and names the play/pause button for what it does. */
    public void updateControls() {
        boolean open = PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused();
        boolean hasQueue = playback != null && !playback.songs.isEmpty();
        if (playPauseButton != null) {
            String label = PlaybackKeepAliveService.isPlaying() ? "暂停" : open ? "继续播放" : "播放";
            if (!label.contentEquals(playPauseButton.getText())) playPauseButton.setText(label);
            playPauseButton.setEnabled(open || hasQueue);
        }
        if (previousButton != null) previousButton.setEnabled(hasQueue);
        if (nextButton != null) nextButton.setEnabled(hasQueue);
        if (progressBar != null) progressBar.setEnabled(open && PlaybackKeepAliveService.getDurationMs() > 0);
        if (loopButton != null) loopButton.setText("播放模式：" + loopModeName());
    }

    /**
     * Brings the player in line with the service: takes over the item the service moved on to,
     * shows title, state, time and progress, and keeps refreshing while the screen is shown.
     */
    public void updatePlayer() {
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        PlaybackQueue session = PlaybackKeepAliveService.session;
        if (service != null && session != null && session.id == currentSessionId) {
            SongInfo playing = service.currentSong();
            String key = ApiClient.songKey(playing);
            if (playing != null && !key.equals(currentStreamKey)) {
                // The service went on through the queue by itself (item ended, notification).
                currentSong = playing;
                currentStreamKey = key;
                currentMediaKind = playing.kind;
                playIndex = PlaybackKeepAliveService.queueIndex;
                if (playback != null && playIndex >= 0 && playIndex < playback.songs.size()) playback.index = playIndex;
                playbackSerial++;
            }
        }
        int position = PlaybackKeepAliveService.currentPosition();
        int duration = PlaybackKeepAliveService.getDurationMs();
        // Opened, or the service turned the start down (it is up but neither plays nor resolves).
        if (pendingPlay && (position >= 0 || service != null && !service.playing && !service.resolving)) pendingPlay = false;
        String status;
        if (service != null && (service.playing || service.resolving)) {
            status = service.statusText == null || service.statusText.isEmpty() ? (service.paused ? "已暂停" : "正在播放") : service.statusText;
        } else if (pendingPlay) {
            status = "正在准备播放…";
        } else {
            status = currentSong == null ? "没有正在播放的内容" : "已停止";
        }
        if (nowPlayingTitle != null) {
            String title = currentSong == null ? "未选择歌曲" : PlaybackQueue.describeSong(currentSong);
            if (playback != null && playback.songs.size() > 1 && playIndex >= 0) {
                title = title + "，第" + (playIndex + 1) + "项，共" + playback.songs.size() + "项";
            }
            setQuietly(nowPlayingTitle, title);
        }
        if (nowPlayingStatus != null && !status.equals(lastNotice)) {
            lastNotice = status;
            nowPlayingStatus.setText(status);
        }
        if (nowPlayingTime != null) {
            String time = position < 0 ? "" : duration > 0
                    ? formatTime(position) + " / " + formatTime(duration) : "已播放 " + formatTime(position);
            setQuietly(nowPlayingTime, time);
        }
        if (progressBar != null) {
            if (duration > 0 && position >= 0) {
                progressBar.progressDescription = "播放进度，" + formatTime(position) + "，共" + formatTime(duration);
                progressBar.setProgressQuietly((int) ((long) Math.min(position, duration) * PROGRESS_STEPS / duration));
            } else {
                progressBar.progressDescription = "播放进度，" + mediaKindLabel(currentSong == null ? currentMediaKind : currentSong.kind) + "暂时无法调整进度";
            }
        }
        updateControls();
        mainHandler.removeCallbacks(playerTicker);
        if (isNowPlayingShown()) mainHandler.postDelayed(playerTicker, 1000L);
    }


    // -- The album page a 我听的 record reopens (SongLoadTask): which album and page the list
    // shows, and the gate every start of a remote item passes.

    // currentAlbum/currentAlbumId, listLoading/listReady and pendingResume are the music song list's (the album page).
    /** The album a record was last reopened in, and the playlist client of that request. */
    public SongInfo lastAlbum;
    public PlaylistApi lastGuard;
    /** The filter typed over the list; a freshly loaded page shows unfiltered (""). */
    public String pendingQuery = "";

    /** One page of an album's (or list's) tracks, as the queue pages it (PlaybackQueue.fetchSongs). */
    public TrackListResult loadTrackList(SongInfo album, int page, PersonalContent.RequestDescriptor descriptor) throws Exception {
        return PlaybackQueue.fetchSongs(album, page, descriptor, null, null);
    }

    /**
     * A loaded page becomes the queue's context: its songs, page and totals, the album they
     * belong to, and what the saved queue (when given) knew of where they came from (personal
     * playlist, list id, search).
     */
    public static void applyTrackList(MainActivity activity, TrackListResult result, int page, PlaybackCallback saved) {
        ArrayList<SongInfo> songs = result == null ? new ArrayList<>() : result.tracks;
        SongInfo album = activity.currentAlbum;
        PlaybackCallback queue = new PlaybackCallback(songs, activity.playIndex, album == null ? "" : album.source,
                activity.playType, album == null ? "" : album.kind, page, songs.size(), album,
                result == null ? songs.size() : result.totalCount, result == null ? songs.size() : result.pageSize,
                result == null ? 1 : result.totalPages, result == null || result.fixedOrder);
        if (saved != null) {
            queue.personalPlaylistId = saved.personalPlaylistId;
            queue.personalPlaylistName = saved.personalPlaylistName;
            queue.listId = saved.listId;
            queue.listType = saved.listType;
            queue.key = saved.key;
            queue.keyword = saved.keyword;
            queue.searchType = saved.searchType;
        }
        activity.playback = queue;
        activity.playlist = songs;
        activity.playlistSize = songs.size();
        activity.playGeneration++;
    }

    /** The page of the album's tracks the song list shows (1 is the first). */
    public int currentPage = 1;

    /**
     * Shows playlist on the song list (refreshPlaylist draws it); focusCurrent moves
     * the focus onto the track at playIndex.
     */
    public void updateListView(boolean focusCurrent) {
        refreshPlaylist(false);
        if (focusCurrent && contentList != null && playIndex >= 0 && playIndex < playlist.size()) focusListItem(contentList, playIndex);
    }

    /** Redraws the rows of the screen's list and says how many tracks it holds. */
    public void refreshList() {
        ListView list = contentList;
        android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof android.widget.BaseAdapter) ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
        else if (list != null) list.invalidateViews();
        if (statusView != null && list != null) {
            setQuietly(statusView, listLoading ? "正在加载列表" : "共" + playlistSize + "项");
        }
    }

    /** refreshList, and with announce the count is spoken as well. */
    public void refreshList(boolean announce) {
        refreshList();
        if (announce && statusView != null) announce(String.valueOf(statusView.getText()));
    }

    /**
     * The playback-access gate (membership) before a remote item starts. True when the cached
     * answer already allows it; otherwise the answer is fetched on a worker and retry runs once
     * it allows (a refusal is said), and false is returned so the caller stops for now.
     */
    public boolean ensureReady(final Runnable retry, View anchor) {
        final String token = savedToken();
        if (token.isEmpty()) {
            showToast("请先登录后再播放。");
            return false;
        }
        if (AppUtils.hasPlaybackAccess(token) && !AppUtils.needsAccessCheck(token)) return true;
        final long generation = SessionManager.generation;
        new Thread(() -> {
            boolean allowed;
            String message;
            try {
                allowed = PlaybackAccess.ensurePlaybackAccess(getApplicationContext(), false);
                message = allowed ? "" : "会员已到期或尚未开通，暂时无法播放。";
            } catch (Exception e) {
                allowed = false;
                message = "播放权限验证失败：" + describeError(e);
            }
            final boolean ok = allowed;
            final String text = message;
            mainHandler.post(() -> {
                // A login change meanwhile makes the answer someone else's.
                if (isFinishing() || isDestroyed() || generation != SessionManager.generation) return;
                if (ok && retry != null) retry.run();
                else if (!ok) showToast(text);
            });
        }, "JalneViaAccessCheck").start();
        return false;
    }

    // -- 我听的 entries the player opens

    /**
     * Continues a 我听的 record: with the queue it saved, at the song it stopped on and where it
     * stopped; a record whose queue no longer holds the song plays that song alone.
     */
    public void startListenRecord(ListenRecord record) {
        SongInfo song = record == null ? null : songOf(record);
        if (song == null) {
            showToast("这条收听记录缺少歌曲信息，无法继续播放。");
            return;
        }
        if (resumeFromRecord(playbackOf(record.contextJson), record, song)) return;
        ArrayList<SongInfo> single = new ArrayList<>();
        single.add(song);
        playlist = single;
        playback = null;
        playSong(record, song, true, false);
    }

    /**
     * A tap on a 我听的 row grouped by artist: a group of one record (no artist) continues that
     * record; a group of an artist opens to show its records ("进入查看").
     */
    public void playTrack(ArtistGroup group) {
        if (group == null || group.songs.isEmpty()) return;
        if (group.artistName.isEmpty() || group.songs.size() == 1) startListenRecord(group.songs.get(0));
        else openArtistGroup(group);
    }

    /** Lists an artist's 我听的 records; choosing one continues it. */
    public void openArtistGroup(final ArtistGroup group) {
        if (group == null || group.songs.isEmpty()) return;
        final ArrayList<ListenRecord> records = new ArrayList<>(group.songs);
        String[] labels = new String[records.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = describeListenRecord(records.get(i));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(group.artistName.isEmpty() ? "收听记录" : group.artistName)
                .setItems(labels, (d, which) -> {
                    if (which < 0 || which >= records.size()) return;
                    // A record deleted from its menu meanwhile (showRecordMenu) is not played, which would save it again.
                    if (!hasListenRecord(records.get(which).key)) showToast("这条收听记录已删除。");
                    else startListenRecord(records.get(which));
                })
                .setPositiveButton("全部播放", new ListCopyClickListener(this, records))
                .setNegativeButton("返回", null)
                .show();
        // A long press on a record offers its menu (删除, 管理好听记录, 加入歌单: showRecordMenu).
        ListView list = dialog.getListView();
        if (list != null) list.setOnItemLongClickListener(new ListItemLongClickListener(list, this, records));
    }

    /** A downloaded item offered for playing (DialogClickHandler2 kind 3): its file when saved, else its address. */
    public void playTrack(DownloadCallback track) {
        if (track == null) return;
        SongInfo song = new SongInfo();
        song.title = orDefault(track.title, track.name);
        song.artist = track.artist;
        song.source = track.source;
        song.kind = track.mediaType;
        java.io.File file = track.fileName.isEmpty() ? null : new java.io.File(DownloadStore.resolveSaveDir(track), track.fileName);
        song.url = file != null && file.isFile() ? file.getAbsolutePath() : track.playUrl;
        song.playable = !song.url.isEmpty();
        if (!song.playable) {
            showToast("这一项还没有可播放的文件。");
            return;
        }
        playSong(null, song, true, true);
    }

    /** The offer to play a downloaded item was turned down: the list keeps the focus. */
    public void handleTrackDeclined() {
        announce("未播放");
        if (contentList != null) requestFocusFor(contentList);
    }

    // -- Menu entries of the video lists and the support contacts

    /** 收藏视频: adds the video of a list's menu to the signed-in user's video favourites. */
    public void openPayload(JSONObject detailInfo) {
        // 我的收藏 adds it as its pending action, on the 视频 type.
        openFavorites(null, detailInfo);
    }

    /** Opens a support contact given as its JSON entry: a QQ number in QQ, anything else by its link. */
    public void openEntry(JSONObject entryJson) {
        CustomerSupport.ContactEntry entry;
        try {
            entry = new CustomerSupport.ContactEntry(entryJson);
        } catch (Exception e) {
            showToast("联系方式无效");
            return;
        }
        if ("qq".equals(entry.kind) && !entry.number.isEmpty()) openContact(entry.number);
        else if (!entry.link.isEmpty() && openLink(entry.link)) return;
        else if (!entry.number.isEmpty()) copyToClipboard(entry.copyLabel.isEmpty() ? entry.contactTitle : entry.copyLabel, entry.number, null);
        else showToast("无法打开这个联系方式。");
    }

    // -- Refreshing the shown screen

    /** Set while a refresh of the shown screen is posted (MainActivityTask kind 2), so it is posted once. */
    public boolean uiUpdateScheduled;

    /** Asks for one refresh of the shown screen on a later main-loop turn. */
    public void scheduleUiUpdate() {
        if (uiUpdateScheduled) return;
        uiUpdateScheduled = true;
        mainHandler.post(new MainActivityTask(this, 2));
    }

    /**
     * Refreshes what the shown screen reads from state: the player, or the song list's rows (only
     * on screen 11, as PageLoadTask redraws it: another list screen keeps its own status line).
     */
    public void updateUi() {
        if (isFinishing() || isDestroyed()) return;
        if (isNowPlayingShown()) updatePlayer();
        else if (currentScreen == 11) refreshList();
    }

    /**
     * The signed-in account changed (login, logout): the screen shows the new state; announce
     * also says who is signed in now.
     */
    public void updateState(boolean announce) {
        updateUi();
        if (announce) {
            String user = savedToken().isEmpty() ? "" : savedPhone();
            announce(user.isEmpty() ? "当前未登录" : "已登录：" + user);
        }
    }

    /** What the post-login 我听的 sync runs when it is done (MainActivityTask kind 4): the shown screen refreshes. */
    public final Runnable lastRequest = new MainActivityTask(this, 2);

    // ---- The video player's working state, watchdogs and recovery. The video page
    // (openVideoPage) shows it; `player` is the device decoder's player,
    // vlcPlayer the compatible decoder (LibVLC) that takes over when the device decoder fails.
    // videoGeneration is the id of the current player: every listener, watchdog and
    // task compares it, so work of a replaced player stops touching the screen.

    /** What the video page plays: the video's name, the site it came from and its play address. */
    public static final class PlaybackItem {
        public String title = "";
        /** The site (source key) the video came from. */
        public String source = "";
        /** The app's play address (/api/video/play?...), resolved again when the stream fails. */
        public String pageUrl = "";
    }

    public PlaybackItem currentItem;
    /** The title the video page shows (video and episode). */
    public String videoTitle = "";
    /** The stream the player plays now (a line of sourceList, or a transcoded copy). */
    public String currentMediaUrl = "";
    /** The Referer and User-Agent the current source wants, and its other request headers. */
    public String referer = "";
    public String userAgent = "";
    public final HashMap<String, String> requestHeaders = new HashMap<>();
    /** The startup check gave up on the current start: no retry is offered until the next start. */
    public boolean startupTimedOut;
    /** Recovery after a player error (setting video_auto_recovery, on unless turned off). */
    public boolean autoRecoveryEnabled = true;
    /** The lines (stream addresses) of what plays, and the one playing. */
    public final ArrayList<String> sourceList = new ArrayList<>();
    public int sourceIndex;
    /** The replay line of a live channel's replay (the live page sets it with isReplay). */
    public int replaySourceIndex;
    /** The episode of episodeList that plays; -1 for a single video or a channel. */
    public int episodeIndex = -1;
    /** A live channel, or the replay of one: recovery retries instead of changing lines. */
    public boolean isLive;
    public boolean isReplay;
    /** Raised for each start, transcode and fallback, so their late answers are dropped. */
    public int videoRequestId;
    /** The player that reached the ready state last. */
    public int readyPlayerId = -1;
    public boolean firstFrameShown;
    public long firstFrameTime;
    /** Playing failed for good (until the user picks a line or episode again). */
    public boolean playbackFailed;
    /** No progress is expected: nothing started yet, paused when ready, or given up. */
    public boolean playbackStopped = true;
    /** Audio-only media: no picture to wait for, so the first-frame check does not apply. */
    public boolean skipFrameCheck;
    /** The error notice is shown on the page. */
    public boolean errorVisible;
    /** Set while the page says it is loading (starting or buffering). */
    public boolean loadingVisible;
    /** What is still being waited for, as the loading notice names it. */
    public final java.util.LinkedHashSet<String> loadingState = new java.util.LinkedHashSet<>();
    /** Stall watch (no progress of position or buffer) and stuck-position watch while buffering. */
    public final MediaStreamUtils.ProgressWatchdog stallTimer = new MediaStreamUtils.ProgressWatchdog();
    public final MediaStreamUtils.SeekTracker bufferTimer = new MediaStreamUtils.SeekTracker();
    public boolean stallDetected;
    /** A recovery (retry, other line) was started and has not reached the ready state yet. */
    public boolean recoveryPending;
    /** A position to go to once the (re)started player is ready; -1 for none. */
    public int pendingResumeMs = -1;
    /** Where the video continues when it is opened again (kept with the page). */
    public int resumePositionMs = -1;
    /** The first-frame check queued for the current player. */
    public Runnable firstFrameCheck;
    /** The loading timeout queued for the current player. */
    public Runnable loadingTimeout;
    /** Raised for each seek check, so only the latest one acts. */
    public int seekCheckToken;
    /** Set while the player moves to another line; a seek check then waits. */
    public boolean switchingSource;
    /** The picture goes to another screen (a presentation display): recovery is left to the user. */
    public boolean externalPlayback;
    public long liveStartTime;
    public boolean liveLagReported;
    /** Width / height of the picture (pixel ratio applied); 0 until the player reports a size. */
    public float videoAspectRatio;
    /** The view the picture is drawn in, when the page has one. */
    public View videoSurface;
    /** Retries of the current line and errors seen since it started. */
    public int playRetryCount;
    public int playErrorCount;
    /** The play address may be resolved again once per start. */
    public boolean canRefreshUrl;
    /** Server transcoding: asked for, running, refused for this video, and the last stream sent. */
    public boolean transcodeRequested;
    public boolean transcodeRunning;
    public boolean transcodeBlocked;
    public String lastTranscodeUrl = "";
    /** The compatible decoder plays (VLC), and the streams it was already tried for. */
    public boolean softwareDecoding;
    public String fallbackMediaUrl = "";
    public int fallbackRequestId;
    public final java.util.HashSet<String> softwareFallbackUrls = new java.util.HashSet<>();
    public org.videolan.libvlc.LibVLC libVlc;
    public org.videolan.libvlc.MediaPlayer vlcPlayer;
    /** The compatible decoder's last buffering percentage, and when its last event was taken. */
    public float bufferLevel;
    public long lastBufferingEventTime;
    /** Keeps where the video is (resumePositionMs) every second while it plays. */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!videoActive || playbackStopped) return;
            int position = currentPositionMs();
            if (position > 0) resumePositionMs = position;
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /** A player state for the log: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public static String stateName(MainActivity activity, int state) {
        switch (state) {
            case 1: return "idle";
            case 2: return "buffering";
            case 3: return "ready";
            case 4: return "ended";
            default: return "unknown(" + state + ")";
        }
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** The line for the log: its number of how many and the masked address. */
    public static String sourceLabel(int index, ArrayList<String> sources) {
        if (sources == null || index < 0 || index >= sources.size()) return "none";
        return (index + 1) + "/" + sources.size() + " " + maskUrl(sources.get(index));
    }

    /** The episode for the log and the title: its name, or 第N集. */
    public static String episodeLabel(int index, EpisodeList list) {
        if (list == null || index < 0 || index >= list.episodes.size()) return index < 0 ? "none" : "第" + (index + 1) + "集";
        return episodeTitle(list.episodes.get(index), index);
    }

    public static String itemTitle(PlaybackItem item, int episodeIndex) {
        String name = item == null ? "" : item.title.trim();
        if (episodeIndex < 0) return name;
        String episode = "第" + (episodeIndex + 1) + "集";
        return name.contains(episode) ? name : (name + " " + episode).trim();
    }

    /** Where the playing decoder is, in ms (0 when none plays). */
    public int currentPositionMs() {
        long position = 0L;
        try {
            if (vlcPlayer != null && softwareDecoding) position = vlcPlayer.getTime();
            else if (player != null) position = player.getCurrentPosition();
        } catch (RuntimeException ignored) {
        }
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, position));
    }

    /** The length of what plays in ms; 0 when not known (a live stream). */
    public int durationMs() {
        long duration = 0L;
        try {
            if (vlcPlayer != null && softwareDecoding) duration = vlcPlayer.getLength();
            else if (player != null) duration = player.getDuration();
        } catch (RuntimeException ignored) {
        }
        return duration <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
    }

    public void seekPlayer(int positionMs, PlayerHolder target) {
        if (target != null) target.seekTo(Math.max(0, positionMs));
    }

    /**
     * The page's status line says text; it is a polite live region, so screen readers speak it.
     * Without the page the text is announced instead.
     */
    public void showVideoStatus(String text) {
        if (videoStatusView != null) TextSetter.setTextIfChanged(videoStatusView, text);
        else announce(text);
        // LiveStableCheck says a channel plays stably through here right after its check trips:
        // the line's success is recorded then (only a tripped check of the line playing counts).
        if (isLive) recordLineStable();
    }

    /** Playing stopped with a reason the user must hear (the page stays, with its buttons). */
    public void showPlayerError(String message) {
        errorVisible = true;
        loadingVisible = false;
        showVideoStatus(message);
    }

    public void showErrorOverlay(boolean visible) {
        errorVisible = visible;
        if (visible) loadingVisible = false;
        refreshPlayerUi();
    }

    public void setLoadingOverlay(boolean visible) {
        loadingVisible = visible;
        if (!visible) loadingState.clear();
        refreshPlayerUi();
    }

    /** The player buffers: the page says so until it is ready again. */
    public void showBuffering() {
        loadingState.add("缓冲");
        setLoadingOverlay(true);
    }

    /** Brings the status line in line with the player: loading, playing, paused or failed. */
    public void refreshPlayerUi() {
        if (videoStatusView == null || errorVisible) return;
        String name = MainActivity.orDefault(videoTitle, "视频");
        if (videoHeadingView != null) TextSetter.setTextIfChanged(videoHeadingView, name);
        String text;
        if (loadingVisible) {
            text = (loadingState.isEmpty() ? "正在加载" : "正在" + String.join("、", loadingState)) + "：" + name;
        } else if (playbackStopped && !videoPaused) {
            text = playbackFailed ? "播放失败：" + name : "已停止：" + name;
        } else {
            // No running time here: the line is a live region, and a ticking clock would be
            // read out every second.
            text = (videoPaused ? "已暂停：" : "正在播放：") + name;
        }
        TextSetter.setTextIfChanged(videoStatusView, text);
    }

    /** The page is refreshed for a listener only while its player is still the current one. */
    public static void refreshPlayerUi(int playerId, PlayerHolder target, MainActivity activity) {
        if (playerId == activity.videoGeneration && target == activity.player) activity.refreshPlayerUi();
    }

    /** The player reached the ready state: loading and recovery are over, a queued position is used up. */
    public void markPlayerReady(int playerId) {
        if (playerId != videoGeneration) return;
        readyPlayerId = playerId;
        pendingResumeMs = -1;
        recoveryPending = false;
        switchingSource = false;
        playbackFailed = false;
        errorVisible = false;
        setLoadingOverlay(false);
        if (isLive) startLiveStableCheck();
    }

    public void startProgressUpdates() {
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.post(progressTicker);
    }

    /**
     * Arms (delayMs > 0) or clears (0) the loading timeout of the current player: when it fires
     * while that player still has not played, the next line is tried, else the user is told.
     */
    public void updateLoadingTimeout(long delayMs) {
        if (loadingTimeout != null) mainHandler.removeCallbacks(loadingTimeout);
        loadingTimeout = null;
        if (delayMs <= 0L) return;
        final int playerId = videoGeneration;
        loadingTimeout = () -> {
            loadingTimeout = null;
            if (playerId != videoGeneration || !videoActive || readyPlayerId == playerId || playbackStopped && playbackFailed) return;
            logEvent(this, "video_loading_timeout", "playerId=" + playerId + ", media=" + describeMedia(currentMediaUrl));
            if (!isLive && !isReplay && switchToNextSource("loading_timeout")) return;
            if (isLive && retryLive()) return;
            playbackFailed = true;
            playbackStopped = true;
            showPlayerError("加载超时，请返回换线路或稍后重试。");
        };
        mainHandler.postDelayed(loadingTimeout, delayMs);
    }

    public void cancelLoadingTimeout() {
        updateLoadingTimeout(0L);
    }

    /** A stall watch for player: PlayerStallWatchdog polls it while it stays current. */
    public void startStallCheck(int playerId, PlayerHolder target) {
        stallTimer.reset();
        mainHandler.postDelayed(new PlayerStallWatchdog(playerId, target, this), 1000L);
    }

    /**
     * While player buffers, a position that has not moved for 15 s (SeekTracker) counts as a
     * stall: the current line is retried, or the next one taken.
     */
    public void startBufferWatch(final int playerId, final PlayerHolder target) {
        bufferTimer.reset();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerId != videoGeneration || target != player || !videoActive || target.getPlaybackState() != 2) return;
                if (bufferTimer.isPositionStuck(android.os.SystemClock.elapsedRealtime(), target.getCurrentPosition(), target.getPlayWhenReady())) {
                    logEvent(MainActivity.this, "video_buffer_stuck", "playerId=" + playerId + ", media=" + describeMedia(currentMediaUrl));
                    bufferTimer.reset();
                    if (retryCurrentSource("buffer_stuck") || !isLive && switchToNextSource("buffer_stuck")) return;
                }
                mainHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    /** One stall check of player (PlayerStallWatchdog): no progress for the watchdog's time is a stall. */
    public static void runWatchdogCheck(int playerId, PlayerHolder target, MainActivity activity) {
        // Playback that failed or timed out for good is not watched any more.
        boolean playing = target.getPlayWhenReady() && !activity.videoPaused && !activity.playbackFailed && !activity.startupTimedOut;
        boolean stalled = activity.stallTimer.check(android.os.SystemClock.elapsedRealtime(), playing,
                target.getCurrentPosition(), target.getBufferedPosition());
        if (!stalled) {
            activity.stallDetected = false;
            return;
        }
        if (activity.stallDetected) return;
        activity.stallDetected = true;
        logEvent(activity, "video_stall", "playerId=" + playerId + ", state=" + stateName(activity, target.getPlaybackState())
                + ", media=" + describeMedia(activity.currentMediaUrl));
        activity.stallTimer.reset();
        if (activity.tryRecoverFromError(1003)) return;
        activity.showVideoStatus("播放卡住了，正在等待缓冲。");
    }

    /**
     * The compatible decoder buffers (BufferWatchdogRunnable, every second): a position that has
     * not moved for 15 s below full buffer counts as a stall and the line is retried or changed.
     */
    public static void checkVlcBuffer(MainActivity activity, int playerId, float level) {
        org.videolan.libvlc.MediaPlayer vlc = activity.vlcPlayer;
        if (vlc == null || playerId != activity.videoGeneration) return;
        if (level >= 100f) {
            activity.bufferTimer.reset();
            return;
        }
        if (activity.bufferTimer.isPositionStuck(android.os.SystemClock.elapsedRealtime(), vlc.getTime(), true)) {
            logEvent(activity, "vlc_buffer_stuck", "playerId=" + playerId + ", buffer=" + level);
            activity.bufferTimer.reset();
            if (!activity.retryCurrentSource("vlc_buffer_stuck") && !(!activity.isLive && activity.switchToNextSource("vlc_buffer_stuck"))) {
                activity.showVideoStatus("缓冲缓慢，请稍候或返回换线路。");
            }
        }
    }

    /** The compatible decoder reports buffering: the level is kept and the page says so until it is full. */
    public static void onBuffering(MainActivity activity, int playerId, float level) {
        if (playerId != activity.videoGeneration) return;
        activity.bufferLevel = level;
        if (level >= 100f) {
            activity.setLoadingOverlay(false);
            return;
        }
        // The page names the buffering once; the percentage is not read out at every step.
        if (!activity.loadingState.contains("缓冲")) {
            activity.loadingState.add("缓冲");
            activity.loadingVisible = true;
            activity.refreshPlayerUi();
        }
        // One buffer watchdog per player: it keeps polling itself while that player stays current.
        if (activity.bufferWatchPlayerId != playerId) {
            activity.bufferWatchPlayerId = playerId;
            activity.mainHandler.postDelayed(new BufferWatchdogRunnable(activity, playerId, activity.vlcPlayer), 1000L);
        }
    }

    /** The player whose buffer watchdog (BufferWatchdogRunnable) runs; -1 for none. */
    public int bufferWatchPlayerId = -1;

    /** The end of what plays: the next episode of the list follows, else the page says it ended. */
    public boolean handlePlaybackEnded(int playerId, String reason) {
        if (playerId != videoGeneration) return false;
        logEvent(this, "video_ended", "playerId=" + playerId + ", reason=" + reason);
        playbackStopped = true;
        mainHandler.removeCallbacks(progressTicker);
        resumePositionMs = 0;
        if (isLive) {
            // A channel does not end: it is opened again.
            return retryLive();
        }
        EpisodeList list = episodeList;
        int next = episodeIndex + 1;
        if (list != null && episodeIndex >= 0 && next < list.episodes.size() && hasPlayableUrl(list.episodes.get(next))) {
            showToast("即将播放" + episodeTitle(list.episodes.get(next), next));
            playEpisode(next);
            return true;
        }
        showVideoStatus("播放结束：" + MainActivity.orDefault(videoTitle, "视频"));
        return true;
    }

    /**
     * Plays episode index of episodeList on the video page: its play address is resolved (the
     * app's /api/video/play answers the stream) and the player starts on it from the beginning.
     */
    public void playEpisode(final int index) {
        final EpisodeList list = episodeList;
        if (list == null || index < 0 || index >= list.episodes.size()) return;
        final Episode episode = list.episodes.get(index);
        PlaybackItem item = new PlaybackItem();
        item.title = list.title;
        item.source = currentItem == null ? "" : currentItem.source;
        item.pageUrl = episode.url.trim();
        currentItem = item;
        episodeIndex = index;
        videoTitle = itemTitle(item, index);
        // 我看的 follows to this episode: its record becomes the newest, and the one closeVideo saves.
        if (watchRecord != null) {
            ListenItem record = new ListenItem();
            record.title = list.title;
            record.episode = String.valueOf(index + 1);
            record.url = item.pageUrl;
            record.primaryUrl = item.pageUrl;
            record.detailUrl = list.detailUrl;
            saveWatchRecord(record, 0);
            watchRecord = record;
        }
        loadItem(item, true);
    }

    /** True when item's play address can be asked for a fresh stream (the app's play API). */
    public static boolean canRefresh(PlaybackItem item) {
        return item != null && item.pageUrl.contains("/api/video/play");
    }

    /**
     * Resolves item's play address again (a stream address that expired) off the main thread and
     * restarts the player on the answer: from the start, or from pendingResumeMs.
     */
    public void loadItem(final PlaybackItem item, final boolean fromStart) {
        if (item == null || item.pageUrl.isEmpty()) return;
        final int request = ++videoRequestId;
        final String token = savedToken();
        loadingState.add("获取播放地址");
        setLoadingOverlay(true);
        LIST_LOADER.execute(() -> {
            String stream = item.pageUrl;
            Exception failure = null;
            try {
                if (canRefresh(item)) stream = ApiClient.request("GET", item.pageUrl, null, token, 20).optString("url", "").trim();
            } catch (Exception e) {
                failure = e;
            }
            final String media = stream;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (request != videoRequestId || !videoActive || currentItem != item) return;
                if (error != null || media.isEmpty()) {
                    playbackFailed = true;
                    playbackStopped = true;
                    showPlayerError("无法获取播放地址：" + (error == null ? "没有返回地址。" : describeError(this, error, "请稍后重试。")));
                    return;
                }
                sourceList.clear();
                sourceList.add(media);
                sourceIndex = 0;
                startVideoPlayback(fromStart ? 0 : Math.max(0, pendingResumeMs), media);
            });
        });
    }

    /**
     * (Re)starts the video page's player on url from positionMs: the old decoder is released, a
     * new player (new videoGeneration) gets its PlayerEventListener, the loading timeout and the
     * startup check. Used by the recovery steps and by a finished transcode.
     */
    public void startVideoPlayback(int positionMs, String url) {
        if (!videoActive || url == null || url.trim().isEmpty()) return;
        releasePlayer();
        currentMediaUrl = url.trim();
        PlayerHolder video = new PlayerHolder(this);
        player = video;
        final int playerId = ++videoGeneration;
        firstFrameShown = false;
        playbackFailed = false;
        playbackStopped = false;
        errorVisible = false;
        stallDetected = false;
        startupTimedOut = false;
        autoRecoveryEnabled = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("video_auto_recovery", true);
        stallTimer.reset();
        bufferTimer.reset();
        video.addListener(new PlayerEventListener(playerId, video, this));
        // Decoder setup and codec errors go to the diagnostic log (PlayerEventListener2).
        video.addAnalyticsListener(new PlayerEventListener2(this, playerId, video, false));
        java.util.Map<String, String> headers = new HashMap<>(requestHeaders);
        if (!referer.isEmpty()) headers.put("Referer", referer);
        if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        // The app's fixed addresses go where jalnevia.server points (Nat64MirrorUtils).
        video.setMediaItem(Nat64MirrorUtils.map(currentMediaUrl), headers);
        video.prepare();
        if (positionMs > 0) video.seekTo(positionMs);
        video.setPlayWhenReady(!videoPaused);
        loadingState.clear();
        loadingState.add("加载");
        setLoadingOverlay(true);
        updateLoadingTimeout(isLive ? 15000L : 25000L);
        startupTimeoutCheck = new StartupTimeoutChecker(this, playerId, video, new MediaStreamUtils.ProgressWatchdog(20000));
        mainHandler.postDelayed(startupTimeoutCheck, 1000L);
    }

    /** Releases both decoders of the page and stops their timers (the page itself stays). */
    public void releasePlayer() {
        mainHandler.removeCallbacks(progressTicker);
        if (firstFrameCheck != null) mainHandler.removeCallbacks(firstFrameCheck);
        firstFrameCheck = null;
        if (startupTimeoutCheck != null) mainHandler.removeCallbacks(startupTimeoutCheck);
        startupTimeoutCheck = null;
        cancelLoadingTimeout();
        PlayerHolder current = player;
        player = null;
        if (current != null) current.release();
        org.videolan.libvlc.MediaPlayer vlc = vlcPlayer;
        vlcPlayer = null;
        if (vlc != null) {
            vlc.setEventListener(null);
            // Its views are let go here; the stop and release run off the main thread.
            new PlayerDetachRunnable(this, vlc, new PlayerReleaseRunnable(this, vlc, null)).run();
        }
        softwareDecoding = false;
        videoGeneration++;
    }

    /**
     * A network-like player error (timeout, connection, behind the live window, an expired
     * address answered 401/403): the same line is started again at the same place, twice at
     * most per line.
     */
    public boolean tryRecoverFromError(int errorCode) {
        boolean network = errorCode == 1002 || errorCode == 1003 || errorCode == 2000 || errorCode == 2001
                || errorCode == 2002 || errorCode == 2004;
        if (!network || !videoActive) return false;
        return retryCurrentSource("error_" + errorCode);
    }

    /** The current line is started again (where it was), once per line. */
    public boolean retryCurrentSource(String reason) {
        if (!videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        playErrorCount++;
        recoveryPending = true;
        int position = isLive ? 0 : Math.max(0, currentPositionMs());
        logEvent(this, "video_retry", "reason=" + reason + ", retry=" + playRetryCount + ", media=" + describeMedia(currentMediaUrl));
        showVideoStatus("正在重新连接。");
        startVideoPlayback(position, currentMediaUrl);
        return true;
    }

    /** A live channel is opened again from its current stream, three times at most. */
    public boolean retryLive() {
        if (!isLive || !videoActive || currentMediaUrl.isEmpty()) return false;
        // Every live failure (error, load or startup timeout, stall, end) comes here: the catalog
        // line playing is recorded as failed, once per opening.
        recordLineFailure("retry_" + playRetryCount);
        // Reconnects used up: the channel's lines are resolved again, once (retryLiveResolve).
        if (playRetryCount >= 3) return retryLiveResolve();
        playRetryCount++;
        recoveryPending = true;
        logEvent(this, "live_retry", "retry=" + playRetryCount + ", media=" + describeMedia(currentMediaUrl));
        showVideoStatus("直播连接中断，正在重新连接。");
        startVideoPlayback(0, currentMediaUrl);
        return true;
    }

    /** A replay is opened again where it was, twice at most. */
    public boolean retryReplay() {
        if (!isReplay || !videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        recoveryPending = true;
        showVideoStatus("回看连接中断，正在重新连接。");
        startVideoPlayback(Math.max(0, currentPositionMs()), currentMediaUrl);
        return true;
    }

    /**
     * The next line of sourceList is taken (once round the list: a line already left is not
     * tried again), where the video was. False when there is no other line.
     */
    public boolean switchToNextSource(String reason) {
        if (!videoActive || isLive || sourceList.size() < 2 || sourceIndex + 1 >= sourceList.size()) return false;
        int position = Math.max(0, currentPositionMs());
        sourceIndex++;
        playRetryCount = 0;
        switchingSource = true;
        recoveryPending = true;
        logEvent(this, "video_switch_source", "reason=" + reason + ", source=" + sourceLabel(sourceIndex, sourceList));
        showToast("当前线路无法播放，已切换到线路" + (sourceIndex + 1));
        startVideoPlayback(position, sourceList.get(sourceIndex));
        return true;
    }

    /** The picture goes to a presentation display (a cast or a wired screen). */
    public boolean isExternalOutput() {
        android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
        return displays != null && displays.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /** The compatible decoder may take over (setting video_compat_decoder, on unless turned off). */
    public boolean canUseSoftwareDecoder() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("video_compat_decoder", true);
    }

    /**
     * Whether the compatible decoder was already tried for url. Asking marks it tried: the only
     * caller starts the fallback when the answer is false, so each stream gets it once.
     */
    public boolean isSoftwareFallbackTried(String url) {
        return !softwareFallbackUrls.add(url == null ? "" : url);
    }

    /** The request headers of the current source, as the transcode request sends them. */
    public JSONObject buildHeaders() {
        JSONObject headers = new JSONObject();
        try {
            for (java.util.Map.Entry<String, String> entry : requestHeaders.entrySet()) headers.put(entry.getKey(), entry.getValue());
            if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        } catch (JSONException ignored) {
        }
        return headers;
    }

    /** Keeps the picture's shape: the video view (when the page has one) gets the height its width needs. */
    public void applyAspectRatio() {
        View surface = videoSurface;
        if (surface == null || videoAspectRatio <= 0f || surface.getWidth() <= 0) return;
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        if (params == null) return;
        params.height = Math.round(surface.getWidth() / videoAspectRatio);
        surface.setLayoutParams(params);
    }

    /** After the first frame: whether what plays is live, as the player found it. */
    public void syncPlayerTracks(int playerId, PlayerHolder target) {
        if (playerId != videoGeneration || target != player) return;
        if (target.isCurrentMediaItemLive()) isLive = true;
        refreshPlayerUi();
    }

    /** A refused stream for the server's transcoder: not asked again for this video. */
    public void setTranscodeBlocked(boolean blocked) {
        transcodeBlocked = blocked;
        transcodeRequested = false;
    }

    /** The transcoded stream becomes the current line (startVideoPlayback then plays it). */
    public void setTranscodedUrl(String url) {
        transcodeRequested = false;
        currentMediaUrl = url == null ? "" : url.trim();
    }

    public static boolean isLoginExpired(Throwable error) {
        return error instanceof Exception && isSessionExpired((Exception) error);
    }

    /** The signed-in session token for a request that needs one; throws when signed out. */
    public String requireSessionKey() throws java.io.IOException, JSONException {
        String token = SessionManager.getValidToken(SessionManager.generation, this, false);
        if (token == null || token.isEmpty()) throw new ApiClient.ApiException(401, "login_required", "请先登录。");
        return token;
    }

    /** A fresh session token after the server refused the last one. */
    public String refreshSessionKey() throws java.io.IOException, JSONException {
        String token = SessionManager.getValidToken(SessionManager.generation, this, true);
        if (token == null || token.isEmpty()) throw new ApiClient.ApiException(401, "login_required", "请先登录。");
        return token;
    }

    /** The video page is on screen with its player. */
    public boolean isPlayerShowing() {
        return videoActive && playbackMode == 3 && videoStatusView != null && videoStatusView.isAttachedToWindow();
    }

    /** The source of what plays (the site key), for the usage record. */
    public String usageSource() {
        return currentItem == null ? "" : currentItem.source;
    }

    /**
     * Sound-only sources (radio, audio programmes): their start is said in the status line, not
     * with a toast, since no picture follows.
     */
    public static boolean isSilentSource(String source) {
        String key = normalizeSource(source);
        return "radio".equals(key) || DownloadStore.isAudiobookSource(key);
    }

    /** What plays can be moved in: not live, and its length is known. */
    public boolean isSeekable() {
        return !isLive && durationMs() > 0;
    }

    /** The progress line starts again from positionMs (a new start, or back to the beginning). */
    public void updatePlaybackPosition(long positionMs) {
        resumePositionMs = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, positionMs));
        refreshPlayerUi();
    }

    public void setPlaybackPaused(boolean paused) {
        videoPaused = paused;
        refreshPlayerUi();
    }

    /** A line that plays again clears the counts of its retries and errors. */
    public void resetRetryState() {
        playRetryCount = 0;
        playErrorCount = 0;
        recoveryPending = false;
        switchingSource = false;
    }

    // currentChannel (the live channel playing) is declared with the live page, which sets it.
    /** The startup check of the current player, while one is queued. */
    public StartupTimeoutChecker startupTimeoutCheck;
    /** When the user last touched the screen: a startup retry waits while they act. */
    public long lastInteractionMs;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastInteractionMs = System.currentTimeMillis();
    }

    /** The current line is started again after delayMs (twice at most per line). */
    public boolean retryWithDelay(int delayMs) {
        if (!videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        recoveryPending = true;
        final int playerId = videoGeneration;
        final int position = isLive ? 0 : currentPositionMs();
        final String url = currentMediaUrl;
        showVideoStatus("播放出错，正在重试。");
        mainHandler.postDelayed(() -> {
            if (playerId == videoGeneration && videoActive) startVideoPlayback(position, url);
        }, Math.max(0, delayMs));
        return true;
    }

    // -- The compatible decoder (LibVLC): taken when the device decoder cannot play a stream.

    /** The compatible-decoder load under way: its episode and stream (-1 / "" for none). */
    public int pendingVlcIndex = -1;
    public String pendingVlcUrl = "";
    /** Where the compatible decoder goes once it plays, in ms; -1 for the start. */
    public long pendingSeekTime = -1L;

    /** A stream address the players can open. */
    public boolean isValidMediaUrl(String url) {
        String value = url == null ? "" : url.trim().toLowerCase(java.util.Locale.US);
        return value.startsWith("http://") || value.startsWith("https://") || value.startsWith("rtmp")
                || value.startsWith("rtsp") || value.startsWith("content:") || value.startsWith("file:");
    }

    /** The compatible decoder is still wanted for what plays (the stream it was asked for). */
    public boolean shouldUseVlc() {
        return canUseSoftwareDecoder() && !currentMediaUrl.isEmpty() && currentMediaUrl.equals(fallbackMediaUrl);
    }

    /** The engine of the compatible decoder, with the User-Agent the source wants (worker thread). */
    public org.videolan.libvlc.LibVLC createLibVlc(String agent) {
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=1500");
        if (agent != null && !agent.trim().isEmpty()) options.add("--http-user-agent=" + agent.trim());
        return new org.videolan.libvlc.LibVLC(getApplicationContext(), options);
    }

    /** The load of the compatible decoder for url (VlcLoadTask), noted as the pending one. */
    public VlcLoadTask prepareVlcLoad(String agent, String url, int playerId, int resumeMs) {
        pendingVlcIndex = episodeIndex;
        pendingVlcUrl = url == null ? "" : url;
        loadingState.add("切换兼容解码");
        setLoadingOverlay(true);
        return new VlcLoadTask(this, agent, pendingVlcUrl, episodeIndex, playerId, resumeMs);
    }

    /**
     * The device decoder failed on what plays: the compatible decoder is loaded for it when that
     * is allowed and was not tried for this stream yet. True when the load was started.
     */
    public static boolean tryCompatRendering(MainActivity activity, int playerId, PlayerHolder target) {
        String url = activity.currentMediaUrl;
        if (playerId != activity.videoGeneration || target != activity.player || url.isEmpty() || activity.isExternalOutput()
                || !activity.canUseSoftwareDecoder() || activity.isSoftwareFallbackTried(url)) return false;
        activity.fallbackMediaUrl = url;
        activity.fallbackRequestId = activity.videoRequestId;
        logEvent(activity, "video_compat_rendering", "playerId=" + playerId + ", media=" + describeMedia(url));
        if (activity.libVlc != null) {
            activity.startVlcPlayback(activity.currentPositionMs(), url);
        } else {
            activity.prepareVlcLoad(activity.userAgent, url, playerId, activity.currentPositionMs())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
        }
        return true;
    }

    /**
     * Plays url on the compatible decoder from positionMs: the device decoder is released, a VLC
     * player (a new videoGeneration) gets its VlcPlayerListener and the source's headers.
     */
    public void startVlcPlayback(int positionMs, String url) {
        pendingVlcIndex = -1;
        pendingVlcUrl = "";
        org.videolan.libvlc.LibVLC engine = libVlc;
        if (engine == null || !videoActive || url == null || url.isEmpty()) return;
        releasePlayer();
        currentMediaUrl = url;
        org.videolan.libvlc.MediaPlayer vlc = new org.videolan.libvlc.MediaPlayer(engine);
        vlcPlayer = vlc;
        softwareDecoding = true;
        final int playerId = ++videoGeneration;
        firstFrameShown = false;
        playbackFailed = false;
        playbackStopped = false;
        errorVisible = false;
        bufferLevel = 0f;
        bufferTimer.reset();
        vlc.setEventListener(new VlcPlayerListener(this, playerId, vlc));
        org.videolan.libvlc.Media media = new org.videolan.libvlc.Media(engine, android.net.Uri.parse(Nat64MirrorUtils.map(url)));
        if (!referer.isEmpty()) media.addOption(":http-referrer=" + referer);
        if (!userAgent.isEmpty()) media.addOption(":http-user-agent=" + userAgent);
        vlc.setMedia(media);
        media.release();
        pendingSeekTime = positionMs > 0 ? positionMs : -1L;
        loadingState.clear();
        loadingState.add("加载");
        setLoadingOverlay(true);
        updateLoadingTimeout(25000L);
        if (!videoPaused) vlc.play();
    }

    // -- The video catalog of a source (VideoParseTask): its categories, each opening a video page.

    /** The source (site key) whose catalog is shown or being read. */
    public String videoSource = "";
    /** The catalog entries read for catalogSource ({title, path}). */
    public JSONArray catalogEntries = new JSONArray();
    public String catalogSource = "";
    /** 重新读取目录 on the catalog screen (focused when a read brought nothing). */
    public Button catalogButton;

    /** A video source key the app knows (Rules' key set), not the generic resource sites. */
    public static boolean isSupportedVideoSource(String source) {
        String key = Rules.normalizeSourceKey(source);
        return !key.isEmpty() && !"all".equals(key) && key.equals(source);
    }

    /** A catalog path of source: an absolute path of plain URL characters (no query, no ..). */
    public static boolean isValidCatalogPath(String source, String path) {
        return isSupportedVideoSource(source) && path != null && path.length() <= 1500
                && path.matches("/[A-Za-z0-9_/-]{1,1499}") && !path.contains("//");
    }

    /** The name of videoSource as the app shows it (爱奇艺, 哔哩哔哩, ...). */
    public String videoSourceName() {
        return Rules.sourceLabel(ApiClient.baseUrl + "/api/video/detail?source=" + videoSource);
    }

    /**
     * Opens the catalog of source: the screen is shown at once (saying it is loading) and its
     * categories are read (VideoParseTask); a newer open or another screen drops the answer.
     */
    public void openVideoCatalog(String source) {
        if (!isSupportedVideoSource(source)) {
            showToast("不支持的视频来源");
            return;
        }
        videoSource = source;
        if (!source.equals(catalogSource)) {
            catalogEntries = new JSONArray();
            catalogSource = "";
        }
        long session = showCatalog(-1L, true);
        new VideoParseTask(videoGeneration, session, this, source).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the catalog screen of videoSource: its entries (catalogEntries when they belong to
     * it), 重新读取目录 and 返回. sessionId is the screen session the entries were read for: when
     * it is still the current one the list is refilled in place; otherwise (or -1) the screen is
     * built anew. Returns the session of the screen shown.
     */
    public long showCatalog(long sessionId, boolean loading) {
        final String source = videoSource;
        boolean inPlace = sessionId >= 0 && screenSession.isCurrent(sessionId) && currentScreen == VIDEO_SCREEN && contentList != null;
        if (!inPlace) {
            LinearLayout buttons = showListScreen(VIDEO_SCREEN, videoSourceName());
            // The window title is the app's again (a category page put its own there: refreshHeader).
            setTitle(R.string.app_name);
            currentSection = 0;
            pageStack.clear();
            videoPageView = null;
            catalogButton = addListButton(buttons, "重新读取目录", v -> openVideoCatalog(source));
            addListButton(buttons, "返回", v -> returnToMainMenu());
        }
        final JSONArray entries = source.equals(catalogSource) ? catalogEntries : new JSONArray();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            labels.add((i + 1) + ". " + (entry == null ? "" : entry.optString("title", "").trim()));
        }
        if (labels.isEmpty()) labels.add(loading ? "正在读取目录" : "目录为空");
        ListView list = contentList;
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(entries.length() > 0);
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject entry = entries.optJSONObject(position);
            if (entry == null) return;
            String path = entry.optString("path", "");
            try {
                openVideoPage(new PageEntry(entry.optString("title", "").trim(),
                        "/api/video/parse?source=" + java.net.URLEncoder.encode(source, "UTF-8")
                                + "&path=" + java.net.URLEncoder.encode(path, "UTF-8")));
            } catch (java.io.UnsupportedEncodingException e) {
                showToast("无法打开这个分类");
            }
        });
        if (statusView != null) {
            TextSetter.setTextIfChanged(statusView, loading ? "正在读取" + videoSourceName() + "的目录"
                    : "共" + entries.length() + "个分类");
        }
        return screenSession.current();
    }

    /** The stream playing now is still source (a late check for an older line stops). */
    public boolean isCurrentSource(String source) {
        return source != null && !source.isEmpty() && source.equals(currentMediaUrl);
    }

    /**
     * Where the player's position 0 lies in the programme, in ms: a timeshift or replay stream
     * starts inside it (the live page sets streamOffsetMs); other streams start at 0.
     */
    public long streamOffsetMs;

    public long positionOffset(PlayerHolder target) {
        return target != null && target == player ? Math.max(0L, streamOffsetMs) : 0L;
    }

    // -- Live channels on the video page: a channel counts as stable once its picture has moved
    // on steadily for 15 s (LiveStableCheck); a stable channel gets its reconnect tries again.

    /** The live channel playing (its key) and whether it has played stably since it was opened. */
    public static final class LiveState {
        public final String key;
        public boolean stable;

        public LiveState(String key) {
            this.key = key == null ? "" : key;
        }
    }

    public LiveState liveState = new LiveState("");
    /** Raised for each stable check started, so only the latest one keeps polling. */
    public int liveCheckGeneration;

    /** Starts watching the current live player for a stable picture (after it is ready). */
    public void startLiveStableCheck() {
        ChannelItem channel = currentChannel;
        PlayerHolder target = player;
        if (!isLive || channel == null || target == null) return;
        if (!liveState.key.equals(channel.key)) liveState = new LiveState(channel.key);
        if (liveState.stable) playRetryCount = 0;
        int generation = ++liveCheckGeneration;
        long now = android.os.SystemClock.elapsedRealtime();
        RequestScoreTable.BurstDetector detector = new RequestScoreTable.BurstDetector(now);
        // Its trip is what records the catalog line playing as one that played (line quality).
        watchLineAttempt(detector);
        mainHandler.postDelayed(new LiveStableCheck(this, generation, videoRequestId, videoGeneration, target, channel,
                currentMediaUrl, detector), 1000L);
        // The picture of a live channel is watched too (LivePlayerWatchdogTask).
        startVideoOutputWatchdog(target);
    }

    // -- Opening and closing the video page's playback (openVideoPage / closeVideo call these).

    /**
     * Starts what the video page plays: the working state of the previous video is dropped (its
     * lines, retries, fallbacks, transcode), url becomes the only line, the request headers are
     * taken over, the subtitle reader is opened and the player starts at positionMs.
     */
    public void beginVideo(String title, String url, java.util.Map<String, String> headers, int positionMs) {
        videoTitle = title == null ? "" : title;
        requestHeaders.clear();
        referer = "";
        userAgent = "";
        if (headers != null) {
            for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                if ("referer".equalsIgnoreCase(entry.getKey())) referer = entry.getValue();
                else if ("user-agent".equalsIgnoreCase(entry.getKey())) userAgent = entry.getValue();
                else requestHeaders.put(entry.getKey(), entry.getValue());
            }
        }
        String stream = url == null ? "" : url.trim();
        sourceList.clear();
        if (!stream.isEmpty()) sourceList.add(stream);
        sourceIndex = 0;
        // The channel (or play address) set before the page opened counts only for its own stream.
        if (currentChannel != null && !stream.equals(currentChannel.url) && !currentChannel.urls.contains(stream)) currentChannel = null;
        // A live line (or a channel the live page set) retries instead of changing lines.
        isLive = currentChannel != null || ApiClient.isLiveUrl(stream);
        // A radio station has no picture to wait for; everything else is checked for its first frame.
        skipFrameCheck = currentChannel != null && isSilentSource(currentChannel.source);
        if (currentItem != null && !stream.equals(currentItem.pageUrl) && !canRefresh(currentItem)) currentItem = null;
        canRefreshUrl = canRefresh(currentItem);
        resetRetryState();
        softwareFallbackUrls.clear();
        fallbackMediaUrl = "";
        transcodeRequested = false;
        transcodeBlocked = false;
        lastTranscodeUrl = "";
        pendingResumeMs = -1;
        resumePositionMs = positionMs;
        videoAspectRatio = 0f;
        openScanSession();
        startVideoPlayback(positionMs, stream);
    }

    /**
     * Ends the video page's playback: both decoders, their timers and the subtitle reader.
     * currentChannel / currentItem stay: the next beginVideo keeps them only for their own stream.
     */
    public void endVideo() {
        // A seek check (SeekCorrectionRunnable) of this video must not act on the next one.
        seekCheckToken++;
        releasePlayer();
        closeScanSession();
        isLive = false;
        isReplay = false;
        playbackStopped = true;
        errorVisible = false;
        loadingVisible = false;
        loadingState.clear();
    }

    /** The subtitle reader's host on the video page: its messages go to the status line; its key is the stream playing. */
    public final SubtitleHost subtitleHost = new SubtitleHost() {
        @Override
        public void showMessage(String message) {
            showVideoStatus(message);
        }

        @Override
        public String currentKey() {
            return currentMediaUrl;
        }
    };

    /**
     * Opens the subtitle reader for the video page: it reads its remembered setting and,
     * when on, reads the subtitles of the picture view's frames aloud.
     */
    public void openScanSession() {
        closeScanSession();
        SpeechEngine speaker = new SpeechEngine(this, this::showToast, false);
        scanSession = new ScanSession(this, subtitleHost, speaker, () -> videoSurface instanceof android.view.TextureView
                ? ((android.view.TextureView) videoSurface).getBitmap() : null);
        scanSession.start();
    }

    public void closeScanSession() {
        ScanSession session = scanSession;
        scanSession = null;
        if (session == null) return;
        session.release();
        session.speaker.release();
    }

    // -- Intro/outro skip settings of a video (片头片尾规则; SkipSettingsClickListener, SaveSkipSettingsTask).

    /** A time on the skip settings dialog, in whole seconds. */
    public static final class TimePoint {
        public int seconds;

        public TimePoint(int seconds) {
            this.seconds = Math.max(0, seconds);
        }
    }

    /**
     * The skip settings dialog of one episode while it is open: the video and episode it is for,
     * the episode list it was opened from, and the save or delete request running for it.
     */
    public static final class SkipRuleState {
        public final AppDialog dialog;
        public final Episode episode;
        public final int episodeIndex;
        public final EpisodeList episodeList;
        public final String videoId;
        public final String mixGuid;
        /** The save or delete request running; null when none. */
        public AsyncTask<Void, Void, JSONObject> task;
        public AsyncTask<Void, Void, JSONObject> pendingTask;
        public boolean closed;

        public SkipRuleState(AppDialog dialog, Episode episode, int episodeIndex, EpisodeList episodeList, String videoId, String mixGuid) {
            this.dialog = dialog;
            this.episode = episode;
            this.episodeIndex = episodeIndex;
            this.episodeList = episodeList;
            this.videoId = videoId == null ? "" : videoId;
            this.mixGuid = mixGuid == null ? "" : mixGuid;
        }

        /** The dialog is still shown and was not closed. */
        public boolean isOpen() {
            return !closed && dialog != null && dialog.isActive();
        }

        /** Requests for it may still change the screen. */
        public boolean isActive() {
            return isOpen();
        }
    }

    /** The skip settings dialog open now; null when none. */
    public SkipRuleState skipRuleState;
    /** The account's skip rules as the server last answered them. */
    public ArrayList<Rules.SkipRule> videoSkipRules = new ArrayList<>();
    /** The episode list is shown last episode first (倒序). */
    public boolean episodesReversed;

    /** How the episode list is ordered: 0 first to last, 1 reversed. */
    public int episodeOrderMode() {
        return episodesReversed ? 1 : 0;
    }

    /** The order of list under mode, as a skip rule records it ("asc" / "desc" and the count). */
    public static String episodeOrder(EpisodeList list, int mode) {
        int count = list == null ? 0 : list.episodes.size();
        return (mode == 1 ? "desc" : "asc") + ":" + count;
    }

    /** The identity of episode index: its play address (or name) and its number. */
    public static String episodeKey(Episode episode, int index) {
        String base = episode == null ? "" : ApiClient.firstNonBlank(episode.url, episode.title);
        return base + "#" + (index + 1);
    }

    // ---- The episodes of the shown video page and their download, as the episode
    // long-press menu (ItemLongClickListener5 -> SubtitleOptionClickListener) and the batch
    // picker (DownloadDialogShowListener) use them.

    /**
     * The episodes of one video: the episode rows of the video page shown (pageRows), in
     * their order, with the page's title and address. Index i is the episode number the menus,
     * the batch picker and the download requests use.
     */
    public static final class EpisodeList {
        public final ArrayList<Episode> episodes = new ArrayList<>();
        /** The video's name (the page's title). */
        public String title = "";
        /** The address the page was read from. */
        public String detailUrl = "";
    }

    /** The episode list of the video page shown; rebuilt from its rows by refreshEpisodeList(). */
    public EpisodeList episodeList;
    /** The video title and detail address of that page (what 收藏视频 stores). */
    public String detailTitle = "";
    public String detailUrl = "";

    /**
     * Brings episodeList, detailTitle and detailUrl up to date with the video page shown: every
     * row that plays (has an address) is an episode; rows that open another page are not.
     */
    public EpisodeList refreshEpisodeList() {
        PageEntry top = topPage();
        EpisodeList list = new EpisodeList();
        list.title = top == null ? "" : top.title;
        list.detailUrl = top == null ? "" : top.url;
        for (ListenItem row : pageRows) {
            if (row.url.isEmpty()) continue;
            String episode = row.episode.trim();
            // A bare number from the site is named the way the rows are read out elsewhere.
            String name = episode.matches("\\d+") && !row.title.contains(episode) ? row.title + " 第" + episode + "集" : row.title;
            list.episodes.add(new Episode(name, row.url));
        }
        episodeList = list;
        detailTitle = list.title;
        detailUrl = list.detailUrl;
        return list;
    }

    /**
     * The episode a row of the shown video page stands for (its place among the rows that play),
     * or -1 when the row is not an episode (a page entry, or no row at all). row is the list's
     * own position: on an episode list (screenMode 2) shown 倒序 the rows run last episode first.
     */
    public int toEpisodeIndex(int row) {
        refreshEpisodeList();
        if (screenMode == 2) return episodeAtDisplayIndex(row);
        if (row < 0 || row >= pageRows.size() || pageRows.get(row).url.isEmpty()) return -1;
        int index = 0;
        for (int i = 0; i < row; i++) {
            if (!pageRows.get(i).url.isEmpty()) index++;
        }
        return index;
    }

    /** True when the episode has an address to play or download from. */
    public static boolean hasPlayableUrl(Episode episode) {
        return episode != null && episode.url != null && !episode.url.trim().isEmpty();
    }

    /** The episode's name, or 第N集 (N = index + 1) when the site gave none. */
    public static String episodeTitle(Episode episode, int index) {
        String title = episode == null || episode.title == null ? "" : episode.title.trim();
        return title.isEmpty() ? "第" + (index + 1) + "集" : title;
    }

    /**
     * The download request for episode index of episodeList (null when there is no such episode
     * or it has no address): a video item saved as "<video> - <episode>", resolved from its play
     * address by the download service.
     */
    public DownloadCallback getEpisodeDownload(int index) {
        EpisodeList list = episodeList;
        if (list == null || index < 0 || index >= list.episodes.size()) return null;
        Episode episode = list.episodes.get(index);
        if (!hasPlayableUrl(episode)) return null;
        DownloadCallback track = new DownloadCallback();
        String url = episode.url.trim();
        track.title = MainActivity.orDefault(list.title, "视频");
        track.name = episodeTitle(episode, index);
        track.series = track.name;
        track.albumTitle = track.title;
        track.mediaType = "video";
        track.sourceUrl = url;
        track.playUrl = url;
        track.episodeIndex = index;
        track.position = index;
        track.batchSize = list.episodes.size();
        return track;
    }

    /**
     * Starts the download of tracks as one batch. The download service is brought up first
     * (its foreground notice is shown while the batch is written), then PlaylistAddRunnable mode 0
     * writes the batch off the main thread and DeferredAction kind 0 hands it to the service;
     * DownloadCallbacks tells the user whether it started. Only one batch runs at a time, and only
     * for the signed-in user who asked for it.
     */
    public void startDownloads(ArrayList<DownloadCallback> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            showToast("没有可下载的剧集。");
            return;
        }
        if (!AppUtils.isLoggedIn(this)) {
            showToast("请先登录后再下载。");
            return;
        }
        // Downloads go to a folder the user has confirmed; the first one waits for it.
        if (!DownloadPaths.isRootConfirmed(this)) {
            waitForDownloadFolder(tracks);
            return;
        }
        // A batch still on disk while the state is unknown is caught by DownloadStore.createBatch
        // (it refuses a second batch), and the start reports that through DownloadCallbacks.
        boolean running = EpisodeDownloadService.isDownloadActive(this);
        synchronized (EpisodeDownloadService.LOCK) {
            if (!running && !EpisodeDownloadService.taskActive) {
                EpisodeDownloadService.taskActive = true;
                EpisodeDownloadService.stopRequested = false;
                EpisodeDownloadService.notificationError = null;
                EpisodeDownloadService.setState(new EpisodeDownloadService.DownloadState(true, false, 0, 0, tracks.size(),
                        "集", "", "正在准备下载"), Boolean.TRUE);
            } else {
                running = true;
            }
        }
        if (running) {
            showToast("已有下载任务在进行，请等它完成或取消后再试。");
            return;
        }
        DownloadCallbacks callbacks = new DownloadCallbacks(this);
        try {
            startForegroundService(new Intent(this, EpisodeDownloadService.class)
                    .setAction("com.jalnevia.app.action.START_EPISODE_DOWNLOAD"));
        } catch (RuntimeException e) {
            EpisodeDownloadService.abortStart(callbacks, e);
            return;
        }
        showToast("正在准备下载 " + tracks.size() + " 集");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new PlaylistAddRunnable(this, new ArrayList<>(tracks), "集", mainHandler,
                new SessionValidCondition(this, savedPhone()), callbacks));
    }

    /** 下载 in the episode menu: downloads episode position of the shown video. */
    public static void applySubtitleOption(MainActivity activity, int position) {
        DownloadCallback track = activity.getEpisodeDownload(position);
        if (track == null) {
            activity.showToast("当前剧集地址为空，无法下载。");
            return;
        }
        ArrayList<DownloadCallback> tracks = new ArrayList<>();
        tracks.add(track);
        activity.startDownloads(tracks);
    }

    /** 批量操作 in the episode menu: the picker of the episodes to download together. */
    public static void clearSubtitleOption(MainActivity activity) {
        activity.showEpisodeDownloadPicker();
    }

    /**
     * Lists the episodes of the shown video with check marks; 全选 checks them all and 下载
     * starts the checked ones (DownloadDialogShowListener takes both buttons over once shown).
     */
    public void showEpisodeDownloadPicker() {
        EpisodeList list = episodeList;
        if (list == null || list.episodes.isEmpty()) {
            showToast("当前没有可下载的剧集。");
            return;
        }
        String[] labels = new String[list.episodes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = episodeTitle(list.episodes.get(i), i);
        }
        final boolean[] checked = new boolean[labels.length];
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "批量下载：" + MainActivity.orDefault(list.title, "视频");
        // The list writes each tap into checked only while a listener is set; the count is read out.
        builder.setItems(labels, checked, (dialog, which, isChecked) -> {
            int count = 0;
            for (boolean c : checked) if (c) count++;
            announce((isChecked ? "已选择" : "已取消") + labels[which] + "，共选择" + count + "集");
        });
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "下载", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "全选", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new DownloadDialogShowListener(this, dialog, checked);
        dialog.show();
    }

    /** The kind of network in use (for the logs): wifi, cellular, ethernet, other, none. */
    public String networkType() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return "unknown";
        android.net.NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (caps == null) return "none";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    /** A request that was called off (the task or its thread stopped), not a failure to report. */
    public static boolean isCancellation(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof java.util.concurrent.CancellationException || cause instanceof InterruptedException
                    || cause instanceof java.io.InterruptedIOException && !(cause instanceof java.net.SocketTimeoutException)) return true;
        }
        return false;
    }

    // ---- The list screens -- the video pages, the music song list, 我听的 and 我看的 -- and
    // the state their posted work checks before it touches them.

    /** Page and list loads run here, off the main thread; two at once, so one slow site does not hold up the other. */
    public static final ExecutorService LIST_LOADER = Executors.newFixedThreadPool(2);

    // -- Busy state, status line and the list screen frame

    /** Set while the screen waits for a load it started (a page, a favourite being opened). */
    public boolean busy;
    static final String BUSY_TEXT = "正在加载，请稍候。";

    /**
     * Marks the screen busy or idle. A blind user cannot see a spinner, so busy puts 正在加载 in
     * the status line and has it spoken; idle takes that text away again (a message shown in the
     * meantime stays).
     */
    public void setBusy(boolean on) {
        if (busy == on) return;
        busy = on;
        if (on) {
            showStatus(BUSY_TEXT, true);
        } else if (statusView != null && BUSY_TEXT.contentEquals(statusView.getText())) {
            statusView.setText("");
        }
    }

    /** Shows text in the status line of the screen; with announce the screen reader speaks it now. */
    public void showStatus(String text, boolean announce) {
        String value = text == null ? "" : text;
        if (statusView != null) {
            statusView.setText(value);
            // The description goes with the text, so an earlier one is never read in its place.
            statusView.setContentDescription(value);
        }
        if (announce) announce(value);
    }

    /** The title line of the list screen now shown; null before the first one. */
    public TextView listTitleView;

    /**
     * Builds and shows a list screen: a title (a heading for the screen reader), the status line
     * (statusView), the list (contentList) and a column for the screen's buttons, which is
     * returned. A new screen session starts and listGeneration moves on, so focus and refresh
     * work posted for the previous screen is dropped.
     */
    public LinearLayout showListScreen(int screen, String title) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        page.addView(heading);
        TextView status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        ListView list = new ListView(this);
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        page.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listTitleView = heading;
        statusView = status;
        contentList = list;
        currentScreen = screen;
        listGeneration++;
        listOffset = 0;
        screenSession.next();
        busy = false;
        showPage(page, true, false);
        styleTree(page);
        return buttons;
    }

    /** A button of a list screen's button column, in the screen's theme. */
    public Button addListButton(LinearLayout buttons, String text, View.OnClickListener action) {
        Button button = addButton(buttons, text);
        button.setOnClickListener(action);
        applyButtonTheme(button);
        return button;
    }

    /** Leaves a list screen for the main menu (the launcher's own scroll view comes back). */
    public void returnToMainMenu() {
        focusTracker.saveAndClear();
        currentScreen = 0;
        screenSession.next();
        contentList = null;
        View launcherRoot = (View) content.getParent();
        if (launcherRoot != null && launcherRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) launcherRoot.getParent()).removeView(launcherRoot);
        }
        if (launcherRoot != null) setContentView(launcherRoot);
        showMainMenu();
    }

    // -- The video pages: a list page opened from another (a category, a video's episodes), each
    // read from its address one page at a time.

    /** Screen number of the video pages (the video catalog, VideoParseTask, uses the same). */
    public static final int VIDEO_SCREEN = 19;

    /** One video page: what it is called and the address its list is read from. */
    public static final class PageEntry {
        public final String title;
        public final String url;

        public PageEntry(String title, String url) {
            this.title = title == null ? "" : title.trim();
            this.url = url == null ? "" : url.trim();
        }
    }

    /** The video pages opened one from another; the last one is shown and 返回 goes to the one before. */
    public ArrayList<PageEntry> pageStack = new ArrayList<>();
    /** The detail page a video favourite opened (ResultHandler), kept while its saved item is restored. */
    public PageEntry favoriteEntry;
    /** The favourites client the shown page was opened from (video or album favourite). */
    public PlaylistApi activeSync;
    /** The search words of the shown video list; "" for a page reached by browsing. */
    public String currentQuery = "";
    public boolean searchActive;
    /** Raised at each move between video pages, so a page load for a page left since is dropped. */
    public int navigationVersion;
    /** The page asked for last and the page last loaded of the shown list (1 is the first; 0 none yet). */
    public int pageNumber = 1;
    public int loadedPageNumber;
    /** Where the next page is read from when the site names it; "" asks the entry for page + 1. */
    public String nextPageUrl = "";
    /** The site said there are more pages; 加载更多 is offered while it is set. */
    public boolean hasMore;
    /** Set while a page of the shown list is being read. */
    public boolean loadingMore;
    /** The row the video list was at, put back when the list is drawn again. */
    public int listScrollPosition;
    /** Where the item being opened continues, in ms; -1 when it is not known. */
    public long resumePosition = -1L;
    /** What the video section shows: 0 the page list, 2 an episode list, 3 the player. */
    public int screenMode;
    /** The rows of the shown video page: entries that open a page, or episodes that play. */
    public final ArrayList<ListenItem> pageRows = new ArrayList<>();
    /** The page read now; stopPendingLoads cancels it. */
    public Future<?> pageLoad;
    /** The view of the video page list, to tell whether it is still the one on screen. */
    public View videoPageView;
    /** 倒序/正序 of the video page: shown only while the page is an episode list (screenMode 2). */
    public Button episodeOrderButton;

    public PageEntry topPage() {
        return pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1);
    }

    /**
     * Stops what was started for the page being left: the page read (its result would be dropped
     * anyway) and a 我看的 restore not yet playing.
     */
    public void stopPendingLoads() {
        Future<?> load = pageLoad;
        pageLoad = null;
        if (load != null) load.cancel(true);
        loadingMore = false;
        restoreGeneration++;
    }

    /** Names the shown video page in the title line and the window title (read when the screen changes). */
    public void refreshHeader() {
        PageEntry top = topPage();
        String title = top == null ? "视频" : MainActivity.orDefault(top.title, "视频");
        if (loadedPageNumber > 1) title = title + "（已加载" + loadedPageNumber + "页）";
        setTitle(title);
        if (currentScreen == VIDEO_SCREEN && listTitleView != null) TextSetter.setTextIfChanged(listTitleView, title);
    }

    /**
     * Draws the shown video page: its rows, 加载更多 while the site has more, 倒序/正序 of an
     * episode list, and 返回. The screen
     * is built when it is not on screen yet; otherwise only the rows change, so the screen
     * reader stays where it was.
     */
    public void renderList() {
        PageEntry top = topPage();
        if (top == null) {
            returnToMainMenu();
            return;
        }
        // A page whose rows all play is a video's episode list (screenMode 2: the episode menu on
        // a long press, 倒序); a page with entries to open stays a listing (0).
        boolean episodes = !pageRows.isEmpty();
        for (ListenItem row : pageRows) episodes &= !row.url.isEmpty();
        screenMode = episodes ? 2 : 0;
        if (episodes) refreshEpisodeList();
        // Taken before the list is touched: its scroll listener moves the focused episode.
        int selection = episodes ? Math.max(0, displayIndexOf(currentEpisode))
                : Math.max(0, Math.min(listScrollPosition, pageRows.size() - 1));
        if (videoPageView == null || currentScreen != VIDEO_SCREEN || videoPageView.getParent() == null) {
            LinearLayout buttons = showListScreen(VIDEO_SCREEN, MainActivity.orDefault(top.title, "视频"));
            currentSection = 0;
            videoPageView = (View) buttons.getParent();
            addListButton(buttons, "加载更多", v -> loadPage(1));
            episodeOrderButton = addListButton(buttons, "倒序", new ReverseOrderClickListener(this));
            addListButton(buttons, "返回", v -> leaveVideoPage());
        }
        refreshHeader();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) videoPageView).getChildAt(3);
        View more = buttons == null ? null : buttons.getChildAt(0);
        if (more != null) more.setEnabled(hasMore && !loadingMore);
        if (episodeOrderButton != null) {
            episodeOrderButton.setVisibility(episodes ? View.VISIBLE : View.GONE);
            episodeOrderButton.setText(episodesReversed ? "正序" : "倒序");
        }
        fillPageRows(contentList, selection);
    }

    /**
     * Puts the shown video page's rows in list (an episode list in the order chosen) with their
     * tap, their long-press menu and the focus kept while scrolling, at row selection.
     */
    public void fillPageRows(ListView list, int selection) {
        boolean episodes = screenMode == 2;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < pageRows.size(); i++) {
            // An episode keeps its number when shown 倒序, so the order is heard counting down.
            int index = episodes ? episodeAtDisplayIndex(i) : i;
            ListenItem row = pageRows.get(index);
            String label = (index + 1) + ". " + row.title;
            if (row.url.isEmpty()) label += "，打开";
            labels.add(label);
        }
        if (labels.isEmpty()) labels.add(loadingMore ? "正在加载" : "这一页没有内容");
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!pageRows.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> openPageRow(position));
        // Long press: an episode's menu (download, subtitles, ...) or 收藏视频 of a listed video.
        list.setOnItemLongClickListener(new ItemLongClickListener5(this));
        list.setOnScrollListener(new ListScrollListener(this));
        if (!pageRows.isEmpty()) {
            list.setSelection(selection);
            // The scroll listener heard the list before it moved there: the row selected is in focus.
            if (episodes) setFocusedEpisode(episodeAtDisplayIndex(selection));
        }
    }

    /**
     * 选集 under the player of an episode of the episode list: another episode plays from it, and
     * its long press is the episode menu while this one plays (字幕识别 is switched for the video
     * playing, so it is offered there).
     */
    public void addEpisodeRows(LinearLayout page) {
        ListView list = new ListView(this);
        list.setContentDescription("选集");
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        contentList = list;
        fillPageRows(list, Math.max(0, displayIndexOf(episodeIndex)));
        styleTree(list);
    }

    /** The address of page n of a page entry: the site's own paging parameter added to it. */
    public static String pageAddress(String url, int page) {
        if (page <= 1) return url;
        return url + (url.contains("?") ? "&" : "?") + "page=" + page;
    }

    /**
     * Reads the shown video page: which 0 reads it again from its first page (the rows are
     * replaced), 1 reads the page after the last one loaded (its rows are added). The result is
     * dropped when the user has moved to another page meanwhile.
     */
    public void loadPage(int which) {
        final PageEntry entry = topPage();
        if (entry == null || entry.url.isEmpty()) return;
        final boolean more = which > 0;
        if (more && (!hasMore || loadingMore)) {
            if (!hasMore) showStatus("已经没有更多内容", true);
            return;
        }
        final int page = more ? loadedPageNumber + 1 : 1;
        final String address = more && !nextPageUrl.isEmpty() ? nextPageUrl : pageAddress(entry.url, page);
        Future<?> previous = pageLoad;
        if (previous != null) previous.cancel(true);
        pageNumber = page;
        loadingMore = true;
        // An empty page says 正在加载 meanwhile rather than that it has no content.
        if (currentScreen == VIDEO_SCREEN && pageRows.isEmpty()) renderList();
        setBusy(true);
        final int version = navigationVersion;
        final String token = savedToken();
        pageLoad = LIST_LOADER.submit(() -> {
            JSONObject response = null;
            Exception failure = null;
            try {
                response = ApiClient.request("GET", address, null, token, 20);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = response;
            final Exception error = failure;
            mainHandler.post(() -> onPageLoaded(version, entry, page, more, result, error));
        });
    }

    /** A page read has ended; applies it when the same page is still shown. */
    public void onPageLoaded(int version, PageEntry entry, int page, boolean more, JSONObject response, Exception error) {
        if (isFinishing() || isDestroyed() || version != navigationVersion || topPage() != entry) return;
        pageLoad = null;
        loadingMore = false;
        setBusy(false);
        if (error != null || response == null) {
            if (currentScreen != VIDEO_SCREEN) return;
            renderList();
            showStatus("读取失败：" + describeError(this, error, "请稍后重试。"), true);
            return;
        }
        ArrayList<ListenItem> rows = parsePageRows(response, entry.url);
        if (!more) pageRows.clear();
        pageRows.addAll(rows);
        loadedPageNumber = page;
        hasMore = response.optBoolean("hasNext", response.optBoolean("hasMore", false));
        nextPageUrl = response.optString("nextUrl", response.optString("next", "")).trim();
        if (!more) listScrollPosition = 0;
        // A restore started from the page may have opened the player meanwhile: the rows are kept
        // for when the page comes back, but the player is not covered.
        if (currentScreen != VIDEO_SCREEN) return;
        renderList();
        if (rows.isEmpty()) showStatus(more ? "已经没有更多内容" : "这一页没有内容", true);
        else showStatus((more ? "又加载了" : "共") + rows.size() + "项" + (hasMore ? "，还有更多" : ""), true);
    }

    /**
     * The rows of a video page answer: its items (entries that open a page of their own) or
     * episodes (each with its play address; they belong to the page they were read from).
     */
    public static ArrayList<ListenItem> parsePageRows(JSONObject response, String pageUrl) {
        JSONArray items = response.optJSONArray("items");
        if (items == null) items = response.optJSONArray("episodes");
        if (items == null) items = response.optJSONArray("entries");
        ArrayList<ListenItem> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            ListenItem row = new ListenItem();
            row.title = item.optString("title", item.optString("name", "")).trim();
            row.url = item.optString("url", "").trim();
            row.detailUrl = item.optString("detailUrl", "").trim();
            if (row.detailUrl.isEmpty() && !row.url.isEmpty()) row.detailUrl = pageUrl;
            int episode = item.optInt("index", item.optInt("episode", 0));
            row.episode = episode > 0 ? String.valueOf(episode) : "";
            // The play address is also the record's identity in 我看的 (WatchProgressStore.buildKey).
            row.primaryUrl = row.url;
            if (row.title.isEmpty() || row.url.isEmpty() && row.detailUrl.isEmpty()) continue;
            rows.add(row);
        }
        return rows;
    }

    /**
     * A row of the video page was chosen (position in the list as shown: an episode list shown
     * 倒序 runs last episode first): an episode plays, an entry opens its own page.
     */
    public void openPageRow(int position) {
        int index = screenMode == 2 ? episodeAtDisplayIndex(position) : position;
        if (index < 0 || index >= pageRows.size()) return;
        ListenItem row = pageRows.get(index);
        listScrollPosition = index;
        if (!row.url.isEmpty()) {
            final PageEntry entry = topPage();
            final int version = navigationVersion;
            // The episode it is of the page's list (next episode, 片头片尾).
            episodeIndex = toEpisodeIndex(position);
            setFocusedEpisode(episodeIndex);
            openItem(row, prepareItem(row, () -> navigationVersion == version && topPage() == entry && !isFinishing(), false), true);
            return;
        }
        openVideoPage(new PageEntry(row.title, row.detailUrl));
    }

    /** Opens a video page on top of the shown one and reads its first page. */
    public void openVideoPage(PageEntry entry) {
        navigationVersion++;
        stopPendingLoads();
        pageStack.add(entry);
        resetPaging();
        renderList();
        loadPage(0);
    }

    /** 返回 on a video page: the page before comes back (read again), or the main menu after the first. */
    public void leaveVideoPage() {
        navigationVersion++;
        stopPendingLoads();
        PageEntry left = pageStack.isEmpty() ? null : pageStack.remove(pageStack.size() - 1);
        if (pageStack.isEmpty()) {
            videoPageView = null;
            // A result of the video search goes back to its search page, a category
            // (showCatalog's parse address) to the site's catalog it was opened from.
            if (returnToVideoSearch(left)) return;
            if (left != null && left.url.startsWith("/api/video/parse?")) showCatalog(-1L, false);
            else returnToMainMenu();
            return;
        }
        resetPaging();
        renderList();
        loadPage(0);
    }

    void resetPaging() {
        pageRows.clear();
        hasMore = true;
        pageNumber = 1;
        loadedPageNumber = 0;
        nextPageUrl = "";
        loadingMore = false;
        listScrollPosition = 0;
        // A new page starts at its first row, whichever order it is shown in.
        currentEpisode = -1;
    }

    // -- Opening a video record (我看的, a favourite, an episode of a page): its play address is
    // resolved and the video page (openVideoPage) plays it, from where the record stopped.

    /** Raised for each open prepared (and when one is withdrawn), so only the latest one plays. */
    public int restoreGeneration;

    /**
     * The open of item, not started yet: off the main thread the app's play address is resolved
     * to the stream (/api/video/play answers {url}); then, if stillCurrent still holds and no
     * newer open was prepared, the video page plays it. fromStart plays from the beginning;
     * otherwise playing continues at the record's position.
     */
    public Runnable prepareItem(ListenItem item, BooleanSupplier stillCurrent, boolean fromStart) {
        final int generation = ++restoreGeneration;
        final String address = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        String name = MainActivity.orDefault(item.title.trim(), "视频");
        String episode = item.episode.trim().matches("\\d+") ? "第" + item.episode.trim() + "集" : "";
        final String title = episode.isEmpty() || name.contains(episode) ? name : name + " " + episode;
        final int position = fromStart ? 0 : Math.max(0, item.positionMs);
        final String token = savedToken();
        return () -> LIST_LOADER.execute(() -> {
            String media = address;
            Exception failure = null;
            try {
                if (address.contains("/api/video/play")) {
                    media = ApiClient.request("GET", address, null, token, 20).optString("url", "").trim();
                }
            } catch (Exception e) {
                failure = e;
            }
            final String stream = media;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || generation != restoreGeneration || !stillCurrent.getAsBoolean()) return;
                setBusy(false);
                if (error != null || stream.isEmpty()) {
                    showStatus("无法播放：" + (error == null ? "没有取得播放地址。" : describeError(this, error, "请稍后重试。")), true);
                    return;
                }
                boolean fromEpisodeList = screenMode == 2 && pageRows.contains(item);
                // An episode row is named by its episode only (第1集): its record carries the
                // video's title (the page's), as a record restored from the video's detail does.
                ListenItem record = item;
                if (fromEpisodeList) {
                    try {
                        record = ListenItem.fromJson(item.toJson());
                        record.title = MainActivity.orDefault(topPage().title, item.title);
                    } catch (JSONException ignored) {
                        // A row's plain fields always convert; failing that the row is kept as it is.
                    }
                }
                // The video becomes the newest 我看的 record; closeVideo saves where it stopped.
                saveWatchRecord(record, position);
                // 返回 on the video page comes back to the video pages when they were the way in.
                openVideoPage(title, stream, null, position, () -> {
                    if (!pageStack.isEmpty()) {
                        videoPageView = null;
                        renderList();
                        // A favourite opened its record straight away: its page is read now.
                        if (pageRows.isEmpty()) loadPage(0);
                        else showStatus("共" + pageRows.size() + "项" + (hasMore ? "，还有更多" : ""), true);
                    } else {
                        returnToMainMenu();
                    }
                });
                watchRecord = record;
                if (fromEpisodeList && gestureLayout != null) addEpisodeRows((LinearLayout) gestureLayout.getParent());
            });
        });
    }

    /** Starts a prepared open; announce tells the user what is being opened. */
    public void openItem(ListenItem item, Runnable open, boolean announce) {
        if (item == null || open == null) return;
        String address = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        if (address.isEmpty()) {
            setBusy(false);
            showStatus("这条记录没有可播放的地址。", true);
            return;
        }
        setBusy(true);
        if (announce) announce("正在打开：" + MainActivity.orDefault(item.title, "视频"));
        open.run();
    }

    /** A row of 我看的 was chosen (ItemClickListener kind 0): the record continues where it stopped. */
    public void openListenItem(ListenItem item) {
        if (item == null) return;
        final ListView list = contentList;
        final int screen = currentScreen;
        BooleanSupplier stillCurrent = () -> !isFinishing() && !isDestroyed() && contentList == list && currentScreen == screen;
        // A record that knows its video's detail address comes back with the video's whole episode
        // list (restoreSources, HistorySourcesRestoreTask); others play their own address.
        openItem(item, item.detailUrl.trim().isEmpty() ? prepareItem(item, stillCurrent, false) : restoreSources(item, stillCurrent), true);
    }

    // -- 我看的 (screen 15): the watch records of the signed-in user

    /** Set when the last read of a history (我听的 or 我看的) failed, so its empty list says so. */
    public boolean historyLoadFailed;
    /** The records 我看的 shows and their row texts; DeferredUiRunnable kind 2 refills both. */
    public final ArrayList<ListenItem> watchItems = new ArrayList<>();
    public final ArrayList<String> watchLabels = new ArrayList<>();
    /** The login 我看的 / 我听的 was opened under; a refresh for another one is dropped. */
    public Account historyAccount;

    /** The signed-in user's watch records, newest first as stored; none while signed out. */
    public ArrayList<ListenItem> loadWatchHistory() {
        historyLoadFailed = false;
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return new ArrayList<>();
        try {
            return new WatchProgressStore(this, owner).loadItems();
        } catch (RuntimeException e) {
            historyLoadFailed = true;
            logEvent(this, "watch_history_load_failed", describeError(e));
            return new ArrayList<>();
        }
    }

    /** A row of 我看的: number, title, episode, where it stopped and when it was watched. */
    public static String formatHistoryLabel(ListenItem item, int index) {
        StringBuilder label = new StringBuilder().append(index + 1).append(". ")
                .append(MainActivity.orDefault(item.title.trim(), "未命名视频"));
        String episode = item.episode.trim();
        if (!episode.isEmpty()) label.append(" ").append(episode.matches("\\d+") ? "第" + episode + "集" : episode);
        String subtitle = item.subtitle.trim();
        if (!subtitle.isEmpty() && !item.title.contains(subtitle)) label.append("，").append(subtitle);
        if (item.positionMs > 0) {
            label.append("，看到").append(formatTime(item.positionMs));
            if (item.durationMs > 0) label.append("，共").append(formatTime(item.durationMs));
        }
        if (item.updatedAt > 0) {
            label.append("，").append(new java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.CHINA)
                    .format(new java.util.Date(item.updatedAt)));
        }
        return label.toString();
    }

    /** Shows 我看的: one row a record; choosing one continues it, a long press offers to delete it. */
    public void showWatchHistory() {
        LinearLayout buttons = showListScreen(15, "我看的");
        addListButton(buttons, "刷新", v -> refreshWatchHistory());
        addListButton(buttons, "清空", new ClearAllClickListener(this, "watch"));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        historyAccount = currentAccount();
        watchItems.clear();
        watchLabels.clear();
        refreshWatchHistory();
        // As 我读的 does (ReadingListLoader): a sync runs, and what it brings shows when it ends.
        ReadingRecordSaver.enqueue(this, this::refreshWatchHistory, false, true);
    }

    /** Reads 我看的 again into the shown list, keeping the row the user was on. */
    public void refreshWatchHistory() {
        if (currentScreen != 15 || contentList == null) return;
        new DeferredUiRunnable(this, contentList, historyAccount, watchItems, watchLabels, 2).run();
    }

    // -- 我听的 (screen 16): the listening records of the signed-in user, grouped by artist

    /**
     * The signed-in user's listening records as last read. Reading them means opening the store
     * file, so they are kept and read again only when the login changed or the store was written
     * since (its revision moved), or when refresh() is asked for after a change made here.
     */
    public final class ListenHistory {
        public final ArrayList<ListenRecord> records = new ArrayList<>();
        public String owner = "";
        public long revision = -1L;
        public boolean loaded;
        public boolean failed;

        /** Reads the records again. A store that cannot be read leaves the list empty and failed set. */
        public void refresh() {
            records.clear();
            failed = false;
            owner = ListenProgressStore.readOwner(MainActivity.this);
            revision = -1L;
            loaded = true;
            if (owner.isEmpty()) return;
            try {
                ListenProgressStore store = new ListenProgressStore(MainActivity.this, owner);
                // The revision is taken before the read: a write in between makes the next
                // records() read once more rather than keep an older list.
                revision = store.getRevision();
                records.addAll(store.loadRecords());
            } catch (RuntimeException e) {
                failed = true;
                logEvent(MainActivity.this, "listen_history_load_failed", describeError(e));
            }
        }

        /** The records, read again first when they may be out of date. */
        public ArrayList<ListenRecord> records() {
            String current = ListenProgressStore.readOwner(MainActivity.this);
            boolean stale = !loaded || !current.equals(owner);
            if (!stale && !current.isEmpty() && !failed) {
                try {
                    stale = new ListenProgressStore(MainActivity.this, current).getRevision() != revision;
                } catch (RuntimeException e) {
                    stale = true;
                }
            }
            if (stale) refresh();
            return new ArrayList<>(records);
        }
    }

    public final ListenHistory listenHistory = new ListenHistory();

    /** The signed-in user's listening records (a copy the caller may keep); historyLoadFailed tells a failed read. */
    public ArrayList<ListenRecord> listenRecords() {
        ArrayList<ListenRecord> records = listenHistory.records();
        historyLoadFailed = listenHistory.failed;
        return records;
    }

    /**
     * When a record key was last changed here (deleted), by change number: a progress report
     * made before that change must not bring the record back (ListenStateCheckTask).
     */
    public final HashMap<String, Long> listenChangeMarks = new HashMap<>();
    /** Counts the changes made here to listening records; each change takes the next number. */
    public long changeCounter;

    /**
     * Deletes the signed-in user's listening record with key (a 我听的 row's 删除). The read, the
     * removal and the save hold the store's lock together, so a progress save cannot slip in
     * between and be lost. False when nothing could be saved (signed out, storage failing); the
     * list then stays as it was.
     */
    public boolean deleteListenRecord(String key) {
        if (key == null || key.isEmpty()) return false;
        synchronized (ListenProgressStore.LOCK) {
            ArrayList<ListenRecord> records;
            try {
                records = loadListenRecords();
            } catch (IllegalStateException e) {
                return false;
            }
            records.removeIf(record -> record == null || key.equals(record.key));
            if (!saveListenRecords(records)) return false;
            // As DeleteListenRecordsListener does: a report of the old progress must not restore it.
            listenChangeMarks.put("listen:" + PlaybackTextUtils.stripTrackSuffix(key), changeCounter += 1L);
        }
        // The delete reaches the server now, not only at the next sync (as removeRecord does for a watch record).
        ReadingRecordSaver.enqueue(this, null, false, true);
        return true;
    }

    /** The artist groups 我听的 shows and their row texts; TaskRunnable kind 0 refills both. */
    public final ArrayList<ArtistGroup> listenGroups = new ArrayList<>();
    public final ArrayList<String> listenLabels = new ArrayList<>();

    /** Shows 我听的: the records grouped by artist; choosing a group opens it. */
    public void showListenHistory() {
        LinearLayout buttons = showListScreen(16, "我听的");
        addListButton(buttons, "刷新", v -> {
            listenHistory.refresh();
            refreshListenPage();
            ReadingRecordSaver.enqueue(this, this::refreshListenPage, false, true);
        });
        addListButton(buttons, "清空", new ClearAllClickListener(this, "listen"));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        historyAccount = currentAccount();
        listenGroups.clear();
        listenLabels.clear();
        refreshListenPage();
        // As 我看的 does: a sync runs, and what it brings (records from other devices) shows when it ends.
        ReadingRecordSaver.enqueue(this, this::refreshListenPage, false, true);
    }

    /** Draws 我听的 again from the records, if it is the screen shown, keeping the row the user was on. */
    public void refreshListenPage() {
        if (currentScreen != 16 || contentList == null) return;
        new TaskRunnable(this, contentList, historyAccount, listenGroups, listenLabels, 0).run();
    }

    // -- The music song list (screen 11, section 3, tab 12): the songs of an album, a list or a
    // personal playlist; choosing one plays the list from there (the music player).

    /** The album (or list entry) whose songs the list shows; null for a list without one. */
    public SongInfo currentAlbum;
    /** Its id, or the personal playlist's id; "" while no list is open. */
    public String currentAlbumId = "";
    /** The personal playlist the list shows ("" for an album); its queue keeps the playlist's key. */
    public String personalPlaylistId = "";
    public String personalPlaylistName = "";
    /** The song a 我听的 restore looks for in the album being read (SongLoadTask checks it is still this one). */
    public SongInfo pendingResume;
    /** The song list is being read / has been read for the album shown. */
    public boolean listLoading;
    public boolean listReady;
    /** Set while an album is opened to continue a 我听的 record; cleared when the user browses it instead. */
    public boolean restoringPlayback;
    public boolean browsingManually;
    /** Raised for each song list read, so only the latest one fills the list. */
    public int songListRequestId;
    /** Rows above the first song of the list (headers), so song i is row i + listOffset. */
    public int listOffset;
    /** The distance from the list's top a restored row is placed at, in pixels. */
    public int scrollOffset;
    /** Raised for each background run whose text answer (BackgroundTask3 kind 0) may fill the status line. */
    public int currentRunId;

    /** Builds the song list screen titled title (no rows yet). */
    public void showSongListPage(String title) {
        LinearLayout buttons = showListScreen(11, MainActivity.orDefault(title, "歌曲列表"));
        currentSection = 3;
        musicTab = 12;
        musicGeneration++;
        addListButton(buttons, "正在播放", v -> showNowPlaying());
        addListButton(buttons, "返回", v -> returnToMainMenu());
    }

    /**
     * Fills the song list from playlist. announce tells how many songs there are. With no songs
     * the one row says whether they are still being read.
     */
    public void refreshPlaylist(boolean announce) {
        if (currentScreen != 11 || currentSection != 3 || contentList == null) return;
        ListView list = contentList;
        musicItems.clear();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            String label = (i + 1) + ". " + PlaybackQueue.describeSong(playlist.get(i));
            musicItems.add(new ListEntry(i, label));
            labels.add(label);
        }
        if (labels.isEmpty()) labels.add(listLoading ? "正在读取列表" : "列表为空");
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!playlist.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> playListRow(position));
        listOffset = 0;
        if (announce) showStatus(playlist.isEmpty() ? "列表为空" : "共" + playlist.size() + "项", true);
    }

    /** A song of the list was chosen: the list plays from it; a personal playlist keeps its key. */
    public void playListRow(int position) {
        if (position < 0 || position >= playlist.size()) return;
        // A row that is itself a list (an artist's 专辑 or 相似歌手, openEntry) opens instead.
        SongInfo row = playlist.get(position);
        if (isArtist(row) || isCollection(row) || isAlbum(row)) {
            openDetail(row);
            return;
        }
        if (personalPlaylistId.isEmpty()) {
            playSong(null, playlist.get(position), true, false);
            return;
        }
        PlaybackCallback queue = PlaylistApi.buildPlaylist(position, playlist);
        queue.personalPlaylistId = personalPlaylistId;
        queue.personalPlaylistName = personalPlaylistName;
        startPlayback(queue);
        showNowPlaying();
    }

    /**
     * Opens the songs of album on the song list, reading page page of them. autoPlay plays song
     * index once they are read; otherwise index (when not -1) is only where the focus goes.
     */
    public void loadSongList(final SongInfo album, final int page, final boolean autoPlay, final int index) {
        if (album == null) return;
        currentAlbum = album;
        currentAlbumId = album.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        pendingResume = null;
        showSongListPage(MainActivity.orDefault(album.title, album.name));
        readSongList(album, index, autoPlay, "列表读取失败：", () -> ApiClient.loadSongPage(album, page, 0));
    }

    /**
     * Reads the song list of album (the open currentAlbum) off the main thread with read and shows
     * it, unless the list, the login or the album changed meanwhile; a failure shows failure and
     * the reason. autoPlay plays row index once read; otherwise index (when not -1) gets the focus.
     */
    public void readSongList(final SongInfo album, final int index, final boolean autoPlay, final String failure,
            final java.util.concurrent.Callable<TrackListResult> read) {
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        setBusy(true);
        final int request = ++songListRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            Exception thrown = null;
            try {
                result = read.call();
            } catch (Exception e) {
                thrown = e;
            }
            final TrackListResult loaded = result;
            final Exception error = thrown;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != songListRequestId || generation != musicGeneration
                        || currentAlbum != album) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null) {
                    refreshPlaylist(false);
                    showStatus(failure + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                playlist = new ArrayList<>(loaded.songs);
                playlistSize = playlist.size();
                listReady = true;
                refreshPlaylist(true);
                if (index >= 0 && index < playlist.size()) {
                    if (autoPlay) playListRow(index);
                    else focusListItem(contentList, index);
                }
            });
        });
    }

    /**
     * A personal playlist was read again (ApplyCallbackTask, DeferredSelectRunnable): its songs
     * are shown on the song list with row index selected.
     */
    public void showPlaylistSongs(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index) {
        ++songListRequestId;
        currentAlbum = null;
        currentAlbumId = id == null ? "" : id;
        personalPlaylistId = currentAlbumId;
        personalPlaylistName = name == null ? "" : name;
        pendingResume = null;
        activeSync = api;
        showSongListPage(MainActivity.orDefault(personalPlaylistName, "我的歌单"));
        // A long press opens the song menu, whose 移出本歌单, 批量移出 and 调整顺序 act on this playlist.
        enableSongMenu();
        playlist = new ArrayList<>(songs);
        playlistSize = playlist.size();
        listLoading = false;
        listReady = true;
        refreshPlaylist(true);
        focusListItem(contentList, index);
    }

    /**
     * The audio files of a local folder (the folder picker's ResultListener, DownloadCallbacks):
     * they become the playing list from file index on. showPlayer opens the now-playing screen;
     * without it the folder stays in front so the user can go on browsing.
     */
    public void onSongsLoaded(ArrayList rows, int index, boolean showPlayer) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof AudioFileHelper.RootEntry)) continue;
            AudioFileHelper.RootEntry file = (AudioFileHelper.RootEntry) row;
            if (file.isDirectory) continue;
            SongInfo song = new SongInfo();
            song.source = "local";
            song.kind = "song";
            song.title = file.name;
            song.name = file.name;
            song.id = file.uri;
            song.url = file.uri;
            song.playUrl = file.uri;
            song.playable = true;
            songs.add(song);
        }
        if (index < 0 || index >= songs.size()) {
            showToast("没有可播放的音频文件。");
            return;
        }
        currentAlbum = null;
        currentAlbumId = "";
        personalPlaylistId = "";
        personalPlaylistName = "";
        startPlayback(new PlaybackCallback(songs, index, "local", "song", "local", 1, songs.size(), null,
                songs.size(), songs.size(), 1, true));
        if (showPlayer) showNowPlaying();
    }

    /** 本地音频 and 本地视频: the folders and files the user added through the system picker. */
    public static final int LOCAL_FILES_SCREEN = 27;
    /** The local list on screen; the picker results (7311 folder, 7312 file) add to it. */
    public SongListLoader localLoader;

    /**
     * 本地音频 (audio) or 本地视频: the saved roots of that kind (AudioFileHelper), a folder tapped
     * opens it, an audio file tapped plays the files beside it (ProjectPickerCallbacks ->
     * onSongsLoaded), a video file plays on the video page; a long press on a root removes it;
     * 上一级 goes back up (the loader's queue).
     */
    public void showLocalFiles(boolean audio) {
        String title = audio ? "本地音频" : "本地视频";
        LinearLayout buttons = showListScreen(LOCAL_FILES_SCREEN, title);
        SongListLoader loader = new SongListLoader(this, audio, audio ? new ProjectPickerCallbacks(this) : (index, rows) -> {
            AudioFileHelper.RootEntry file = (AudioFileHelper.RootEntry) rows.get(index);
            openVideoPage(file.name, file.uri, null, 0, () -> showLocalFiles(false));
        });
        loader.listView = contentList;
        loader.statusText = statusView;
        loader.loading = true;
        // Leaving the page detaches this layout, which makes the loader's late results stale.
        loader.adapter = new DetachAwareLayout(loader, this);
        buttons.addView(loader.adapter);
        localLoader = loader;
        contentList.setContentDescription(title);
        contentList.setOnItemClickListener(new ItemClickListener3(2, loader));
        contentList.setOnItemLongClickListener(new ItemLongClickHandler(2, loader));
        loader.nextButton = addListButton(buttons, "上一级", v -> new PlayerAction(loader, 0).run());
        addListButton(buttons, "添加文件夹", v -> pickLocal(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7311));
        addListButton(buttons, "添加文件", v -> pickLocal(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType(audio ? "audio/*" : "video/*").addCategory(Intent.CATEGORY_OPENABLE), 7312));
        addListButton(buttons, "返回", v -> {
            if (audio) showMusicSearch(); else showVideoSection();
        });
        loader.loadPage(0, 0);
    }

    public void pickLocal(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            showMessage("无法打开系统文件选择器。");
        }
    }

    /** The picker result of 添加文件夹/添加文件: the grant is kept and the root list shown again. */
    public boolean handleLocalPickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7311 && requestCode != 7312) return false;
        SongListLoader loader = localLoader;
        if (resultCode != RESULT_OK || data == null || loader == null || currentScreen != LOCAL_FILES_SCREEN) return true;
        loader.submitTask(new FolderPermissionTask(loader, data, requestCode == 7311), new PlayerAction(loader, 1));
        return true;
    }

    /** Row index in the song list of song position (header rows come first). */
    public static int toRowIndex(int position, int offset) {
        return Math.max(0, position) + Math.max(0, offset);
    }

    /**
     * Scrolls the music list so song position sits offset pixels below its top, then moves the
     * focus onto it once it is laid out (unless the screen changed in between).
     */
    public void scrollToAndFocus(final int position, int offset) {
        final ListView list = contentList;
        if (list == null) return;
        final int row = toRowIndex(position, listOffset);
        if (row >= list.getCount()) return;
        list.setSelectionFromTop(row, offset);
        final long session = screenSession.current();
        list.post(() -> {
            if (!screenSession.isCurrent(session) || contentList != list) return;
            View target = findTargetView(list.getChildAt(row - list.getFirstVisiblePosition()), position);
            if (target != null) requestFocusFor(target);
        });
    }

    // -- 我听的 records and the play context they keep

    /** The category listening records carry on the server (好听), which tells them from watch records. */
    public static final String baseTag = "好听";

    /** Live streams (TV, radio broadcasts): no position to continue and no lasting source ids. */
    public static boolean isLiveSource(String source) {
        String value = normalizeSource(source);
        return "live".equals(value) || "radio".equals(value);
    }

    /** What a source's items are, as a listening record keeps it: radio, audiobook, program or song. */
    public static String mediaTypeOf(String source) {
        String value = normalizeSource(source);
        if (isLiveSource(value)) return "radio";
        if (PlaybackProgressStore.isSupportedSource(value) || DownloadStore.isAudiobookSource(value)) return "audiobook";
        if (isAudioBusSource(value)) return "program";
        return "song";
    }

    /**
     * The saved play context of a record (ListenProgressStore writes it: results, selectedIndex,
     * page, the search and playlist it came from, album) as a queue; null when there is none.
     */
    public static PlaybackCallback playbackOf(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject context = new JSONObject(json);
            ArrayList<SongInfo> songs = new ArrayList<>();
            JSONArray results = context.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject entry = results.optJSONObject(i);
                if (entry != null) songs.add(fieldsFromJson(new SongInfo(), entry));
            }
            JSONObject albumJson = context.optJSONObject("album");
            SongInfo album = albumJson == null ? null : fieldsFromJson(new SongInfo(), albumJson);
            PlaybackCallback saved = new PlaybackCallback(songs, context.optInt("selectedIndex", -1),
                    context.optString("source", ""), "song", "", context.optInt("page", 1), songs.size(), album,
                    context.optInt("totalItems", songs.size()), context.optInt("pageSize", songs.size()),
                    context.optInt("totalPages", 1), context.optBoolean("totalKnown", false));
            saved.searchType = context.optString("searchType", "");
            saved.keyword = context.optString("keyword", "");
            saved.resultCount = context.optInt("resultCount", songs.size());
            saved.personalPlaylistId = context.optString("personalPlaylistId", "");
            saved.personalPlaylistName = context.optString("personalPlaylistName", "");
            return saved;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The song a record was saved at (the selected entry of its play context); null when it has none. */
    public static SongInfo songOf(ListenRecord record) {
        if (record == null) return null;
        PlaybackCallback saved = playbackOf(record.contextJson);
        if (saved == null || saved.index < 0 || saved.index >= saved.songs.size()) return null;
        return saved.songs.get(saved.index);
    }

    /** The entry of a saved play context whose id is id (its item id, mid or the record's song id); null if none. */
    public static SongInfo findSongInContext(String contextJson, String id) {
        String wanted = id == null ? "" : id.trim();
        PlaybackCallback saved = playbackOf(contextJson);
        if (wanted.isEmpty() || saved == null) return null;
        for (SongInfo song : saved.songs) {
            if (wanted.equals(song.videoTitle) || wanted.equals(song.id) || wanted.equals(song.mid)) return song;
        }
        return null;
    }

    /**
     * A listening record from its server item (what ListenProgressStore.toServerItem made): the
     * source and song id from its music:// address, the record key from the address fragment, the
     * titles, the play context and the progress. Null for an item that is no listening record.
     */
    public static ListenRecord toListenRecord(ListenItem item) {
        if (item == null || !item.url.startsWith("music://")) return null;
        String path = item.url.substring("music://".length());
        int slash = path.indexOf('/');
        if (slash <= 0 || slash == path.length() - 1) return null;
        ListenRecord record = new ListenRecord();
        record.source = normalizeSource(path.substring(0, slash));
        record.mediaType = mediaTypeOf(record.source);
        String songId = path.substring(slash + 1);
        record.videoTitle = songId;
        String key = "";
        int fragment = item.link.indexOf("#hz_listen_key=");
        if (fragment >= 0) {
            try {
                key = URLDecoder.decode(item.link.substring(fragment + "#hz_listen_key=".length()), "UTF-8");
            } catch (Exception e) {
                key = "";
            }
        }
        record.key = key.isEmpty() ? "song|" + record.source + "|" + songId : key;
        // The server item's title is the display name when its subtitle (the song title) differs.
        if (!item.subtitle.isEmpty() && !item.subtitle.equals(item.title)) {
            record.displayName = item.title;
            record.title = item.subtitle;
        } else {
            record.title = item.title;
        }
        record.sourceTitle = item.sourceTitle;
        record.sourceSubtitle = item.sourceSubtitle;
        record.contextJson = item.contextJson;
        record.positionMs = Math.max(0, item.positionMs);
        record.durationMs = Math.max(0, item.durationMs);
        record.updatedAt = Math.max(0L, item.updatedAt);
        SongInfo song = songOf(record);
        if (song != null) {
            record.artist = song.artist;
            record.singer = ApiClient.firstNonBlank(song.singer, song.artist);
            record.album = song.album;
            record.id = song.id;
            record.mid = song.mid;
            record.episodeTitle = song.episodeTitle;
            record.detailUrl = song.detailUrl;
            record.playUrl = song.playUrl;
            record.mediaUrl = song.mediaUrl;
            record.musicContext = song.musicContext;
            record.videoContext = song.videoContext;
            record.sourceExtra = song.sourceExtra;
        }
        // As 我听的 reads a record: ArtistGroup keys a record of no artist by its recordId, and
        // PlaybackTextUtils.describeEntry names its title, its site and when it was last played.
        record.recordId = record.key;
        record.sourceId = record.source;
        record.albumTitle = record.title;
        record.sourceLabel = CryptoUtil.sourceDisplayName(record.source);
        record.lastPlayedAt = record.updatedAt;
        return record;
    }

    /**
     * Prepares continuing a 我听的 record on the album it belongs to: the album's list screen
     * opens empty (its songs are being read), and the song the record stopped at becomes the
     * pendingResume the read looks for. Returns that song, or null when the record names none.
     */
    public SongInfo restoreSong(ListenRecord record, SongInfo album) {
        SongInfo last = songOf(record);
        if (last == null || album == null) return null;
        ++songListRequestId;
        currentAlbum = album;
        currentAlbumId = album.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        restoringPlayback = true;
        browsingManually = false;
        showSongListPage(MainActivity.orDefault(album.title, album.name));
        playlist = new ArrayList<>();
        playlistSize = 0;
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        pendingResume = last;
        return last;
    }

    // -- Downloads: the state the download screen shows

    /** Set while the 下载 screen shows the download state; it refreshes itself then. */
    public boolean downloadViewVisible;

    /**
     * Has the download service report its state again (force: even if a refresh is queued) and,
     * while the download screen is shown, puts the state in its status line.
     */
    public void refreshDownloadState(boolean force) {
        EpisodeDownloadService.refreshState(this, force);
        if (!downloadViewVisible) return;
        EpisodeDownloadService.DownloadState state = EpisodeDownloadService.currentState;
        String text = !state.active ? MainActivity.orDefault(state.statusMessage, "没有进行中的下载")
                : state.cancelling ? "正在取消下载"
                : "正在下载" + MainActivity.orDefault(state.albumName, "") + "，已完成" + state.completedCount + "/" + state.totalCount;
        showStatus(text, false);
    }

    // ---- The 声音巴士 upload dialog's progress state, 我的开通历史 pages, clock notices

    /**
     * The state of one 声音巴士 program upload dialog: the dialog, the picked audio, its progress
     * bar and status line, and the cursor of what was last announced (ProgressUpdateRunnable
     * speaks a step only on a status change, or at most once a second when 5 more percent are
     * done). active stays set while the dialog is open; a replaced dialog is no longer
     * activeUploadDialog, so late progress of its upload is dropped. submitting is set while a
     * publish runs (uploading when it sends a file); cancellable says whether 返回 may still cancel
     * it (DialogKeyListener), which ends once the server is confirming the upload.
     */
    public static final class DialogState {
        public AppDialog dialog;
        public boolean active;
        public boolean busy;
        public boolean submitting;
        public boolean uploading;
        public boolean cancellable = true;
        public int selectedIndex = -1;
        public Uri audioUri;
        public EditText titleInput, summaryInput, authorInput, tagsInput;
        public ProgressBar progressBar;
        public TextView statusView;
        public final AudioUploads.TransferCursor cursor = new AudioUploads.TransferCursor();
    }

    /** The upload dialog now open (ListenerBinding/ProgressUpdateRunnable compare with it). */
    public DialogState activeUploadDialog;

    /**
     * All bytes are sent and the server is confirming the upload: from here it cannot be
     * cancelled any more, so 返回 only says to wait (DialogKeyListener) and the dialog's cancel
     * button is disabled until the upload task ends.
     */
    public static void onUploadConfirming(DialogState state) {
        if (state == null) return;
        state.cancellable = false;
        if (state.dialog == null || !state.dialog.isActive()) return;
        state.dialog.setCancelable(false);
        Button cancel = state.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setEnabled(false);
    }

    /** A paged record list that reads one page at a time (我的开通历史: HistoryLoadCallback). */
    public interface ResultCallback {
        void onVipRecords(JSONObject response);
    }

    /**
     * Reads one page of a record list for the signed-in account into a dialog: path is the API
     * path with its paging query (e.g. "vip-history?offset=20"); with a body it is a POST, without
     * one a GET. The form is disabled while the page is read; a reply for a closed dialog or a
     * replaced login is dropped, a failure is shown in status, and a page goes to callback.
     * The lists are the administrator's own records, so path is under the users API.
     */
    public void loadHistory(AppDialog dialog, LinearLayout form, TextView status, String path, JSONObject body,
            ResultCallback callback) {
        Account account = currentAccount();
        setDialogBusy(dialog, form, true);
        TextSetter.setTextIfChanged(status, "正在加载，请稍候。");
        BackgroundExecutor.executor.execute(() -> {
            JSONObject reply = null;
            Exception failure = null;
            try {
                String token = getAuthToken(account);
                String usersPath = "users/" + path;
                reply = body == null ? ApiClient.getJson(token, usersPath, null) : ApiClient.postJson(token, usersPath, body);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = reply;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!dialog.isActive()) return;
                setDialogBusy(dialog, form, false);
                if (!isAccountCurrent(account)) {
                    TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开。");
                    return;
                }
                if (error != null || result == null) {
                    TextSetter.setTextIfChanged(status, ApiClient.errorMessage("加载失败，请重试。", error));
                    return;
                }
                callback.onVipRecords(result);
            });
        });
    }

    /**
     * Whether a notice may be shown to the user now (DownloadFailureNotifier): the activity is in
     * front and not closing, so the message is not lost behind another app.
     */
    public static boolean canShowNotice(MainActivity activity) {
        return activity != null && activity.resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A notice about something that went wrong in the background (a live stream, the clock
     * assets, a list refresh): shown in the status line and as a toast (showMessage); with
     * announce the screen reader also speaks it at once, for notices that come while the user is
     * listening to something else. Dropped once the activity is closing.
     */
    public void showNotice(String message, boolean announce) {
        if (message == null || message.isEmpty() || isFinishing() || isDestroyed()) return;
        showMessage(message);
        if (announce) announce(message);
    }

    public void showNotice(String message) {
        showNotice(message, false);
    }

    /**
     * 开通附属设备 (管理中心 → 附属设备, ClickHandler3 kind 1): after a confirmation, adds a
     * secondary device to user, who must have membership time left (summary is the device summary
     * the dialog loaded; its vipExpireAt goes along so the server refuses if the membership
     * changed meanwhile). A new device starts as an Android device; 修改平台 (applyAccountBinding)
     * moves it. With device given, that existing device is the one changed instead. On success
     * the device list is loaded again (reload); onFail restores the form after a failure.
     */
    public void confirmVipAction(AppDialog dialog, LinearLayout form, TextView status, JSONObject user, Account account,
            JSONObject summary, JSONObject device, Runnable reload, Runnable onFail) {
        if (device != null) {
            applyAccountBinding(dialog, form, status, user, account, summary, device, reload, onFail);
            return;
        }
        if (!dialog.isActive()) return;
        if (!isAccountCurrent(account)) {
            showInactive(form);
            TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
            return;
        }
        String warning = "将为" + user.optString("nickname") + "（" + user.optString("phone") + "）开通一个附属设备，"
                + "附属设备与主账号共用会员时间（剩余" + summary.optInt("remainingDays") + "天）。";
        confirmUserAction(user, "开通附属设备", warning, status, () -> {
            try {
                JSONObject body = new JSONObject()
                        .put("parentPhone", user.optString("phone"))
                        .put("userId", user.optLong("id"))
                        .put("action", "create")
                        .put("platform", "android")
                        .put("expectedVipExpireAt", summary.optLong("vipExpireAt"));
                submitUserAction(dialog, form, status, "users/secondary-devices", body, result -> reload.run(), onFail, user);
            } catch (org.json.JSONException e) {
                TextSetter.setTextIfChanged(status, "目标用户无效，请重新查询。");
            }
        });
    }

    // ---- The start after the user agreement, the playback speed picker,
    // the automatic diagnostic upload and the 我的账号 page.

    // ---- The first-start agreement and what follows it

    /**
     * The update configuration the start read (what the agreement check was given); kept so the
     * start can be resumed (continueFlow) after something interrupted it.
     */
    public ConfigParser startupConfig;

    /**
     * The agreement step of the start. With the consent stored (jalnevia_settings
     * agreement_accepted) the start goes straight on; otherwise the agreement the server
     * configures is fetched with the support contacts (CustomerSupport), and ResultHandler mode 0
     * shows it, or a retry dialog when it could not be read. The launcher calls this once the
     * update configuration is known (an empty ConfigParser when it could not be read).
     */
    public void startAgreementCheck(ConfigParser config) {
        startupConfig = config == null ? new ConfigParser() : config;
        agreementAccepted = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("agreement_accepted", false);
        if (agreementAccepted) {
            continueAfterAgreement(startupConfig);
            return;
        }
        // One load at a time: a second start (onNewIntent, a retry) joins the pending one.
        if (agreementLoading) return;
        agreementLoading = true;
        CustomerSupport support = getCustomerSupport();
        support.panelList.add(new ResultHandler(this, startupConfig, 0));
        support.requestRefresh(true);
    }

    /**
     * The rest of the start, once the agreement is accepted (or none is configured): the notice
     * the server may have for startup, and word of a newer release when the configuration names
     * one. Runs once per start; a second call (a repeated agreement result) does nothing.
     */
    public void continueAfterAgreement(ConfigParser config) {
        if (isFinishing() || isDestroyed() || startupContinued) return;
        startupContinued = true;
        startupConfig = config == null ? new ConfigParser() : config;
        new StartupNoticeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The announcement board when it has news, this start's maintenance of the cache and
        // history files, and the release check (told once the screen is idle).
        applyStoredSettings();
        checkAnnouncements();
        startStartupMaintenance();
        startStartupCheck();
        int installed = currentVersionCode();
        if (startupConfig.isValid() && startupConfig.versionCode > installed) {
            String name = startupConfig.versionName.isEmpty() ? String.valueOf(startupConfig.versionCode) : startupConfig.versionName;
            // A release the installed version is below the minimum of must be installed first.
            showMessage(startupConfig.minVersionCode > installed
                    ? "发现必须安装的新版本 " + name + "，请在设置中更新后继续使用。"
                    : "发现新版本 " + name + "，可在设置中更新。");
        }
    }

    /** Set once the start went past the agreement; continueAfterAgreement runs only once. */
    public boolean startupContinued;

    /** Resumes the start where it waited (ActionRunnable2 kind 3), with the configuration it read. */
    public void continueFlow() {
        continueAfterAgreement(startupConfig);
    }

    /** The versionCode of the installed app; 0 when the package manager cannot tell. */
    public int currentVersionCode() {
        try {
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- busy state and screen refreshes (ActionRunnable2)

    // busy / setBusy(boolean): with the list screen frame (the speed picker and ResultHandler use them).

    /** The title of the screen now shown (an in-screen dialog's title while one is open). */
    public String getTitleText() {
        CharSequence title = getTitle();
        return title == null || title.length() == 0 ? getString(R.string.app_name) : title.toString();
    }

    /**
     * Brings the shown screen up to date: the account page is rebuilt from the stored account,
     * a list screen redraws its rows, and the title follows the top dialog.
     */
    public void refreshContent() {
        if (isFinishing() || isDestroyed()) return;
        if (isAccountPageShown()) {
            reloadAccountPage();
        } else if (contentList != null && contentList.getAdapter() instanceof BaseAdapter) {
            // The redrawn rows keep the list's place, and with 焦点记忆 on the focused row too.
            focusTracker.runAndRestore(contentList, ((BaseAdapter) contentList.getAdapter())::notifyDataSetChanged);
        }
        refreshTitle();
    }

    /** Set while a coalesced refresh is posted (requestRefresh); the posted run clears it first. */
    public boolean pendingRefresh;

    /** Asks for one refresh on the main thread; requests made before it runs are merged into it. */
    public void requestRefresh() {
        if (pendingRefresh) return;
        pendingRefresh = true;
        mainHandler.post(new ActionRunnable2(this, 10));
    }

    /** The refresh a coalesced request (ActionRunnable2's default kind) runs. */
    public void refreshNow() {
        refreshContent();
    }

    /**
     * Lays the screen out again after its size or the system bars changed: the content root's
     * insets are applied anew and the focused view is kept in sight.
     */
    public void updateLayout() {
        View root = contentRoot;
        if (root == null) return;
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null) applyRootInsets(insets);
        root.requestLayout();
        onContentResized();
    }

    /**
     * Re-reads the signed-in account and the screens showing it (ActionRunnable2 kind 9); with
     * announce the screen reader is told the account state.
     */
    public void refreshState(boolean announce) {
        refreshAccount();
        if (isAccountPageShown()) reloadAccountPage();
        refreshTitle();
        if (announce) announce(savedToken().isEmpty() ? "未登录" : "已登录：" + accountLabel());
    }

    /**
     * After a login (ActionRunnable2 kind 7, posted by LoginTask2): the playback permission of the
     * new account is checked in the background and kept renewed, so members can play at once and
     * a lapsed membership is noticed. force asks the server even when a recent answer is cached.
     */
    public void updatePlayback(boolean force) {
        if (savedToken().isEmpty()) return;
        final android.content.Context app = getApplicationContext();
        PlaybackAccess.startRenewal(app);
        BackgroundExecutor.executor.execute(() -> {
            try {
                boolean allowed = PlaybackAccess.ensurePlaybackAccess(app, force);
                logEvent(app, "playback_access_checked", allowed ? "allowed" : "denied");
            } catch (Exception e) {
                // The renewal thread tries again; the player itself checks before each stream.
                logEvent(app, "playback_access_check_failed", failureDetail(e.getMessage(), "request_failed"));
            }
        });
    }

    // ---- the playback speed picker (DialogClickHandler kind 1, SpeedDialogShowListener)

    /** The preset speeds of the picker, in list order; the item after them is 自定义. */
    public static final float[] SPEED_OPTIONS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 3.0f};

    /** The playback speed chosen (1 is normal); kept in jalnevia_settings playback_speed_v1. */
    public float playbackSpeed = Float.NaN;

    /**
     * What the speed applies to: the item now playing (its ApiClient.songKey). A pick made in a
     * list opened for another item is dropped; "" while nothing plays.
     */
    public String getCurrentSpeedKey() {
        return currentStreamKey == null ? "" : currentStreamKey;
    }

    /** A speed can be chosen while an item is open in the player, playing or paused. */
    public boolean canSelectSpeed() {
        return !isFinishing() && !isDestroyed() && !getCurrentSpeedKey().isEmpty()
                && (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused());
    }

    /** The speed now chosen, as the custom input starts with it. */
    public float getCustomSpeed() {
        if (Float.isNaN(playbackSpeed)) {
            playbackSpeed = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getFloat("playback_speed_v1", 1.0f);
        }
        return playbackSpeed;
    }

    /** Chooses a speed (0.2 to 3 times) and keeps it for the next start. */
    public void setSpeed(float speed) {
        float value = Math.max(0.2f, Math.min(3.0f, speed));
        playbackSpeed = value;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putFloat("playback_speed_v1", value).apply();
    }

    /** Tells the user the speed now in force. */
    public void refreshSpeed() {
        String text = "播放速度：" + speedLabel(getCustomSpeed());
        if (statusView != null) statusView.setText(text);
        announce(text);
    }

    /** "1.5倍" for 1.5, "正常" for 1. */
    public static String speedLabel(float speed) {
        if (Math.abs(speed - 1.0f) < 0.001f) return "正常";
        String text = String.format(Locale.ROOT, "%.2f", speed).replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + "倍";
    }

    /**
     * Opens the speed list for the item now playing: the preset speeds, the current one marked,
     * then 自定义. A pick is handled by DialogClickHandler kind 1, and dropped when another item
     * plays by then.
     */
    public void showSpeedDialog() {
        if (!canSelectSpeed()) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        float current = getCustomSpeed();
        String[] items = new String[SPEED_OPTIONS.length + 1];
        int checked = -1;
        for (int i = 0; i < SPEED_OPTIONS.length; i++) {
            items[i] = speedLabel(SPEED_OPTIONS[i]);
            if (Math.abs(SPEED_OPTIONS[i] - current) < 0.001f) checked = i;
        }
        items[SPEED_OPTIONS.length] = checked < 0 ? "自定义（当前" + speedLabel(current) + "）" : "自定义";
        android.app.AlertDialog dialog = dialogBuilder(getCurrentFocus())
                .setTitle("播放速度")
                .setSingleChoiceItems(items, checked, new DialogClickHandler(this, getCurrentSpeedKey(), 1))
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    // ---- The automatic diagnostic upload (DiagnosticUploadTask)

    /** Guards the marker and cursor of the automatic upload in jalnevia_settings. */
    public final Object diagnosticLock = new Object();
    /** Set while an upload task runs; a second one is not started meanwhile. */
    public boolean diagnosticUploadRunning;
    /** Failed uploads in a row (at most 10); each doubles the wait before the next. */
    public int diagnosticFailures;
    /** System.currentTimeMillis() before which no automatic upload starts; 0 for none. */
    public long nextDiagnosticTime;

    /** The user allowed the diagnostic log to be sent automatically (off unless switched on). */
    public boolean isDiagnosticEnabled() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("automatic_diagnostic_upload_v1", false);
    }

    /**
     * Switches the automatic upload on or off. Switching off forgets the upload's marker, so
     * a task still running finds itself stale and sends nothing more.
     */
    public void setDiagnosticEnabled(boolean enabled) {
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putBoolean("automatic_diagnostic_upload_v1", enabled).commit();
        if (!enabled) resetAutoUploadSession(null);
    }

    /**
     * Starts one automatic upload when it is due: switched on, signed in, none running and the
     * back-off over. The first upload of a session writes a marker line into the log; each
     * upload sends what the log holds after that line and then removes it (LogAppendTask), so
     * nothing is sent twice. Returns whether a task was started.
     */
    public boolean startDiagnosticUpload() {
        if (!isDiagnosticEnabled() || diagnosticUploadRunning || savedToken().isEmpty()
                || System.currentTimeMillis() < nextDiagnosticTime) return false;
        Account account = currentAccount();
        String marker;
        String cursor;
        synchronized (diagnosticLock) {
            SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
            marker = prefs.getString("automatic_diagnostic_marker_v1", "");
            cursor = prefs.getString("automatic_diagnostic_cursor_text_v1", "");
            if (marker.isEmpty()) {
                marker = " [diagnostic_auto_cursor] marker=" + UUID.randomUUID();
                if (!prefs.edit().putString("automatic_diagnostic_marker_v1", marker)
                        .remove("automatic_diagnostic_cursor_text_v1").commit()) return false;
                cursor = "";
                appendDiagnosticLine(getApplicationContext(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new java.util.Date()) + marker + "\n");
                // The marker line is written by the log's writer thread; the first upload waits
                // for the next turn so it finds the line there.
                nextDiagnosticTime = System.currentTimeMillis() + 60000L;
                return false;
            }
        }
        JSONObject form = clientInfo();
        try {
            form.put("reason", "automatic");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        diagnosticUploadRunning = true;
        new DiagnosticUploadTask(this, account, marker, cursor, form, "/api/diagnostics", "automatic_upload")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /** Appends text to the diagnostic log through its one pending writer (DiagnosticLog). */
    public static void appendDiagnosticLine(android.content.Context context, String line) {
        android.content.Context app = context.getApplicationContext();
        synchronized (DiagnosticLog.stateLock) {
            DiagnosticLog.DiagnosticWriter writer = DiagnosticLog.pendingWriter;
            if (writer == null) {
                writer = new DiagnosticLog.DiagnosticWriter(app, new TaskCallable(0, app));
                DiagnosticLog.pendingWriter = writer;
                DiagnosticLog.writerExecutor.execute(writer);
            }
            writer.append(line);
        }
    }

    /**
     * The marker line of the upload is no longer in the log (it was cleared or cut): this upload
     * session is over. The marker is forgotten so the next start writes a new one, at once.
     */
    public void finishDiagnosticUpload() {
        synchronized (diagnosticLock) {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .remove("automatic_diagnostic_marker_v1")
                    .remove("automatic_diagnostic_cursor_text_v1")
                    .apply();
        }
        diagnosticFailures = 0;
        nextDiagnosticTime = 0L;
    }

    /**
     * Ends the automatic upload session of a login the server refused even with a fresh token:
     * the marker is forgotten, so uploads resume with a new marker under the next login. account
     * names the login whose session it was; null ends whichever is stored.
     */
    public void resetAutoUploadSession(Account account) {
        if (account != null && !isAccountCurrent(account)) return;
        synchronized (diagnosticLock) {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .remove("automatic_diagnostic_marker_v1")
                    .remove("automatic_diagnostic_cursor_text_v1")
                    .apply();
        }
    }

    /**
     * An upload that failed for the session alone (the token was refused or expired): worth one
     * more try with a refreshed token.
     */
    public static boolean isRetryableError(Exception error) {
        if (!(error instanceof ApiClient.ApiException)) return false;
        ApiClient.ApiException api = (ApiClient.ApiException) error;
        return api.status == 401 && !"account_banned".equals(api.code)
                && !"session_replaced".equals(api.code) && !"secondary_device_disabled".equals(api.code);
    }

    /**
     * A failure that says nothing about the server: the task was superseded (a stale task throws
     * MainActivity.ApiException) or interrupted. It changes neither the failure count nor the
     * schedule.
     */
    public static boolean isFatalDiagnosticError(Exception error) {
        return error instanceof MainActivity.ApiException
                || error instanceof InterruptedException
                || error instanceof java.util.concurrent.CancellationException;
    }

    /** The detail of a failure for the log: the message, made safe and short, or fallback when blank. */
    public static String failureDetail(String message, String fallback) {
        String text = message == null ? "" : message.trim();
        return text.isEmpty() ? fallback : sanitize(truncate(200, text));
    }

    /**
     * A fresh token after the server refused usedToken: when the stored token is still the refused
     * one it is refreshed now; when another request refreshed it meanwhile, that newer token is
     * taken. reason goes into the log line.
     */
    public String refreshToken(String usedToken, String reason) throws java.io.IOException, org.json.JSONException {
        boolean stale = savedToken().equals(usedToken == null ? "" : usedToken);
        String token = SessionManager.getValidToken(SessionManager.generation, this, stale);
        logEvent(this, "token_refreshed", reason == null ? "" : reason);
        return token;
    }

    // ---- the session of an account and its expiry

    /** The server refused the session: the token is invalid, replaced or the account barred. */
    public static boolean isSessionExpired(Throwable error) {
        return AccountSessions.isAuthFailure(error);
    }

    /**
     * A request made for account found its session refused. When that login is still the stored
     * one it is signed out (AccountSessions, as for any refused token) and the user is told;
     * a reply for an earlier login changes nothing.
     */
    public void handleSessionExpired(Account account) {
        if (account == null || !isAccountCurrent(account)) return;
        String token = savedToken();
        if (token.isEmpty()) return;
        ApiClient.ApiException refused = new ApiClient.ApiException(401, "unauthorized", "登录已失效，请重新登录。");
        AccountSessions.logoutOnAuthError(getApplicationContext(), token, refused);
        showMessage("登录已失效，请重新登录。");
        refreshState(false);
    }

    // ---- 我的账号 (screen 4): the account page, section 3

    /** The login the account page was built for; null until it was first shown. */
    public Account currentAccount;

    /** Takes a new snapshot of the signed-in account (after a login, a logout or a refresh). */
    public void refreshAccount() {
        currentAccount = currentAccount();
    }

    /** The account page (我的账号, section 3 of screen 4) is the screen shown. */
    public boolean isAccountPageShown() {
        return currentScreen == 4 && currentSection == 3 && accountPage != null;
    }

    /**
     * The 我的账号 screen is shown for the login account was taken for: dialogs opened from it (the
     * points page) act only then.
     */
    public boolean isAccountPageActive(Account account) {
        return isAccountCurrent(account) && currentScreen == 4;
    }

    /** A profile form may be edited: its login is still the signed-in one. */
    public boolean canEditAccount(Account account) {
        return isAccountCurrent(account) && !savedToken().isEmpty();
    }

    /** The account page's view while it is shown; null before. */
    public LinearLayout accountPage;

    /** A rebuild of the account page asked for while a dialog was open over it (reloadAccountPage). */
    public boolean accountReloadPending;

    /** "昵称（手机号）" of the signed-in user, or the phone alone. */
    public String accountLabel() {
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        String nickname = prefs.getString("user_nickname", "").trim();
        String phone = savedPhone();
        return nickname.isEmpty() ? phone : nickname + "（" + phone + "）";
    }

    /** Opens the 我的账号 page for the signed-in account. */
    public void showAccountPage() {
        refreshAccount();
        currentScreen = 4;
        currentSection = 3;
        screenSession.next();
        reloadAccountPage();
    }

    /**
     * Builds the account page from the stored account: who is signed in, the membership and
     * what it allows, with 刷新 (re-reads the account) and 退出账号; signed out, it says so.
     */
    public void reloadAccountPage() {
        if (isFinishing() || isDestroyed()) return;
        // Rebuilt under an open in-screen dialog, the page shown would take the dialog's place
        // (setContentView drops its panel): it is rebuilt once the last dialog closes.
        if (isAccountPageShown() && dialogStack.top() != null) {
            accountReloadPending = true;
            return;
        }
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = addLabel(page, "我的账号");
        title.setAccessibilityHeading(true);
        if (savedToken().isEmpty()) {
            addLabel(page, "尚未登录。登录后可同步歌单、收藏和播放记录。");
        } else {
            addLabel(page, "账号：" + accountLabel());
            boolean vip = prefs.getBoolean("user_is_vip", false);
            String vipText = prefs.getString("user_vip_text", "").trim();
            long expires = prefs.getLong("user_vip_expires_at", 0L);
            addLabel(page, vip ? "会员：" + (vipText.isEmpty() ? "有效，到期：" + formatExpiry(expires) : vipText) : "会员：未开通");
            if (prefs.getBoolean("user_is_manager", false)) addLabel(page, "身份：管理员");
            Button refresh = addButton(page, "刷新账号信息");
            // Re-reads the account from the server (a membership granted meanwhile), then redraws.
            refresh.setOnClickListener(v -> {
                Account account = currentAccount();
                BackgroundExecutor.executor.execute(() -> {
                    try {
                        refreshAccount(true);
                    } catch (Exception e) {
                        mainHandler.post(() -> {
                            if (isSessionExpired(e)) handleSessionExpired(account);
                            else showToast("账号状态刷新失败：" + messageOr(e.getMessage(), "请稍后再试"));
                        });
                    }
                });
            });
            Button logout = addButton(page, "退出账号");
            logout.setOnClickListener(new LogoutClickListener3(this));
        }
        addAccountButtons(page, !savedToken().isEmpty());
        Button back = addButton(page, "返回主菜单");
        back.setOnClickListener(v -> {
            accountPage = null;
            returnToMainMenu();
        });
        accountPage = page;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        contentRoot = scroll;
        styleTree(page);
        showPage(scroll, true, false);
    }

    /**
     * A looked-up user (管理中心 history, ChapterLoader) shown in the row that was chosen: its
     * text and spoken label become the user's phone, nickname and membership.
     */
    public void bindUserInfo(JSONObject user, View view) {
        if (user == null || view == null) return;
        String text = "手机号：" + user.optString("phone") + "，昵称：" + user.optString("nickname")
                + "，" + (user.optBoolean("isVip") ? "VIP到期：" + formatExpiry(user.optLong("vipExpireAt")) : "非VIP");
        if (view instanceof TextView) ((TextView) view).setText(text);
        view.setContentDescription(text);
        requestFocusFor(view);
    }

    /**
     * 附属设备 (管理中心): moves the chosen device of user to the other platform (安卓 / 电脑) after
     * a confirmation; status is the device summary the dialog loaded. On success the device list
     * is loaded again (reload); after any outcome onFail restores the form when it failed.
     */
    public void applyAccountBinding(AppDialog dialog, LinearLayout form, TextView status, JSONObject user, Account account,
            JSONObject summary, JSONObject device, Runnable reload, Runnable onFail) {
        if (!dialog.isActive()) return;
        if (!isAccountCurrent(account)) {
            showInactive(form);
            TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
            return;
        }
        boolean desktop = "desktop".equals(device.optString("platform"));
        String target = desktop ? "安卓" : "电脑";
        String warning = "将" + device.optString("label", "附属设备") + "改为" + target + "设备"
                + (summary.optString("parentLabel").isEmpty() ? "" : "（主账号：" + summary.optString("parentLabel") + "）")
                + "，该设备当前的登录将失效。";
        confirmUserAction(user, "修改附属设备平台", warning, status, () -> {
            try {
                JSONObject body = new JSONObject()
                        .put("parentPhone", user.optString("phone"))
                        .put("userId", user.optLong("id"))
                        .put("action", "update")
                        .put("deviceId", device.optString("id"))
                        .put("platform", desktop ? "android" : "desktop");
                submitUserAction(dialog, form, status, "users/secondary-devices", body, result -> reload.run(), onFail, user);
            } catch (org.json.JSONException e) {
                TextSetter.setTextIfChanged(status, "目标用户无效，请重新查询。");
            }
        });
    }

    /**
     * The next check of the 疯狂幸运抽 switch for the account menu list (BackgroundTask kind 3,
     * posted by ToggleListCallback every 5 s): asks the server whether the draw is open and hands
     * the answer to a new ToggleListCallback, which shows or hides the entry and schedules the
     * check after this one. items is the list's entries; requestId ties the chain to its list.
     */
    public void fillVersionList(ListView list, ArrayList items, long requestId) {
        if (isFinishing() || isDestroyed() || list == null) return;
        Account account = currentAccount != null ? currentAccount : currentAccount();
        BackgroundExecutor.executor.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            try {
                result = ApiClient.request("GET", "/api/lucky-draw/status", null, getAuthToken(account), 10);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject reply = result;
            final Exception error = failure;
            mainHandler.post(() -> new ToggleListCallback(this, requestId, list, account, items).onComplete(reply, error));
        });
    }

    // ---- 权限设置: the state of each permission (PermissionPanel.showStatus and the permission buttons)

    /**
     * The state of one item of the permission page, as its code says which: 1 notifications,
     * 2 file access, 3 exact alarms, 4/5 battery optimisation (not) ignored, 6 installing
     * updates, 7 full-screen reminders, 8 showing over other apps, anything else the general
     * note. The answer's code is 6 when the permission is missing (a request is worth making),
     * 0 otherwise; its text is what the page shows.
     */
    public PermissionHelper.PermissionStatus getPermissionStatus(int item) {
        String name;
        boolean allowed;
        switch (item) {
            case 1: {
                name = "通知";
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                allowed = manager != null && manager.areNotificationsEnabled()
                        && (android.os.Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED);
                break;
            }
            case 2:
                name = "文件访问";
                allowed = hasStorageAccess();
                break;
            case 3: {
                name = "精确计时提醒";
                AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                allowed = android.os.Build.VERSION.SDK_INT < 31 || alarms != null && alarms.canScheduleExactAlarms();
                break;
            }
            case 4:
            case 5: {
                name = "后台运行";
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                allowed = power != null && power.isIgnoringBatteryOptimizations(getPackageName());
                break;
            }
            case 6:
                name = "安装更新";
                allowed = getPackageManager().canRequestPackageInstalls();
                break;
            case 7: {
                name = "全屏提醒";
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                allowed = android.os.Build.VERSION.SDK_INT < 34 || manager != null && manager.canUseFullScreenIntent();
                break;
            }
            case 8:
                name = "显示在其他应用上层";
                allowed = Settings.canDrawOverlays(this);
                break;
            default:
                return new PermissionHelper.PermissionStatus(0, "已返回，请查看各项权限的实际状态；系统未提供查询的权限需在系统页面自行核对。");
        }
        return new PermissionHelper.PermissionStatus(allowed ? 0 : 6,
                name + "：" + (allowed ? "已允许。" : "未允许。可再次设置，或使用下方好追应用详情入口。"));
    }

    // ---- 好追时钟: 添加计时项目 from the empty project picker (TaggedClickListener kind 1)

    /**
     * The project picker had no project and was closed by its 添加计时项目 button: 好追时钟 opens
     * on its project tab with the form for a new project.
     */
    public void afterDialogDismiss() {
        if (isFinishing() || isDestroyed()) return;
        timerPage = new TimerPage(this);
        timerPage.showTab(0);
        timerPage.showProjectDialog(null);
    }

    // ---- 直播: the live catalog, its encrypted cache and the channel pages.

    /**
     * Guards the catalog fields below and the cache's load for a user: app.callback.DispatchRunnable
     * kind 5 checks key and user under it, parses outside it, and publishes under it again.
     */
    public final Object catalogLock = new Object();
    /** The encrypted on-disk cache of the live lines (made on first use; cleared on logout). */
    public volatile CatalogCache catalogCache;
    /** The decoded catalog now shown; catalog is the same view under the name the catalog code uses. */
    public CatalogView catalogView;
    public CatalogView catalog;
    /** The live key the shown catalog was loaded for; catalogSourceKey is the same key. */
    public String catalogKey = "";
    public String catalogSourceKey = "";
    /** The cache's source key (CatalogCache.currentKey) the shown catalog was prepared from. */
    public String catalogCurrentKey = "";
    /** The user the shown catalog belongs to, and when it was loaded (System.currentTimeMillis()). */
    public String catalogUserId = "";
    public long catalogLoadedAt;
    public boolean catalogLoaded;
    /**
     * The key of the live catalog load now wanted. A load started under an older key (the live page
     * reopened, the user changed) publishes nothing.
     */
    public String liveKey = "";

    /** The live config download: its generation (raised per download), attempt (-1 while none runs) and status line. */
    public int liveConfigGeneration;
    public int liveConfigAttempt = -1;
    public String liveConfigStatus = "";
    /** The status line of the live page while it is shown; null otherwise. */
    public TextView liveStatusView;
    /** The channel groups the live page lists. */
    public ArrayList<ChannelGroup> liveGroups = new ArrayList<>();

    /**
     * Set while a request whose text result is handed to a consumer on the main thread is under
     * way (DispatchRunnable kind 7 clears it before handing the text on, so the consumer may start
     * the next one).
     */
    public boolean pendingFlag;

    /** The signed-in user (the phone number the session was opened with); "" when signed out. */
    public String currentUser() {
        return savedToken().isEmpty() ? "" : savedPhone();
    }

    /** Whether key is the live catalog load still wanted. */
    public boolean isActiveKey(String key) {
        return key != null && !key.isEmpty() && key.equals(liveKey);
    }

    /** Whether a parsed catalog may still be published: the activity lives and someone is signed in. */
    public boolean isCatalogUsable() {
        return !isFinishing() && !isDestroyed() && !currentUser().isEmpty();
    }

    /**
     * The catalog cache, made once. Its files live in the app's private folder and are sealed with
     * a key of the Android keystore (c_2 kind 17 = CatalogCache.loadOrCreateKey).
     */
    public CatalogCache catalogCache() {
        CatalogCache cache = catalogCache;
        if (cache == null) {
            synchronized (catalogLock) {
                cache = catalogCache;
                if (cache == null) {
                    File directory = new File(getFilesDir(), "好追");
                    directory.mkdirs();
                    cache = new CatalogCache(new File(directory, "live_catalog.bin"), new ai.onnxruntime.providers.c_2(17));
                    catalogCache = cache;
                }
            }
        }
        return cache;
    }

    /**
     * The catalog cache holding owner's lines (loaded from its sealed file when another user's were
     * in memory), as the line-quality bookkeeping (GuardedSyncTask) writes to it.
     */
    public CatalogCache catalogCache(String owner) {
        CatalogCache cache = catalogCache();
        synchronized (catalogLock) {
            cache.load(owner);
        }
        return cache;
    }

    /** Shows the live config status on the live page, if it is open. */
    public void refreshLiveStatus() {
        TextView status = liveStatusView;
        if (status == null || !status.isAttachedToWindow()) return;
        TextSetter.setTextIfChanged(status, liveConfigStatus);
    }

    /**
     * The group to open the live page on: the one the user last opened (its id is kept in
     * jalnevia_settings "live_group"), else the first; -1 when there is none.
     */
    public int preferredGroupIndex(ArrayList<ChannelGroup> groups) {
        if (groups == null || groups.isEmpty()) return -1;
        String last = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("live_group", "");
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id.equals(last)) return i;
        }
        return 0;
    }

    /**
     * The live page: the status line and the channel groups, with the preferred group selected and
     * focused. Opening a group lists its channels.
     */
    public void showChannelGroups(int preferred, ArrayList<ChannelGroup> groups) {
        liveGroups = groups == null ? new ArrayList<>() : groups;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "直播");
        title.setAccessibilityHeading(true);
        liveStatusView = addLabel(page, liveConfigStatus);
        liveStatusView.setFocusable(true);
        liveStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelGroup group : liveGroups) rows.add(group.title + "，" + group.items.size() + " 个频道");
        ListView list = new ListView(this);
        list.setContentDescription("直播频道分类");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            ChannelGroup group = liveGroups.get(position);
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putString("live_group", group.id).apply();
            showChannelList(group);
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> returnToMainMenu());
        if (rows.isEmpty()) TextSetter.setTextIfChanged(liveStatusView, liveConfigStatus.isEmpty() ? "暂无可用频道。" : liveConfigStatus);
        contentList = list;
        showPage(page, false, false);
        styleTree(page);
        if (preferred >= 0 && preferred < rows.size()) focusListItem(list, preferred);
        else requestFocusFor(liveStatusView);
    }

    /** The channels of one group; choosing one plays it. */
    public void showChannelList(ChannelGroup group) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "直播 · " + group.title);
        title.setAccessibilityHeading(true);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelItem channel : group.items) rows.add(channel.name);
        ListView list = new ListView(this);
        list.setContentDescription(group.title + "频道");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            // A catalog line is resolved to its signed play address first (openLiveChannel).
            openLiveChannel(group.items.get(position), group);
        });
        // A long press offers 播放, 选择线路 and 回看 (showChannelMenu, ChoiceClickListener3).
        list.setOnItemLongClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            showChannelMenu(group.items.get(position), group);
            return true;
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> showChannelGroups(indexOfGroup(group), liveGroups));
        if (rows.isEmpty()) addLabel(page, "这个分类暂无频道。");
        contentList = list;
        showPage(page, true, false);
        styleTree(page);
    }

    int indexOfGroup(ChannelGroup group) {
        int index = liveGroups.indexOf(group);
        return index >= 0 ? index : preferredGroupIndex(liveGroups);
    }

    // ---- 我看的: the watch records of the signed-in user, and playing one.

    /** The signed-in user's watch records, newest first as stored; empty when signed out or unreadable. */
    public ArrayList<ListenItem> listItems() {
        String user = currentUser();
        if (user.isEmpty()) return new ArrayList<>();
        try {
            return new WatchProgressStore(this, user).loadItems();
        } catch (RuntimeException unreadable) {
            return new ArrayList<>();
        }
    }

    /**
     * Plays a watch record while stillCurrent holds (the page or login it was chosen on is still
     * the current one); from a record it resumes at the stored position.
     */
    public void playItem(ListenItem item, BooleanSupplier stillCurrent, boolean resume) {
        if (item == null || !stillCurrent.getAsBoolean()) return;
        String url = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        if (url.isEmpty()) {
            showToast("这条观看记录没有可播放的地址。");
            return;
        }
        // The app's play address (/api/video/play) is resolved to the stream first (prepareItem).
        openItem(item, prepareItem(item, stillCurrent, !resume), false);
    }

    /** The status line of the video page while it is shown. */
    public TextView videoStatusView;
    /** The video page's heading: what plays (refreshPlayerUi follows videoTitle). */
    public TextView videoHeadingView;

    /**
     * The video page: plays url (with the request headers its source wants) from positionMs on the
     * video player, with 暂停/继续 and 返回 (which closes the player and runs onBack).
     */
    public void openVideoPage(String title, String url, java.util.Map<String, String> headers, int positionMs, Runnable onBack) {
        closeVideo();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        videoHeadingView = addLabel(page, title);
        videoHeadingView.setAccessibilityHeading(true);
        videoStatusView = addLabel(page, "正在加载：" + title);
        videoStatusView.setFocusable(true);
        videoStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button pause = addButton(page, "暂停");
        pause.setOnClickListener(v -> {
            PlayerHolder current = player;
            org.videolan.libvlc.MediaPlayer vlc = vlcPlayer;
            if (current == null && vlc == null) return;
            videoPaused = !videoPaused;
            // Once the compatible decoder has taken over, it is the one paused and continued.
            if (vlc == null) current.setPlayWhenReady(!videoPaused);
            else if (videoPaused) vlc.pause();
            else vlc.play();
            pause.setText(videoPaused ? "继续" : "暂停");
            TextSetter.setTextIfChanged(videoStatusView, (videoPaused ? "已暂停：" : "正在播放：") + videoTitle);
            // A switch to the compatible decoder whose load finished while paused was dropped
            // (VlcLoadTask) and the page still says it is switching: continuing takes it up again.
            if (!videoPaused && vlc == null && pendingVlcIndex < 0 && loadingVisible && loadingState.contains("切换兼容解码")
                    && shouldUseVlc()) {
                prepareVlcLoad(userAgent, currentMediaUrl, videoGeneration, currentPositionMs())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            }
        });
        // 片头片尾 of an episode, and its rule applied while it plays.
        addSkipSettingsButton(page);
        // A live channel with several lines can switch between them (showLineChooser).
        if (currentChannel != null && title.equals(currentChannel.name) && liveUrls.size() > 1) {
            addButton(page, "切换线路").setOnClickListener(v -> showLineChooser());
        }
        addButton(page, "返回").setOnClickListener(v -> {
            closeVideo();
            onBack.run();
        });
        // The progress bar and the gesture area.
        attachVideoControls(page);
        showPage(page, true, false);
        styleTree(page);
        videoGeneration++;
        videoActive = true;
        videoPaused = false;
        lastFrameTime = 0;
        frameStalled = false;
        playbackMode = 3;
        // The video player with its watchdogs, recovery and subtitle reader.
        beginVideo(title, url, headers, positionMs);
        if (shakeOrientationEnabled) startShakeDetection();
    }

    /** Closes the video player, if one is open, and leaves fullscreen. */
    public void closeVideo() {
        // The position of whichever decoder plays: the device's, or the compatible one (VLC).
        if (watchRecord != null && (player != null || vlcPlayer != null)) saveWatchRecord(watchRecord, currentPositionMs());
        watchRecord = null;
        videoActive = false;
        videoPaused = false;
        endVideo();
        if (playbackMode == 3) playbackMode = 0;
        setFullscreen(false);
        stopShakeDetection();
        videoStatusView = null;
    }

    // ---- Whether the activity is in front (onResume, onPause), the agreement dialog's 退出 and
    // the listening history file of this device.

    /**
     * True while the activity is in the foreground (between onResume and onPause). Work that ends
     * while the user is elsewhere (a paid-chat answer, PaidChatPendingController
     * isCurrentConversationActive) waits for the page to be seen instead of moving focus unseen.
     */
    public boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // What the sections do when the screen is back in front.
        onScreenResumed();
    }

    @Override
    protected void onPause() {
        resumed = false;
        onScreenPaused();
        super.onPause();
    }

    /**
     * The 退出 button of the dialog shown when the user agreement could not be read
     * (ResultHandler, DialogActionListener): the app is not used without the agreement, so it
     * closes instead of showing a screen behind the dialog.
     */
    public void handleDialogConfirm() {
        finish();
    }

    /**
     * The listening history (好听 records) kept on this device, in the app's folder beside the
     * watch history (play_history.json). PlaybackProgressStore saves the records here;
     * ListenProgressStore keeps each account's synced copy next to it and imports this file once
     * for the first account that opens it.
     */
    public static java.io.File listenRecordFile(android.content.Context context) {
        return new java.io.File(new java.io.File(context.getFilesDir(), "好追"), "listen_history.json");
    }

    // ---- The music search screen (音乐) and its search records, the song menu and what
    // it opens (lyrics, album and artist pages, info, AI analysis, share link), the album
    // page a 我听的 record reopens, and the category pages.

    // -- Search state. SearchResultUpdater / SearchTimeoutTask check these before they touch the
    // screen, so a page of an older search, or one arriving after the user left, is dropped.

    /** Screen number of the music search page (its results list is contentList). */
    public static final int MUSIC_SEARCH_SCREEN = 10;
    /** Raised with each search, so the pages and the timeout of an older one are dropped. */
    public int searchSerial;
    /** The request handle of the running search; cancelling it breaks its stream. */
    public ReaderHost activeReader;
    /** 0 while the search page shows the results of all sources (the only mode the streamed search fills). */
    public int searchSourceMode;
    /** The results tab shown; 0 is the combined results of all sources. */
    public int searchSourceIndex;
    /** The search page (input, buttons, list) while it is on screen; null before the first one. */
    public View searchPanel;
    public EditText searchBox;
    /** The results shown, in list order, and the row the user was on. */
    public ArrayList<SongInfo> searchResults = new ArrayList<>();
    public int selectedIndex;
    public boolean hasSearchResults;
    /** The words, source ("all" or one site), kind ("song", "album", ...) and page of the last search. */
    public String searchQuery = "";
    public String searchSource = "all";
    public String searchType = "song";
    public int searchPage = 1;
    /** The site said there are more pages of the last search (加载更多 is offered then). */
    public boolean hasMoreResults;
    /** How many results the last applied page left in the list. */
    public int lastCount;
    /** A detail page being read for a result (album, artist); a results page must not cover it. */
    public final CurrentLoad detailLoader = new CurrentLoad();

    /** The one piece of work of a kind that may fill the screen now; an older one finds itself replaced. */
    public static final class CurrentLoad {
        private Object current;

        public synchronized Object current() {
            return current;
        }

        public synchronized void set(Object work) {
            current = work;
        }

        /** Clears the slot, but only if work still holds it (a newer load keeps its place). */
        public synchronized void clear(Object work) {
            if (current == work) current = null;
        }
    }

    /** Whether a view is attached and shown (a page that was replaced is not). */
    public static boolean isShowing(View view) {
        return view != null && view.getParent() != null && view.isShown();
    }

    /** The key of the result at position, "" when there is none (SearchResultUpdater keeps rows by key). */
    public static String keyAt(int position, ArrayList<SongInfo> results) {
        if (results == null || position < 0 || position >= results.size() || results.get(position) == null) return "";
        SongInfo song = results.get(position);
        return song.key.isEmpty() ? ApiClient.songKey(song) : song.key;
    }

    /** Position of the result whose key is key; fallback when none has it (or the key is empty). */
    public static int indexOfKey(ArrayList<SongInfo> results, String key, int fallback) {
        if (key == null || key.isEmpty() || results == null) return fallback;
        for (int i = 0; i < results.size(); i++) {
            if (key.equals(keyAt(i, results))) return i;
        }
        return fallback;
    }

    /** The search source of an item's source: its own site when it is one, else all sources. */
    public static String searchSourceFor(String source) {
        String value = normalizeSource(source);
        return value.isEmpty() ? "all" : value;
    }

    /** What the user hears items of a source called ("歌曲", "节目", ...). */
    public static String itemLabel(String source) {
        String type = mediaTypeOf(source);
        if ("program".equals(type) || "audiobook".equals(type)) return "节目";
        if ("radio".equals(type)) return "电台";
        return "歌曲";
    }

    /** The music search page: input, 搜索, 加载更多, 搜索记录, 正在播放, 返回, and the results. */
    public void showMusicSearch() {
        LinearLayout buttons = showListScreen(MUSIC_SEARCH_SCREEN, "音乐搜索");
        currentSection = 3;
        searchSourceMode = 0;
        searchSourceIndex = 0;
        loadingMore = false;
        LinearLayout page = (LinearLayout) buttons.getParent();
        searchPanel = page;
        EditText input = new EditText(this);
        input.setHint("输入歌名、歌手或专辑");
        input.setContentDescription("音乐搜索关键词");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(searchQuery);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
            submitSearch();
            return true;
        });
        page.addView(input, 1);
        styleView(input);
        searchBox = input;
        addListButton(buttons, "搜索", v -> submitSearch());
        addListButton(buttons, "搜索类型：" + searchTypeLabel(searchType), v -> chooseSearchType((Button) v));
        addListButton(buttons, "搜索来源", v -> chooseSearchSource());
        addListButton(buttons, "加载更多", new SearchMoreListener(this));
        addListButton(buttons, "搜索记录", v -> showSearchHistory());
        addListButton(buttons, "打开分享链接", v -> promptShareLink());
        addListButton(buttons, "正在播放", v -> showNowPlaying());
        // The signed-in user's own lists: 我的歌单 (PlaylistApi) and 我听的.
        addListButton(buttons, "我的歌单", v -> {
            PlaylistApi api = getPlaylistSync();
            if (api != null) api.showPlaylistPicker(null, null);
        });
        addListButton(buttons, "我听的", v -> showListenHistory());
        addListButton(buttons, "我的收藏", v -> openFavorites(null, null));
        addListButton(buttons, "本地音频", v -> showLocalFiles(true));
        addListButton(buttons, "定时停止", v -> showSleepTimerPicker());
        addListButton(buttons, "返回", v -> {
            stopSearch();
            returnToMainMenu();
        });
        if (searchResults.isEmpty()) {
            showStatus("请输入关键词后搜索。", false);
            requestFocusFor(input);
        } else {
            showResultsPage(searchSourceIndex);
        }
    }

    /** The search typed in the box. */
    public void submitSearch() {
        String keyword = searchBox == null ? "" : searchBox.getText().toString().trim();
        if (keyword.isEmpty()) {
            showMessage("请输入搜索内容。");
            return;
        }
        resetSearchState();
        runSearch(keyword, 1, false, false, false);
    }

    public static String searchTypeLabel(String type) {
        return "album".equals(type) ? "专辑" : "歌曲";
    }

    /** 搜索类型: songs or albums. */
    public void chooseSearchType(final Button button) {
        final String[] types = {"song", "album"};
        dialogBuilder(button).setTitle("搜索类型").setItems(new String[]{"歌曲", "专辑"}, (d, which) -> {
            selectSearchType(types[which]);
            if (button != null) button.setText("搜索类型：" + searchTypeLabel(searchType));
        }).setNegativeButton("取消", null).show();
    }

    /** Sets the kind of item searched for; the next search uses it. */
    public void selectSearchType(String type) {
        searchType = type == null || type.trim().isEmpty() ? "song" : type.trim();
    }

    /** Sets the source searched ("all" or one site); the next search uses it. */
    public void selectSource(String source) {
        searchSource = source == null || source.trim().isEmpty() ? "all" : source.trim();
    }

    /** Stops the running search (its late pages are dropped). */
    public void stopSearch() {
        searchSerial++;
        ReaderHost reader = activeReader;
        activeReader = null;
        if (reader != null) reader.cancel();
    }

    /** Forgets the last search: a new one starts from its first page with an empty list. */
    public void resetSearchState() {
        stopSearch();
        searchResults = new ArrayList<>();
        selectedIndex = 0;
        hasSearchResults = false;
        hasMoreResults = false;
        searchPage = 1;
        lastCount = 0;
        loadingMore = false;
        searchSourceIndex = 0;
        searchSourceMode = 0;
    }

    /** How long the stream of a search may take before what came so far is kept (SearchTimeoutTask). */
    public static final long SEARCH_TIMEOUT_MS = 20000L;

    /**
     * Searches for keyword: page 1 streams the results of all sources (each page is shown as it
     * arrives: SearchResultUpdater), a later page (append: added to the list) reads one page.
     * quiet leaves the start unannounced; skipHistory keeps the words out of the search records.
     * When the stream fails or times out, SearchTimeoutTask keeps what came or searches again
     * without streaming.
     */
    public void runSearch(final String keyword, final int page, boolean append, boolean quiet, boolean skipHistory) {
        final String words = keyword == null ? "" : keyword.trim();
        if (words.isEmpty()) return;
        if (currentScreen != MUSIC_SEARCH_SCREEN || !isShowing(searchPanel)) showMusicSearch();
        if (searchBox != null && !words.contentEquals(searchBox.getText())) searchBox.setText(words);
        if (!skipHistory && editHistory("music", "add", words)) syncSearchHistory(false);
        stopSearch();
        final int serial = searchSerial;
        final ReaderHost reader = new ReaderHost();
        activeReader = reader;
        searchQuery = words;
        // A later page counts as read only once it is in (loadSearchPageOnce), so a failed one is asked for again.
        if (!append) searchPage = page;
        loadingMore = append;
        if (!quiet) showStatus(append ? "正在加载第" + page + "页" : "正在搜索：" + words, true);
        final String path = searchPath(words, page);
        if (append) {
            loadSearchPageOnce(serial, reader, path, page);
            return;
        }
        final boolean[] shown = {false};
        final int[] newest = {0};
        final long startedAt = focusTracker.isFirstFocus;
        final int tab = searchSourceIndex;
        mainHandler.postDelayed(() -> {
            // The stream is still open after the timeout: breaking it ends the worker below.
            if (serial == searchSerial && activeReader == reader) reader.cancel();
        }, SEARCH_TIMEOUT_MS);
        LIST_LOADER.execute(() -> {
            try {
                ApiClient.request(path, result -> {
                    // A full first page suggests more; 加载更多 reads the next one and learns it exactly.
                    // Each line holds the page so far, so the line that ends the stream counts it.
                    if (result.done) hasMoreResults = result.items.size() >= SEARCH_PAGE_SIZE;
                    mainHandler.post(new SearchResultUpdater(serial, tab, startedAt, reader, this, result, words, newest, shown));
                }, reader);
            } catch (Exception e) {
                logEvent(this, "search_stream_failed", describeError(e));
                mainHandler.post(new SearchTimeoutTask(this, serial, reader, shown, tab, startedAt, words));
            }
        });
    }

    /** Results a search page holds. */
    public static final int SEARCH_PAGE_SIZE = 30;

    /**
     * The search address of page page of words, in the kind and source chosen. All sources is the
     * search without a source (the server's own set of sites).
     */
    public String searchPath(String words, int page) {
        return "/api/music/search?q=" + ApiClient.encode(words) + ("all".equals(searchSource) ? "" : "&source=" + ApiClient.encode(searchSource))
                + "&type=" + ApiClient.encode(searchType) + "&page=" + page + "&pageSize=" + SEARCH_PAGE_SIZE;
    }

    /** A later page of the last search (加载更多): searchPage + 1 added to the list. */
    public void loadSearchPage(int page, boolean append) {
        if (loadingMore) return;
        runSearch(searchQuery, page, append, false, true);
    }

    /** Reads one page of a search without streaming and adds it to (or, for page 1, puts it in) the list. */
    void loadSearchPageOnce(final int serial, final ReaderHost reader, final String path, final int page) {
        final String token = savedToken();
        LIST_LOADER.execute(() -> {
            SearchResponseParser.SearchPage result = null;
            Exception failure = null;
            boolean hasMore = false;
            try {
                // One whole body (stream=0): parsed as a complete page.
                JSONObject response = ApiClient.request("GET", path + "&stream=0", null, token, 20);
                result = SearchResponseParser.parseSearchPage(page, response.toString(), false);
                hasMore = response.has("hasMore") ? response.optBoolean("hasMore") : result.items.size() >= SEARCH_PAGE_SIZE;
            } catch (Exception e) {
                failure = e;
            }
            final SearchResponseParser.SearchPage loaded = result;
            final Exception error = failure;
            final boolean more = hasMore;
            mainHandler.post(() -> {
                if (serial != searchSerial || activeReader != reader || isFinishing() || isDestroyed()) return;
                loadingMore = false;
                if (error == null) hasMoreResults = more;
                if (error != null || loaded == null) {
                    showStatus("搜索失败：" + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                int before = searchResults.size();
                if (page <= 1) searchResults = new ArrayList<>();
                for (SongInfo song : loaded.items) {
                    if (indexOfKey(searchResults, keyAt(0, single(song)), -1) < 0) searchResults.add(song);
                }
                hasSearchResults = !searchResults.isEmpty();
                searchPage = page;
                lastCount = searchResults.size();
                if (page > 1) selectedIndex = Math.min(before, Math.max(0, searchResults.size() - 1));
                if (searchResults.isEmpty()) {
                    showNoResults(searchQuery);
                    return;
                }
                showResultsPage(searchSourceIndex);
                int added = searchResults.size() - (page <= 1 ? 0 : before);
                showStatus(page <= 1 ? "找到" + searchResults.size() + "条结果" : added > 0 ? "又加载了" + added + "条" : "已经没有更多结果", true);
                if (page > 1 && added > 0) focusListItem(contentList, before);
            });
        });
    }

    static ArrayList<SongInfo> single(SongInfo song) {
        ArrayList<SongInfo> list = new ArrayList<>();
        list.add(song);
        return list;
    }

    /** The stream of a search failed or timed out with nothing shown: the same search once more, read in one piece. */
    public void fallbackSearch(String query) {
        if (query == null || !query.equals(searchQuery)) return;
        ReaderHost reader = new ReaderHost();
        activeReader = reader;
        String path = searchPath(query, 1);
        loadSearchPageOnce(searchSerial, reader, path, 1);
    }

    /** The search input gives way to the results: the keyboard closes, the list takes the focus. */
    public void hideSearchInput() {
        EditText input = searchBox;
        if (input == null) return;
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /** Names the results tab in the title line (all sources, or the searched site). */
    public void refreshTabs() {
        if (listTitleView == null || currentScreen != MUSIC_SEARCH_SCREEN) return;
        String site = "all".equals(searchSource) ? "全部来源" : CryptoUtil.sourceDisplayName(searchSource);
        TextSetter.setTextIfChanged(listTitleView, "音乐搜索：" + site);
    }

    /** Draws the results in the list: a tap plays (or opens) the item, a long press opens its menu. */
    public void showResultsPage(int tab) {
        searchSourceIndex = tab;
        final ListView list = contentList;
        if (list == null || currentScreen != MUSIC_SEARCH_SCREEN) return;
        ArrayList<String> labels = new ArrayList<>();
        for (SongInfo song : searchResults) labels.add(song.title);
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setContentDescription("搜索结果，共" + searchResults.size() + "项");
        list.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            openSongAt(this, position);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            showSongMenu(position);
            return true;
        });
        if (!searchResults.isEmpty()) focusListItem(list, Math.max(0, Math.min(selectedIndex, searchResults.size() - 1)));
    }

    /** A finished search without results: says so and leaves the focus in the search box. */
    public void showNoResults(String keyword) {
        if (contentList != null) contentList.setAdapter(new ListRowAdapter(this, this, new ArrayList<>(), false));
        showStatus("没有找到“" + orDefault(keyword, "") + "”的结果。", true);
        if (searchBox != null) requestFocusFor(searchBox);
    }

    // -- Search records (the "music" scope of SearchHistorySync)

    /** Whose search records are shown: the signed-in user id ("guest" when signed out). Dialogs check it is unchanged. */
    public String currentUserKey() {
        return AccountStore.currentUserId(this);
    }

    /** The search records store of the signed-in user. */
    public SearchHistorySync getSearchHistory() {
        return new SearchHistorySync(getSharedPreferences("jalnevia_settings", MODE_PRIVATE), currentUserKey());
    }

    /** The search records of a scope, newest first; empty when they cannot be read. */
    public ArrayList<String> loadHistory(String scope) {
        try {
            SearchHistorySync history = getSearchHistory();
            synchronized (SearchHistorySync.lock) {
                return SearchHistorySync.loadKeywords(scope, history.readState());
            }
        } catch (Exception e) {
            showToast("搜索记录暂时无法读取。");
            return new ArrayList<>();
        }
    }

    /**
     * Sends the queued changes of the search records to the server (/api/search-history/sync)
     * and stores its answer; the records list refreshes when it changed. announce says the result.
     */
    public void syncSearchHistory(final boolean announce) {
        final String token = savedToken();
        final String owner = currentUserKey();
        if (token.isEmpty() || owner.isEmpty()) return;
        LIST_LOADER.execute(() -> {
            String message;
            boolean changed = false;
            try {
                SearchHistorySync history = getSearchHistory();
                JSONObject body = history.takePendingOperations();
                JSONObject response = ApiClient.request("POST", "/api/search-history/sync", body, token, 20);
                changed = history.applySyncResponse(body, response, () -> owner.equals(currentUserKey()));
                message = "搜索记录已同步。";
            } catch (Exception e) {
                message = "搜索记录同步失败：" + describeError(e);
            }
            final boolean refresh = changed;
            final String text = message;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || !owner.equals(currentUserKey())) return;
                if (refresh) refreshHistoryList();
                if (announce) showToast(text);
            });
        });
    }

    /** The list of the open search records dialog and the rows it shows; null while none is open. */
    public ListView historyListView;
    public ArrayList<String> historyRows;

    /** Fills list with the music search records (rows is what its listeners read by position). */
    public void refreshHistoryList(ListView list, ArrayList rows) {
        if (list == null || rows == null) return;
        historyListView = list;
        historyRows = rows;
        ArrayList<String> records = loadHistory("music");
        rows.clear();
        rows.addAll(records);
        ArrayList<String> labels = new ArrayList<>(records);
        if (labels.isEmpty()) labels.add("暂无搜索记录");
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setContentDescription("搜索记录，共" + records.size() + "条");
    }

    /** Refills the open search records dialog, if one is open. */
    public void refreshHistoryList() {
        refreshHistoryList(historyListView, historyRows);
    }

    /** After the records changed: the open list is refilled; sync also sends the change to the server. */
    public void refreshSearchUi(boolean sync) {
        refreshHistoryList();
        if (sync) syncSearchHistory(false);
    }

    /** The records were cleared: the search box and the open records list are emptied. */
    public void clearSearchViews() {
        if (historyRows != null) historyRows.clear();
        refreshHistoryList();
        if (searchBox != null) searchBox.setText("");
    }

    /** The search records dialog: a tap searches the words again, a long press deletes or batch-edits. */
    public void showSearchHistory() {
        final String owner = currentUserKey();
        ListView list = new ListView(this);
        final ArrayList<String> rows = new ArrayList<>();
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "音乐搜索记录";
        builder.view = list;
        final AppDialog dialog = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "关闭", null, builder);
        refreshHistoryList(list, rows);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= rows.size() || !owner.equals(currentUserKey())) return;
            String words = rows.get(position);
            dialog.dismiss();
            resetSearchState();
            runSearch(words, 1, false, false, false);
        });
        list.setOnItemLongClickListener(new SearchRecordLongClickListener(this, owner, rows, list, dialog));
        dialog.show();
        styleDialog(dialog);
        syncSearchHistory(false);
    }

    /** Styles a dialog of the app's own (AppDialog): its buttons and text follow the theme. */
    public void styleDialog(AppDialog dialog) {
        if (dialog == null) return;
        for (Button button : dialog.buttons) if (button != null) applyButtonTheme(button);
        if (dialog.messageView != null) applyTextTheme(dialog.messageView);
        if (dialog.panel != null) styleTree(dialog.panel);
    }

    // -- The song menu: what a long press on a song offers; SongMenuClickListener runs the choice.

    /** The list the song menu's positions refer to: the search results on the search page, else the list open. */
    public ArrayList<SongInfo> menuList() {
        return currentScreen == MUSIC_SEARCH_SCREEN ? searchResults : playlist;
    }

    /** The menu of the item at position of the shown list. */
    public void showSongMenu(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        // A page the menu opens (lyrics) goes back here.
        songMenuScreen = currentScreen;
        songMenuTitle = currentScreen == 11 && listTitleView != null ? String.valueOf(listTitleView.getText()) : "";
        ArrayList<Integer> codes = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        boolean container = isCollection(song) || isAlbum(song) || isArtist(song);
        if (container) {
            addMenuEntry(codes, labels, 2, "打开");
            addMenuEntry(codes, labels, 15, "收藏");
        } else {
            addMenuEntry(codes, labels, 1, "播放");
            addMenuEntry(codes, labels, 10, "下一首播放");
            addMenuEntry(codes, labels, 3, isAudioBusSource(song.source) ? "节目简介" : "歌词");
            addMenuEntry(codes, labels, 4, "查看专辑");
            addMenuEntry(codes, labels, 7, "查看歌手");
            addMenuEntry(codes, labels, 16, "收藏专辑");
            addMenuEntry(codes, labels, 8, "AI分析");
            addMenuEntry(codes, labels, 13, "下载");
            addMenuEntry(codes, labels, 14, "选择品质下载");
            addMenuEntry(codes, labels, 24, "加入歌单");
        }
        addMenuEntry(codes, labels, 5, "详细信息");
        addMenuEntry(codes, labels, 11, "复制信息");
        if (isPlaylistOpen() && currentScreen == 11) {
            addMenuEntry(codes, labels, 22, "移出本歌单");
            addMenuEntry(codes, labels, 26, "批量移出");
            addMenuEntry(codes, labels, 27, "调整顺序");
        } else if (currentScreen == 11 && !playlist.isEmpty()) {
            addMenuEntry(codes, labels, 23, "本页批量加入歌单");
        }
        // 报告问题 asks first (confirmSongAction), then runs as the other entries do.
        if (!container) addMenuEntry(codes, labels, 17, "报告问题");
        addMenuEntry(codes, labels, 6, "正在播放");
        final SongMenuClickListener runner = new SongMenuClickListener(this, codes, song, position);
        new AlertDialog.Builder(this)
                .setTitle(PlaybackQueue.describeSong(song))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    SongAction ask = which >= 0 && which < codes.size() ? songActionFor(codes.get(which), song) : null;
                    if (ask != null) confirmSongAction(song, ask);
                    else runner.onClick(d, which);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The screen (and song list title) the song menu was opened on. */
    public int songMenuScreen;
    public String songMenuTitle = "";

    static void addMenuEntry(ArrayList<Integer> codes, ArrayList<String> labels, int code, String label) {
        codes.add(code);
        labels.add(label);
    }

    /** Plays the item at position of the list the menu came from; that list becomes the queue's. */
    public void playAt(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (list != playlist && isPlayable(song)) {
            // Search results become the queue; entries that only open a list (albums, artists) are left out.
            ArrayList<SongInfo> playable = new ArrayList<>();
            for (SongInfo item : list) if (isPlayable(item)) playable.add(item);
            playlist = playable;
            playlistSize = playlist.size();
            playType = searchType;
        }
        playSong(null, song, true, true);
    }

    /** A tap on a row: a list entry (album, collection, artist) opens, anything else plays. */
    public static void openSongAt(MainActivity activity, int position) {
        ArrayList<SongInfo> list = activity.menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (isArtist(song)) activity.openDetail(song);
        else if (isCollection(song) || isAlbum(song)) activity.openCollection(song);
        else activity.playAt(position);
    }

    /** 下一首播放: the item goes right after the one playing in the queue. */
    public void playNextAt(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (!isPlayable(song)) {
            showMessage("这一项不能直接播放。");
            return;
        }
        PlaybackCallback queue = playback;
        if (queue == null || queue.songs.isEmpty()) {
            playAt(position);
            return;
        }
        ArrayList<SongInfo> songs = new ArrayList<>(queue.songs);
        int existing = indexInList(songs, song);
        int current = Math.max(0, Math.min(playIndex, songs.size() - 1));
        if (existing == current) {
            showMessage("这一项正在播放。");
            return;
        }
        if (existing >= 0) {
            songs.remove(existing);
            if (existing < current) current--;
        }
        songs.add(current + 1, song);
        PlaybackCallback next = new PlaybackCallback(songs, current, queue.source, queue.type, queue.kind, queue.page,
                songs.size(), queue.album, songs.size(), songs.size(), 1, true);
        next.personalPlaylistId = queue.personalPlaylistId;
        next.personalPlaylistName = queue.personalPlaylistName;
        setQueue(next, current);
        // The service plays the queue it was handed: it gets the new one at the item and place it is at.
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) {
            startPlaybackAt(current, Math.max(0, PlaybackKeepAliveService.currentPosition()));
        }
        showMessage("已添加为下一首：" + PlaybackQueue.describeSong(song));
    }

    public static String kindOf(SongInfo song) {
        return song == null ? "" : ApiClient.firstNonBlank(song.resultType, song.kind, song.type).toLowerCase(java.util.Locale.ROOT);
    }

    /** A list entry that holds songs (playlist, collection, radio list), not an album. */
    public static boolean isCollection(SongInfo song) {
        String kind = kindOf(song);
        return kind.equals("playlist") || kind.equals("collection") || kind.equals("list") || kind.equals("radio")
                || kind.equals("toplist") || kind.equals("category");
    }

    public static boolean isAlbum(SongInfo song) {
        return "album".equals(kindOf(song));
    }

    public static boolean isArtist(SongInfo song) {
        String kind = kindOf(song);
        return kind.equals("artist") || kind.equals("singer") || kind.equals("user");
    }

    /** Opens a list entry (album, collection) on the song list, page by page. */
    public void openCollection(SongInfo entry) {
        if (entry == null) return;
        // A fresh open, even of the album already shown: the list starts again at its first page.
        currentAlbum = null;
        loadAlbumPage(entry, 1, false, null);
    }

    /** A long press on a row of the song list now shown opens the song menu of that row. */
    public void enableSongMenu() {
        ListView list = contentList;
        if (list == null || currentScreen != 11) return;
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= playlist.size()) return false;
            showSongMenu(position);
            return true;
        });
    }

    /** The album page of an album entry. */
    public void openAlbumPage(SongInfo album) {
        openCollection(album);
    }

    /** The album a song belongs to, as a list entry; null when the song names none. */
    public static SongInfo albumOf(SongInfo song) {
        if (song == null) return null;
        String id = ApiClient.firstNonBlank(song.albumId, song.albumMid);
        if (id.isEmpty()) return null;
        SongInfo album = new SongInfo();
        album.source = ApiClient.firstNonBlank(song.albumSource, song.source);
        album.id = id;
        album.albumId = song.albumId;
        album.albumMid = song.albumMid;
        album.title = ApiClient.firstNonBlank(song.albumName, song.album, "专辑");
        album.name = album.title;
        album.artist = song.artist;
        album.singer = ApiClient.firstNonBlank(song.singer, song.artist);
        album.kind = "album";
        album.resultType = "album";
        return album;
    }

    /** 查看专辑 of a song: its album's songs, or a message when the song names no album. */
    public static void openAlbum(MainActivity activity, SongInfo song) {
        SongInfo album = albumOf(song);
        if (album == null) {
            activity.showMessage("这首歌没有专辑信息。");
            return;
        }
        activity.openAlbumPage(album);
    }

    /** A copy of an item reduced to the song itself, as artist pages and playlists take it. */
    public static SongInfo toBaseSong(SongInfo song) {
        SongInfo base = new SongInfo();
        if (song == null) return base;
        fieldsFromJson(base, songJson(song));
        if (base.kind.isEmpty()) base.kind = "song";
        return base;
    }

    /** The copy of a song a personal playlist stores. */
    public static SongInfo playlistCopyOf(SongInfo song) {
        SongInfo copy = toBaseSong(song);
        copy.playable = song != null && song.playable;
        return copy;
    }

    static JSONObject songJson(SongInfo song) {
        try {
            return fieldsToJson(song);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    /** An artist entry (search result) opens its page: the artist's latest works. */
    public void openDetail(SongInfo song) {
        if (song == null) return;
        if (isArtist(song)) {
            openArtistPage(song);
            return;
        }
        if (isCollection(song) || isAlbum(song)) {
            openCollection(song);
            return;
        }
        showSongInfo(this, song);
    }

    /**
     * The artist's page: their newest works (LatestWorksLoader) where the source has such a list,
     * else the songs a search by the artist's name finds there.
     */
    public void openArtistPage(SongInfo song) {
        // Where the site has artist pages, 查看歌手 offers the artist's menu (showArtistMenu:
        // 歌曲 as below, 专辑, 相似歌手, 详细资料); without an artist id the songs are searched by name.
        ArtistInfo artist = artistInfoOf(song);
        if (ApiClient.hasArtistPage(song.source) && !artist.id.isEmpty()) {
            showArtistMenu(artist);
            return;
        }
        final SongInfo item = new SongInfo();
        item.source = song.source;
        item.kind = isArtist(song) && !kindOf(song).equals("singer") ? kindOf(song) : "artist";
        item.section = "songs";
        item.id = ApiClient.artistId(song);
        item.singerId = song.singerId;
        item.singerMid = song.singerMid;
        item.userId = song.userId;
        final String name = ApiClient.firstNonBlank(song.singer, song.artist, song.author, song.title);
        item.title = name;
        item.artist = name;
        if (LatestWorksLoader.isLatestWorksRequest(item) && !ApiClient.sectionId(item).isEmpty()) {
            openLoadedList("歌手：" + name, item, () -> LatestWorksLoader.loadLatestWorks(item, 1, 30));
        } else {
            openLoadedList("歌手：" + name, item, () -> ApiClient.searchArtistSongs(name, song.source, "song", 1, 30));
        }
    }

    /** The 声音巴士 anchor of a program: the anchor's programs. */
    public void openProgramHost(SongInfo song) {
        final String name = ApiClient.firstNonBlank(song.author, song.artist, song.singer);
        if (name.isEmpty()) {
            showProgramInfo(song);
            return;
        }
        SongInfo host = new SongInfo();
        host.source = song.source;
        host.kind = "user";
        host.title = name;
        openLoadedList("主播：" + name, host, () -> ApiClient.searchArtistSongs(name, song.source, "program", 1, 30));
    }

    /**
     * Opens a song list screen titled title whose songs load reads off the main thread; entry is
     * the list's own item (kept as currentAlbum).
     */
    public void openLoadedList(String title, final SongInfo entry, final java.util.concurrent.Callable<TrackListResult> load) {
        ++songListRequestId;
        currentAlbum = entry;
        currentAlbumId = entry == null ? "" : entry.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        pendingResume = null;
        showSongListPage(title);
        enableSongMenu();
        playlist = new ArrayList<>();
        playlistSize = 0;
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        setBusy(true);
        final int request = songListRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            Exception failure = null;
            try {
                result = load.call();
            } catch (Exception e) {
                failure = e;
            }
            final TrackListResult loaded = result;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != songListRequestId || generation != musicGeneration) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null) {
                    refreshPlaylist(false);
                    showStatus("读取失败：" + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                playlist = new ArrayList<>(loaded.songs);
                playlistSize = playlist.size();
                listReady = true;
                refreshPlaylist(true);
            });
        });
    }

    /** 详细信息: title, artist, album, source and length in a dialog the screen reader reads. */
    public static void showSongInfo(MainActivity activity, SongInfo song) {
        if (song == null) return;
        activity.showMessageDialog("详细信息", describeSongInfo(song));
    }

    public static String describeSongInfo(SongInfo song) {
        StringBuilder text = new StringBuilder();
        text.append("名称：").append(orDefault(ApiClient.firstNonBlank(song.title, song.name), "未命名"));
        String artist = ApiClient.firstNonBlank(song.artist, song.singer, song.author);
        if (!artist.isEmpty()) text.append("\n歌手：").append(artist);
        String album = ApiClient.firstNonBlank(song.albumName, song.album);
        if (!album.isEmpty()) text.append("\n专辑：").append(album);
        if (!song.source.isEmpty()) text.append("\n来源：").append(CryptoUtil.sourceDisplayName(song.source));
        if (song.durationSec > 0) text.append("\n时长：").append(formatTime(song.durationSec * 1000));
        if (!song.intro.trim().isEmpty()) text.append("\n简介：").append(song.intro.trim());
        String link = ApiClient.firstNonBlank(song.sourceLink, song.link);
        if (!link.isEmpty()) text.append("\n链接：").append(link);
        return text.toString();
    }

    /** 复制信息: the item's details to the clipboard. */
    public static void copySongInfo(MainActivity activity, SongInfo song) {
        if (song == null) return;
        activity.copyToClipboard("歌曲信息", describeSongInfo(song), null);
    }

    /** A program's introduction (声音巴士 programs have no lyrics). */
    public void showProgramInfo(SongInfo song) {
        if (song == null) return;
        String intro = song.intro.trim();
        showMessageDialog("节目简介", PlaybackQueue.describeSong(song) + "\n" + (intro.isEmpty() ? "这个节目没有简介。" : intro));
    }

    // -- The lyrics page (screen 13; SongLyricsTask fills lyricsView)

    /** What the detail page shows (3 the lyrics). */
    public int detailMode;
    public String lyricsTitle = "";
    /** The lines container of the lyrics page; null when none is shown. */
    public LinearLayout lyricsContainer;

    public int panelColor() {
        return blackWhiteMode ? 0xff111111 : 0xffffffff;
    }

    public int borderColor() {
        return blackWhiteMode ? 0xffffffff : 0xffc9ced8;
    }

    /** A rounded panel of color fill with a strokeDp wide border. */
    public android.graphics.drawable.Drawable roundedBackground(int fill, int border, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(Math.max(0, strokeDp)), border);
        return shape;
    }

    /**
     * Shows text in container as one readable text view (the lyrics page's lyricsView), in the
     * theme's text colour; the screen reader reads it line by line.
     */
    public void showTextLines(LinearLayout container, String text) {
        if (container == null) return;
        container.removeAllViews();
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setFocusable(true);
        view.setLineSpacing(0, 1.2f);
        applyTextTheme(view);
        showText(view, text);
        container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (container == lyricsContainer) lyricsView = view;
    }

    /**
     * Adds 返回 under a detail page built by a caller (section 3 is music): it goes back to the
     * list the page was opened from.
     */
    public void attachPage(LinearLayout page, int section) {
        // The menu that opened the page already moved currentScreen on: where it was opened counts.
        final int fromScreen = songMenuScreen;
        final String fromTitle = songMenuTitle;
        currentSection = section;
        screenSession.next();
        contentList = null;
        Button back = new Button(this);
        back.setText("返回");
        applyButtonTheme(back);
        back.setOnClickListener(v -> {
            lyricsContainer = null;
            lyricsView = null;
            lyricsSong = null;
            if (fromScreen == MUSIC_SEARCH_SCREEN) showMusicSearch();
            else if (fromScreen == 11) {
                // The rebuilt page's status line tells the count again: an album's by page, else the list's.
                if (currentAlbum != null && personalPlaylistId.isEmpty()) {
                    showAlbumPage(fromTitle);
                    updateListView(true);
                    showStatus(listDescription(), true);
                } else reopenSongList(fromTitle);
            } else if (fromScreen == 12) showNowPlaying();
            else returnToMainMenu();
        });
        page.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
    }

    /** Says that something is being read; the page's own text shows the result when it comes. */
    public void showLoading(String text) {
        announce(text);
    }

    /** Raised for each detail read (作品资料), so only the latest one shows its result. */
    public int detailRequestSeq;

    /** A new detail read: its number (LanrenDetailTask compares it). */
    public int pageGeneration() {
        return ++detailRequestSeq;
    }

    /** The 懒人 work id of an item ("" when it is none). */
    public static String lanrenId(SongInfo song) {
        if (song == null || !"lanren".equals(normalizeSource(song.source))) return "";
        return ApiClient.firstNonBlank(song.albumId, song.id);
    }

    /** A list entry the catalog opens by id (for example 相关推荐 lr_related_<id>). */
    public static SongInfo collectionEntry(String id, String title) {
        SongInfo entry = new SongInfo();
        entry.id = id == null ? "" : id;
        entry.title = title == null ? "" : title;
        entry.name = entry.title;
        entry.source = "lanren";
        entry.kind = "collection";
        entry.resultType = "collection";
        return entry;
    }

    /** Whether the song list shows a personal playlist (its client is activeSync). */
    public boolean isPlaylistOpen() {
        return !personalPlaylistId.isEmpty() && activeSync != null && currentScreen == 11;
    }

    // -- Downloads from the song menu

    /** One song as a download item. */
    public static DownloadCallback toDownloadItem(SongInfo song, int index, int count, String quality) {
        DownloadCallback track = new DownloadCallback();
        track.title = ApiClient.firstNonBlank(song.title, song.name);
        track.name = track.title;
        track.artist = ApiClient.firstNonBlank(song.artist, song.singer);
        track.albumTitle = ApiClient.firstNonBlank(song.albumName, song.album);
        // An audio file is named from series (DownloadStore.buildDisplayTitle): the song's own title.
        track.series = track.title;
        track.source = song.source;
        track.provider = song.provider;
        track.mediaType = mediaTypeOf(song.source);
        track.sourceUrl = ApiClient.firstNonBlank(song.playUrl, song.url, song.mediaUrl, song.link);
        track.playUrl = ApiClient.firstNonBlank(song.playUrl, song.url, song.mediaUrl);
        track.trackKey = ApiClient.songKey(song);
        track.quality = quality == null ? "" : quality;
        track.episodeIndex = index;
        track.position = index;
        track.batchSize = count;
        return track;
    }

    /** 下载 a song; chooseQuality first offers the qualities its source has. */
    public void downloadSong(final SongInfo song, boolean chooseQuality) {
        if (song == null || !isPlayable(song)) {
            showMessage("这一项不能下载。");
            return;
        }
        ArrayList<SongInfo> one = single(song);
        if (chooseQuality) showPickDialog(song, new BatchQualityCallback(this, one));
        else startBatchDownload(one, null, null);
    }

    /** The qualities a song offers, for a picker (SongInfo.qualities as the search gave them). */
    public static ArrayList<QualityOption> defaultQualities(SongInfo song) {
        return song == null ? new ArrayList<>() : new ArrayList<>(song.qualities);
    }

    /** Hands the qualities of song to callback (which picks one and goes on). */
    public void showPickDialog(SongInfo song, QualityListCallback callback) {
        if (callback == null) return;
        callback.onQualities(defaultQualities(song));
    }

    /** What hears the qualities of an item (QualityPickerCallback, BatchQualityCallback). */
    public interface QualityListCallback {
        void onQualities(ArrayList<QualityOption> options);
    }

    /** Downloads songs as one batch at quality (null: each at its default); label names the batch when given. */
    public void startBatchDownload(ArrayList songs, QualityOption quality, String label) {
        ArrayList<DownloadCallback> tracks = new ArrayList<>();
        for (Object item : songs) {
            if (!(item instanceof SongInfo) || !isPlayable((SongInfo) item)) continue;
            SongInfo song = (SongInfo) item;
            // The service checks and the file is verified by the quality's name (its label), as the site lists it.
            DownloadCallback track = toDownloadItem(song, tracks.size(), songs.size(), quality == null ? "" : quality.label);
            if (quality != null && !quality.url.isEmpty() && songs.size() == 1) {
                track.playUrl = quality.url;
                track.sourceUrl = quality.url;
            }
            if (label != null && !label.isEmpty()) track.series = label;
            tracks.add(track);
        }
        if (tracks.isEmpty()) {
            showMessage("没有可下载的歌曲。");
            return;
        }
        startDownloads(tracks);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // -- Favourites and reports from the song menu

    /**
     * 收藏: adds an album to the signed-in user's music favourites (POST /api/my-favorites). With
     * ofSong the album of the song is meant; otherwise the entry itself is the album or list.
     */
    public void saveToLibrary(SongInfo song, boolean ofSong) {
        SongInfo album = ofSong ? albumOf(song) : song;
        if (album == null) {
            showMessage("这首歌没有专辑信息，无法收藏。");
            return;
        }
        // 我的收藏 adds it as its pending action and opens on the type it joins.
        openFavorites(album, null);
    }

    /**
     * 报告问题 of an item that does not play or shows wrong details: recorded in the diagnostic
     * log with what identifies it, so the next diagnostic upload carries it.
     */
    public static void reportSong(MainActivity activity, SongInfo song) {
        if (song == null) return;
        logEvent(activity, "song_report", "source=" + normalizeSource(song.source) + ", key=" + ApiClient.songKey(song)
                + ", title=" + truncate(120, PlaybackQueue.describeSong(song)));
        activity.showMessage("已记录这首歌的问题，诊断日志上传时会一并发送。");
    }

    // -- Music-source accounts: the account chosen for a source, whose cookie later requests send

    /**
     * An account was chosen in the list a source login offered: its id and the session's cookies
     * are kept for the source (tag), the dialog closes and the button names the account.
     */
    public static void applyAccountChoice(MainActivity activity, String title, String subtitle, String tag, String userId,
            AppDialog dialog, Button button, CryptoUtil.CookieSession session) {
        String source = normalizeSource(tag);
        if (source.isEmpty() || userId == null || userId.isEmpty()) {
            activity.showMessage("账号信息不完整，请重新登录。");
            return;
        }
        StringBuilder cookie = new StringBuilder();
        if (session != null) {
            synchronized (session.cookies) {
                for (java.util.Map.Entry<String, String> entry : session.cookies.entrySet()) {
                    if (cookie.length() > 0) cookie.append("; ");
                    cookie.append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
        }
        activity.getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .putString("music_account_" + source, userId)
                .putString("music_cookie_" + source, cookie.toString())
                .apply();
        if (dialog != null) dialog.dismiss();
        String label = orDefault(title, CryptoUtil.sourceDisplayName(source)) + (isBlank(subtitle) ? "" : "：" + subtitle.trim());
        if (button != null) button.setText(label);
        activity.showMessage("已选择账号：" + label);
    }

    /** The cookie of the account chosen for the song's source ("" when none); host may cancel the read. */
    public String fetchMusicCookie(SongInfo song, ReaderHost host, int timeoutSeconds) throws java.io.IOException {
        if (host != null) host.checkCancelled();
        if (song == null) return "";
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE)
                .getString("music_cookie_" + normalizeSource(song.source), "");
    }

    // -- AI analysis (AiAnalysisTask)

    /** The running analysis and the request handle it reads through; null when none runs. */
    public AiAnalysisTask aiAnalysisTask;
    public ReaderHost aiAnalysisTarget;
    /** Raised for each analysis asked for, so only the latest one shows its answer. */
    public int aiAnalysisRequestId;
    /** The "submitted" dialog of the running analysis. */
    public AlertDialog aiAnalysisDialog;

    /** Stops the running analysis: its request breaks and its answer is dropped. */
    public void stopAiAnalysis() {
        AiAnalysisTask task = aiAnalysisTask;
        ReaderHost target = aiAnalysisTarget;
        aiAnalysisTask = null;
        aiAnalysisTarget = null;
        if (target != null) target.cancel();
        if (task != null) task.cancel(true);
    }

    public void closeAiDialog() {
        AlertDialog dialog = aiAnalysisDialog;
        aiAnalysisDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** The analysis ended (or was stopped): the "submitted" dialog goes, the status line says whether one still runs. */
    public void refreshAiAnalysisState() {
        if (aiAnalysisTask == null) closeAiDialog();
        if (statusView != null && currentScreen == MUSIC_SEARCH_SCREEN) {
            TextSetter.setTextIfChanged(statusView, aiAnalysisTask == null ? "" : "AI分析进行中");
        }
    }

    /** The engine that reads texts aloud (AI analysis); made on first use. */
    public SpeechEngine readAloudEngine;
    public Button readAloudButton;

    /** 语音朗读 / 停止朗读: reads text aloud, or stops the reading that runs. */
    public void toggleReadAloud(String text, final Button button) {
        if (readAloudEngine == null) readAloudEngine = new SpeechEngine(this, this::showToast, false);
        if (readAloudButton == button && button != null && "停止朗读".contentEquals(button.getText())) {
            readAloudEngine.stopSpeech();
            button.setText("语音朗读");
            readAloudButton = null;
            return;
        }
        if (readAloudButton != null && readAloudButton != button) readAloudButton.setText("语音朗读");
        readAloudButton = button;
        if (button != null) button.setText("停止朗读");
        readAloudEngine.speak(text, () -> mainHandler.post(() -> {
            if (button != null && readAloudButton == button) {
                button.setText("语音朗读");
                readAloudButton = null;
            }
        }), null);
    }

    // -- Share links: a music share address opens what it names

    /** Raised for each share link read, so only the latest one opens. */
    public long shareRequestId;

    /** Reads a share address the user gave (/api/music/share) and opens the song it names. */
    public void openShareLink(String url) {
        if (isBlank(url)) {
            showMessage("请输入分享链接。");
            return;
        }
        shareRequestId = SessionManager.generation;
        new ShareLinkTask(musicGeneration, shareRequestId, this, url.trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A canonical share address (ApiClient.parseMusicShare knows it): its song plays, titled with the name the server gave. */
    public void openMusicShare(String shareUrl, String name) {
        SongInfo song = ApiClient.parseMusicShare(shareUrl);
        if (song == null) {
            showMessage("分享链接没有返回有效的音乐内容。");
            return;
        }
        song.kind = "song";
        song.title = orDefault(name, "分享的歌曲");
        song.playable = true;
        playSong(null, song, true, true);
    }

    /** 分享链接: asks for a share address and opens it. */
    public void promptShareLink() {
        final EditText input = new EditText(this);
        input.setHint("粘贴音乐分享链接");
        input.setSingleLine(true);
        styleView(input);
        dialogBuilder(searchBox).setTitle("打开分享链接").setView(input)
                .setPositiveButton("打开", (d, w) -> openShareLink(input.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    // -- Sleep timer

    /** When the sleep timer stops the audio (elapsedRealtime ms); 0 when it is off. */
    public long sleepTimerEndsAt;

    /** The service took a sleep timer of durationMs (0 turned it off). */
    public void onSleepTimerChanged(long durationMs) {
        sleepTimerEndsAt = durationMs > 0 ? android.os.SystemClock.elapsedRealtime() + durationMs : 0L;
    }

    public static final long[] SLEEP_TIMER_DURATIONS = {0L, 15 * 60000L, 30 * 60000L, 45 * 60000L, 60 * 60000L, 90 * 60000L};

    /** 定时停止: the choice of durations (关闭 first); SleepTimerClickListener hands it to the service. */
    public void showSleepTimerPicker() {
        String[] labels = new String[SLEEP_TIMER_DURATIONS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = SLEEP_TIMER_DURATIONS[i] == 0 ? "关闭定时" : SLEEP_TIMER_DURATIONS[i] / 60000L + " 分钟";
        String title = "定时停止";
        if (sleepTimerEndsAt > 0) {
            long left = sleepTimerEndsAt - android.os.SystemClock.elapsedRealtime();
            if (left > 0) title += "（剩余约" + Math.max(1, left / 60000L) + "分钟）";
        }
        dialogBuilder(getCurrentFocus()).setTitle(title)
                .setItems(labels, new SleepTimerClickListener(this, SLEEP_TIMER_DURATIONS))
                .setNegativeButton("取消", null).show();
    }

    // -- Listening records reported while something plays (ListenStateCheckTask)

    /** Held while the signed-in account is checked and while the player's record is written. */
    public final Object accountLock = new Object();
    public final Object playerLock = new Object();

    /**
     * Writes the listening record of song now (the service saves the progress of what plays) and
     * has 我听的 show it.
     */
    public void reportListen(SongInfo song) {
        if (song == null) return;
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service != null && ApiClient.songKey(song).equals(ApiClient.songKey(service.currentSong()))) service.saveProgress(true);
        mainHandler.post(() -> {
            listenHistory.refresh();
            refreshListenPage();
        });
    }

    // -- Album pages with paging (the song list of an album read page by page; 有声专辑 by episode)

    /** What the open album's pages say: pages, items per page, total items (known or not). */
    public int pageCount;
    public int episodesPerPage;
    public int episodeCount;
    public boolean episodeCountKnown;
    /** The token of the next page where the site pages by token; "" when pages go by number. */
    public String nextPageToken = "";
    /** Texts the list page adds to its title line; emptied by a fresh page. */
    public String pageStatus = "";
    public String pageHint = "";

    /** Whether the song list shows an album (not a personal playlist or a search). */
    public boolean isAudioAlbumOpen() {
        return currentScreen == 11 && currentAlbum != null && personalPlaylistId.isEmpty();
    }

    /** Position in songs of episode number (1-based): by the number in its title, else by its place on the page. */
    public static int findEpisodeIndex(Integer episode, ArrayList<SongInfo> songs) {
        if (episode == null || songs == null) return -1;
        java.util.regex.Pattern number = java.util.regex.Pattern.compile("第\\s*0*" + episode + "\\s*[集章回期话]");
        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = songs.get(i);
            if (song != null && (song.albumOrder == episode || number.matcher(song.title).find())) return i;
        }
        return -1;
    }

    /** Plays song index of the album page, announcing which episode it is. */
    public void playEpisodeAt(int index, Integer episode) {
        if (index < 0 || index >= playlist.size()) return;
        playSong(null, playlist.get(index), true, true);
        if (episode != null) announce("正在播放第" + episode + "集");
    }

    /** Raised for each album page read, so only the latest one fills the list. */
    public int albumPageRequestId;

    /**
     * Reads page page of album onto the song list (with 上一页/下一页/跳页/按集跳转). autoPlay
     * plays episode (or the first playable item) once the page is read; otherwise episode, when
     * given, is where the focus goes.
     */
    public void loadAlbumPage(final SongInfo album, final int page, final boolean autoPlay, final Integer episode) {
        if (album == null) return;
        boolean sameList = currentScreen == 11 && currentAlbum == album;
        if (!sameList) {
            currentAlbum = album;
            currentAlbumId = album.id;
            personalPlaylistId = "";
            personalPlaylistName = "";
            pendingResume = null;
            showAlbumPage(orDefault(album.title, album.name));
        }
        listLoading = true;
        setBusy(true);
        final int request = ++albumPageRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            RuntimeException failure = null;
            try {
                result = ApiClient.loadSongPage(album, page, 0);
            } catch (RuntimeException e) {
                failure = e;
            }
            final TrackListResult loaded = result;
            final RuntimeException error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != albumPageRequestId || generation != musicGeneration
                        || currentAlbum != album) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null || loaded.songs.isEmpty() && page > 1) {
                    showStatus(error != null ? "第" + page + "页读取失败：" + describeError(this, error, "请稍后重试。")
                            : "第" + page + "页没有内容", true);
                    return;
                }
                applyAlbumPage(loaded, page);
                int index = findEpisodeIndex(episode, playlist);
                if (autoPlay) {
                    if (index < 0) index = findPlayableIndex(playlist, 0, 1);
                    if (index >= 0) playEpisodeAt(index, episode);
                    else showStatus("第" + page + "页没有可播放内容", true);
                } else if (index >= 0) {
                    focusListItem(contentList, index);
                }
            });
        });
    }

    /** A read album page becomes the list: its songs, page and totals. */
    public void applyAlbumPage(TrackListResult loaded, int page) {
        playlist = new ArrayList<>(loaded.songs);
        playlistSize = playlist.size();
        currentPage = Math.max(1, page);
        pageCount = Math.max(0, loaded.totalPages);
        episodesPerPage = loaded.pageSize > 0 ? loaded.pageSize : playlist.size();
        episodeCount = Math.max(0, loaded.totalCount);
        episodeCountKnown = loaded.fixedOrder && loaded.totalCount > 0;
        nextPageToken = "";
        pageStatus = "";
        pageHint = "";
        listReady = true;
        refreshPlaylist(false);
        showStatus(listDescription(), true);
    }

    /** The song list screen of an album, with its paging buttons above showSongListPage's own. */
    public void showAlbumPage(String title) {
        showSongListPage(title);
        enableSongMenu();
        LinearLayout buttons = (LinearLayout) ((ViewGroup) contentList.getParent()).getChildAt(3);
        Button previous = new Button(this);
        previous.setText("上一页");
        previous.setOnClickListener(v -> jumpToPage(this, currentPage - 1));
        Button next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(v -> {
            if (pageCount > 0 && currentPage >= pageCount) showStatus("已经是最后一页", true);
            else jumpToPage(this, currentPage + 1);
        });
        Button pages = new Button(this);
        pages.setText("选择页码");
        pages.setOnClickListener(v -> showPagePicker());
        Button episode = new Button(this);
        episode.setText("按集数跳转");
        episode.setOnClickListener(v -> showEpisodeJump());
        int at = 0;
        for (Button b : new Button[]{previous, next, pages, episode}) {
            applyButtonTheme(b);
            buttons.addView(b, at++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** What the list holds, for its status line and description: page, pages and items. */
    public String listDescription() {
        StringBuilder text = new StringBuilder("第").append(currentPage).append("页");
        if (pageCount > 0) text.append("，共").append(pageCount).append("页");
        text.append("，本页").append(playlist.size()).append("项");
        if (episodeCountKnown) text.append("，全部").append(episodeCount).append("项");
        return text.toString();
    }

    /** Goes to page of the open album (or category page); pages outside the known range are refused. */
    public static void jumpToPage(MainActivity activity, Integer page) {
        if (page == null) return;
        if (page < 1) {
            activity.showStatus("已经是第一页", true);
            return;
        }
        if (activity.pageCount > 0 && page > activity.pageCount) {
            activity.showStatus("当前最后一页是第 " + activity.pageCount + " 页", true);
            return;
        }
        if (activity.currentAlbum == null && !activity.categoryId.isEmpty()) activity.loadCategoryPage(page, page < activity.currentPage);
        else if (activity.currentAlbum != null) activity.loadAlbumPage(activity.currentAlbum, page, false, null);
    }

    /** 选择页码: page buttons 20 at a time, 上20页/下20页, and a page number field. */
    public void showPagePicker() {
        final AppDialog[] holder = new AppDialog[1];
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "选择页码";
        builder.view = scroll;
        holder[0] = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "取消", null, builder);
        showPage(layout, holder, Math.max(1, ((currentPage - 1) / 20) * 20 + 1));
        holder[0].show();
        styleDialog(holder[0]);
    }

    /** Fills the page picker with pages first..first+19 (within the known pages) and its controls. */
    public void showPage(LinearLayout layout, AppDialog[] pages, int first) {
        layout.removeAllViews();
        int start = Math.max(1, first);
        int last = pageCount > 0 ? Math.min(pageCount, start + 19) : start + 19;
        if (pageCount > 0 && start > pageCount) {
            start = Math.max(1, ((pageCount - 1) / 20) * 20 + 1);
            last = pageCount;
        }
        for (int page = start; page <= last; page++) {
            final int target = page;
            Button button = addButton(layout, page == currentPage ? "第" + page + "页（当前）" : "第" + page + "页");
            button.setOnClickListener(v -> {
                if (pages[0] != null) pages[0].dismiss();
                jumpToPage(this, target);
            });
        }
        if (start > 1) addButton(layout, "上20页").setOnClickListener(new PrevPageClickListener(start, layout, this, pages));
        if (pageCount <= 0 || last < pageCount) addButton(layout, "下20页").setOnClickListener(new NextPageClickListener(start, layout, this, pages));
        EditText input = new EditText(this);
        input.setHint("输入页码");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(input);
        addButton(layout, "跳转").setOnClickListener(new PageJumpClickListener(this, input, pages));
        styleTree(layout);
    }

    /** 按集数跳转: asks for an episode number; TrackNumberJumpListener plays it or reads its page. */
    public void showEpisodeJump() {
        EditText input = new EditText(this);
        input.setHint(episodeCountKnown ? "输入集数（共" + episodeCount + "集）" : "输入集数");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "按集数跳转";
        builder.view = input;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "跳转", null);
        AppDialog dialog = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "取消", null, builder);
        dialog.show();
        styleDialog(dialog);
        Button go = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (go != null) go.setOnClickListener(new TrackNumberJumpListener(input, dialog, this));
    }

    /** The first playable item from start going by step (+1 down, -1 up); -1 when none. */
    public static int findPlayableIndex(ArrayList<SongInfo> songs, int start, int step) {
        if (songs == null || step == 0) return -1;
        for (int i = start; i >= 0 && i < songs.size(); i += step) {
            if (isPlayable(songs.get(i))) return i;
        }
        return -1;
    }

    // -- Category pages (a catalog category read with its filter and sort; PageLoadTask)

    public String categoryId = "";
    public String filterKey = "";
    public String sortKey = "";
    /** Raised for each category page read; the auto-page one (paging on at the end of the list) has its own. */
    public int pageRequestId;
    public int autoPageRequestId;
    public boolean autoPageLoading;

    /** "" for no filter ("all"/"全部" too), else the key as the site names it. */
    public static String normalizeFilter(String key) {
        String value = key == null ? "" : key.trim();
        return isEmptyFilter(value) ? "" : value;
    }

    public static String normalizeSort(String key) {
        String value = key == null ? "" : key.trim();
        return value.equalsIgnoreCase("default") || value.equals("默认") ? "" : value;
    }

    public static boolean isEmptyFilter(String key) {
        String value = key == null ? "" : key.trim();
        return value.isEmpty() || value.equalsIgnoreCase("all") || value.equals("全部");
    }

    /**
     * Whether a category page answer belongs to another filter than the one asked for (the queue
     * it was asked for names a different one): such a page is shown as empty.
     */
    public static boolean isFilteredOut(String filterKey, String queueKey, ArrayList items) {
        if (items == null || items.isEmpty() || queueKey == null || queueKey.isEmpty()) return false;
        String asked = normalizeFilter(filterKey);
        return !asked.isEmpty() && !asked.equals(normalizeFilter(queueKey));
    }

    /** Opens a catalog category on the song list and reads its first page. */
    public void openCategory(String id, String title, String filter, String sort) {
        currentAlbum = null;
        currentAlbumId = "";
        personalPlaylistId = "";
        personalPlaylistName = "";
        categoryId = id == null ? "" : id;
        filterKey = normalizeFilter(filter);
        sortKey = normalizeSort(sort);
        pageCount = 0;
        currentPage = 0;
        showAlbumPage(orDefault(title, "分类"));
        loadCategoryPage(1, false);
    }

    /** Reads page page of the open category (backward: paging up, the last row is selected). */
    public void loadCategoryPage(int page, boolean backward) {
        if (categoryId.isEmpty()) return;
        setBusy(true);
        new PageLoadTask(this, null, Math.max(1, page), categoryId, normalizeFilter(filterKey), normalizeSort(sortKey),
                ++pageRequestId, currentPage, playback, "第" + page + "页", nextPageToken, backward ? -1 : 1,
                screenSession.current()).executeOnExecutor(LIST_LOADER);
    }

    /** Redraws the list and its paging state after a page came in. */
    public void refreshControls() {
        setBusy(false);
        // The page's totals came with it (applyTrackList put them on the queue).
        if (playback != null && playback.songs == playlist) {
            pageCount = Math.max(0, playback.totalPages);
            episodesPerPage = playback.pageSize > 0 ? playback.pageSize : playlist.size();
            episodeCount = Math.max(0, playback.totalCount);
            episodeCountKnown = playback.fixedOrder && playback.totalCount > 0;
        }
        refreshPlaylist(false);
        if (statusView != null) TextSetter.setTextIfChanged(statusView, listDescription());
    }

    /** Speaks a paging message; error also puts it in the status line. */
    public void announceAutoPlay(String message, boolean error) {
        setBusy(false);
        if (error) showStatus(message, true);
        else announce(message);
    }

    public void announcePage(String message) {
        setBusy(false);
        announce(message + "，" + listDescription());
    }

    // -- Reopening the album of a 我听的 record (AlbumRefreshTask)

    /** The queue a resumed record continues in, its index and how many resumes this open made. */
    public PlaybackCallback resumeState;
    public int resumeIndex;
    public int resumeCount;

    /** A queue of the list now open, for a resume to continue in. */
    public PlaybackCallback createResumeState() {
        PlaybackCallback state = new PlaybackCallback(playlist, playIndex, currentAlbum == null ? "" : currentAlbum.source,
                playType, currentAlbum == null ? "" : currentAlbum.kind, Math.max(1, currentPage), playlist.size(), currentAlbum,
                playlist.size(), playlist.size(), Math.max(1, pageCount), true);
        state.personalPlaylistId = personalPlaylistId;
        state.personalPlaylistName = personalPlaylistName;
        return state;
    }

    public static String normalizeId(String id) {
        return id == null ? "" : id.trim();
    }

    /**
     * Where the record's song is in a freshly read list: by its id (or mid), else by the saved
     * song's identity, else fallbackIndex when that row is the same song; -1 when it is gone.
     */
    public static int findRecordIndex(ArrayList<SongInfo> songs, ListenRecord record, SongInfo saved, int fallbackIndex) {
        if (songs == null || songs.isEmpty()) return -1;
        String id = record == null ? "" : normalizeId(record.id);
        String mid = record == null ? "" : normalizeId(record.mid);
        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = songs.get(i);
            if (song == null) continue;
            if (!id.isEmpty() && id.equals(normalizeId(song.id)) || !mid.isEmpty() && mid.equals(normalizeId(song.mid))) return i;
        }
        int index = indexInList(songs, saved);
        if (index >= 0) return index;
        if (saved != null && fallbackIndex >= 0 && fallbackIndex < songs.size()
                && ApiClient.songKey(saved).equals(ApiClient.songKey(songs.get(fallbackIndex)))) return fallbackIndex;
        return -1;
    }

    /**
     * The album could not be read again: the list the record saved comes back (its play
     * context), positioned at the saved song. False when the record saved no list with it.
     */
    public boolean restoreRecordList(ListenRecord record, SongInfo saved) {
        PlaybackCallback context = record == null ? null : playbackOf(record.contextJson);
        if (context == null || context.songs.isEmpty()) return false;
        int index = indexInList(context.songs, saved);
        if (index < 0) index = Math.max(0, Math.min(context.index, context.songs.size() - 1));
        setQueue(context, index);
        if (context.album != null) currentAlbum = context.album;
        return true;
    }

    // -- The TV and radio station search (screen mode 2, page type 18; SearchResultsUpdater)

    /** The page type of the live section now shown (18 the station search). */
    public int pageType;
    public String searchKeyword = "";
    /** The group the station search made, and the group now listed. */
    public ChannelGroup searchGroup;
    public ChannelGroup currentGroup;
    /** Set while the focus should go into the results once they are in; focusTarget is where it was when the search began. */
    public boolean restoreFocusPending;
    public View focusTarget;

    /** A channel's row: its name, and its group when it has one. */
    public static String channelLabel(ChannelInfo channel) {
        if (channel == null) return "";
        String group = channel.groupName == null ? "" : channel.groupName.trim();
        return group.isEmpty() ? channel.name : channel.name + "，" + group;
    }

    /** Whether the live configuration may be read now (a signed-in user; the live permit is checked by the load). */
    public boolean canLoadLiveConfig() {
        return !currentUser().isEmpty();
    }

    /** Puts rows in list; keepPosition leaves the list where it was (rows added below), otherwise it starts at the top. */
    public void setListItems(ListView list, ArrayList rows, boolean keepPosition) {
        if (list == null) return;
        int first = list.getFirstVisiblePosition();
        ArrayList<String> labels = new ArrayList<>();
        for (Object row : rows) labels.add(String.valueOf(row));
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        if (keepPosition && first < labels.size()) list.setSelection(first);
    }

    /**
     * 电视台和广播搜索: finds the stations of the live catalog whose name holds keyword
     * (SearchResultsUpdater shows them; ItemClickDispatcher kind 1 plays the chosen one).
     */
    public void showChannelSearch(String keyword) {
        final String words = keyword == null ? "" : keyword.trim();
        if (words.isEmpty()) return;
        LinearLayout buttons = showListScreen(VIDEO_SCREEN, "电视台和广播搜索");
        screenMode = 2;
        pageType = 18;
        searchKeyword = words;
        EditText input = new EditText(this);
        input.setText(words);
        input.setSingleLine(true);
        ((LinearLayout) buttons.getParent()).addView(input, 1);
        styleView(input);
        searchBox = input;
        addListButton(buttons, "搜索", v -> showChannelSearch(input.getText().toString()));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        // The focus goes into the results when they come, unless the user moved it meanwhile.
        restoreFocusPending = true;
        focusTarget = focusTracker.lastFocused;
        final int serial = ++searchSerial;
        final ListView list = contentList;
        final long stamp = SessionManager.generation;
        final CatalogView view = catalog;
        LIST_LOADER.execute(() -> {
            java.util.LinkedHashMap<String, ChannelInfo> found = new java.util.LinkedHashMap<>();
            String needle = words.toLowerCase(java.util.Locale.ROOT);
            ArrayList<ChannelGroup> groups = new ArrayList<>();
            if (view != null) {
                groups.addAll(view.categories);
                groups.addAll(view.localAreas);
            }
            for (ChannelGroup group : groups) {
                for (ChannelItem item : group.items) {
                    if (!(item instanceof ChannelInfo) || !item.name.toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
                    found.putIfAbsent(item.id.isEmpty() ? item.name : item.id, (ChannelInfo) item);
                }
            }
            String empty = found.isEmpty() ? "" : "找到" + found.size() + "个频道";
            mainHandler.post(new SearchResultsUpdater(this, serial, list, words, stamp, true, view, found, "", empty));
        });
    }

    // ---- Support contacts (openContact, CustomerSupport), the 直链工具 file picker and the user agreement.

    /**
     * Opens a QQ chat with a support number (5 to 12 digits, no leading zero; anything else does
     * nothing, like the group branch of the contact list). Where no app can open the chat, the
     * number is copied so the user can look it up in QQ.
     */
    public void openContact(String number) {
        String uin = number == null ? "" : number.trim();
        if (!uin.matches("[1-9][0-9]{4,11}")) return;
        if (openLink("mqqwpa://im/chat?chat_type=wpa&version=1&uin=" + uin)) return;
        copyContact("客服QQ号码", uin, "无法打开QQ，客服QQ号码：" + uin + "，已复制到剪贴板。");
    }

    /** The 直链工具 page whose file picker (request 7307) is open; null when none is. */
    public CloudFilesActivityController pendingFilePicker;

    /**
     * The result of the file picker the 直链工具 upload button opened (request 7307): the picked
     * file is uploaded by the page that opened the picker, with its cancel button shown since an
     * upload can take long (MultiCallback kind 10 checks the size against the space left). The
     * page refuses the task itself if it is busy or gone. Returns whether the result was this
     * request's; the activity's onActivityResult passes results here.
     */
    public boolean handleFilePickerResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode != 7307) return false;
        CloudFilesActivityController controller = pendingFilePicker;
        pendingFilePicker = null;
        if (controller == null || resultCode != RESULT_OK || data == null || data.getData() == null) return true;
        controller.runTask(new app.callbacks.MultiCallback(controller, data.getData(), 10), true);
        return true;
    }

    /** The support contacts and the agreement as the server configured them; made on first use. */
    public CustomerSupport customerSupport;

    public CustomerSupport getCustomerSupport() {
        if (customerSupport == null) customerSupport = new CustomerSupport(this);
        return customerSupport;
    }

    /**
     * One paragraph of a text page (the user agreement) on its own line, so the screen reader
     * can stop on it. A blank line keeps its space but is not a stop of its own.
     */
    public void addParagraph(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        String value = text == null ? "" : text;
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setFocusable(!value.trim().isEmpty());
        applyTextTheme(view);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds to a page the support contacts configured for one of their placements ("agreement",
     * "about", "update", ...): a button that opens each contact (TaskResultConsumer2 kind 3) and
     * one that copies it (ActionConsumer kind 1). The panel refreshes the contacts while it is
     * shown and this activity is alive.
     */
    public void addSection(LinearLayout layout, String placement) {
        CustomerSupport support = getCustomerSupport();
        layout.addView(support.new ContactPanel(this, placement, () -> !isFinishing() && !isDestroyed(),
                new TaskResultConsumer2(3, this), new ActionConsumer(1, this), view -> {
                    if (view instanceof Button) applyButtonTheme((Button) view);
                    else applyTextTheme(view);
                }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Whether this install agreed to the user agreement (jalnevia_settings agreement_accepted). */
    public boolean agreementAccepted;
    /** Set while the agreement is being read for the first-start check (ResultHandler mode 0 clears it). */
    public boolean agreementLoading;

    /**
     * Stores the user's consent to the agreement. commit, not apply, so the consent is on disk
     * before the start goes on; false when it could not be stored, and then nothing changed.
     */
    public boolean acceptAgreement() {
        if (!getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).commit()) {
            return false;
        }
        agreementAccepted = true;
        return true;
    }

    // ---- Settings, start and clock members (the 好追时钟 settings page, site order, dark mode,
    // startup maintenance and the release check, the announcement board).

    // -- 好追时钟 settings page (AlarmSettingsCallback builds it; see openClockSettings)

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

    /** Set while the system page for exact alarms is open, so the return re-checks (onScreenResumed). */
    public boolean exactAlarmAsked;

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
            exactAlarmAsked = true;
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
                // sourceDisplayName names only the music platforms; the others show the name the
                // app gives them elsewhere (蜻蜓FM as DownloadPaths writes it, the 番茄听书
                // categories, 声音巴士), else their key.
                if ("好听".equals(label) && !"haoting".equals(sources[i])) {
                    label = "qt".equals(sources[i]) ? "蜻蜓FM" : "fanqie".equals(sources[i]) ? "番茄听书"
                            : "vbus".equals(sources[i]) ? "声音巴士" : sources[i];
                }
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
        // SortSaveClick calls this after saving: the new order goes to the server.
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

    // -- 设置: the settings page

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

    // -- opening the 好追时钟 settings page (openClockSettings runs it)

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

    // ==== Members that small listeners and posted runnables call.

    // -- 重命名会话 of the AI chat's conversation menu (AiChatPage.showConversationMenu)

    /**
     * The rename dialog of an AI conversation: a text field holding its name. 确定 is put on by
     * DialogFocusListener when the dialog shows (RenameConfirmListener: a refused name keeps the
     * dialog open, an accepted one is sent and the list read again). Closing it without renaming
     * gives the focus back to the conversation's row (restoreFocus, the menu's own close task).
     */
    public void showConversationRename(AiChatPage page, AiChatPage.Conversation conversation, Runnable restoreFocus) {
        if (page == null || conversation == null || isFinishing() || isDestroyed()) return;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("会话名称");
        input.setContentDescription("会话名称");
        input.setText(conversation.title);
        input.setSelection(input.getText().length());
        AlertDialog dialog = dialogBuilder(this).setTitle("重命名会话").setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DismissAction(0, restoreFocus))
                .create();
        dialog.setOnShowListener(new DialogFocusListener(conversation.id, dialog, input, page));
        showDialog(dialog);
    }

    // -- The back key and a cancel of an in-screen dialog (BackKeyListener, CancelListener)

    /**
     * Back on an in-screen dialog whose key listener is BackKeyListener: the listener takes the
     * key (so AppDialog.onBackPressed neither runs its close button nor checks cancelable), and
     * the top dialog of the stack is cancelled here, as Back cancels a dialog: its cancel listener
     * hears it, then it closes and the dialog below (or the screen) comes back.
     */
    public void onDialogBackPressed() {
        AppDialog top = dialogStack.top();
        if (top != null) top.cancel();
    }

    /**
     * The user cancelled a dialog (CancelListener): the task the dialog was showing
     * (activeDialogTask, which DialogDismissListener kind 2 also stops) is cancelled, so nothing
     * of it arrives once the dialog is gone; the screen reader is told.
     */
    public void onDialogCanceled() {
        AsyncTask task = activeDialogTask;
        activeDialogTask = null;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && task.cancel(true)) announce("已取消");
    }

    // -- A stored draft put back into a form (ApplyOnClickListener)

    /**
     * Puts draft back into form: each key of draft is the tag of a field under form; a check box
     * takes the value as checked or not, any other text view takes it as its text. Keys without
     * such a field are left out. onDone (the form's next step) runs once the draft is in; with no
     * draft, or nothing of it fitting the form, nothing changes and the user is told.
     */
    public void applyDraft(JSONObject draft, View form, Runnable onDone) {
        int applied = 0;
        if (draft != null && form != null) {
            for (java.util.Iterator<String> keys = draft.keys(); keys.hasNext(); ) {
                String key = keys.next();
                View field = form.findViewWithTag(key);
                if (field instanceof CompoundButton) {
                    ((CompoundButton) field).setChecked(draft.optBoolean(key));
                    applied++;
                } else if (field instanceof TextView) {
                    ((TextView) field).setText(draft.optString(key));
                    applied++;
                }
            }
        }
        if (applied == 0) {
            showMessage("没有可以应用的内容。");
            return;
        }
        announce("已应用");
        if (onDone != null) onDone.run();
    }

    // -- The fallback song offered while a song plays (ConfirmClickListener3)

    /**
     * The activity a background task answers to, kept by the dialog it opened
     * (ConfirmClickListener3 acts on host only if the player has not moved on meanwhile).
     */
    public static final class AsyncTaskOwner {
        public final MainActivity host;

        public AsyncTaskOwner(MainActivity host) {
            this.host = host;
        }
    }

    /** Whether key is ApiClient.songKey of the item playing now (currentStreamKey). */
    public boolean matchesKey(String key) {
        return key != null && !key.isEmpty() && key.equals(currentStreamKey);
    }

    // -- The option-choice dialog of a form (DialogCleanupListener)

    /** The option choice whose dialog is open (optionDialog); null when none. */
    public OptionChoice activeOptionChoice;
    public AppDialog optionDialog;

    /**
     * Option editing: while the dialog of the active choice is open, that choice is locked, so a
     * second tap on its button (AlbumPickClickListener refuses locked choices) opens no second
     * dialog; ending it unlocks the choice again.
     */
    public void setOptionEditing(boolean editing) {
        OptionChoice choice = activeOptionChoice;
        if (choice != null) choice.locked = editing;
    }

    // -- Posted work of the screens (DeferredFlagRunnable, DeferredMainCall)

    /**
     * A busy state worked out off the main thread, posted to be shown (DeferredFlagRunnable):
     * the screen says 正在加载 or takes it away (setBusy); a closed activity is left alone.
     */
    public static void applyDeferredFlag(MainActivity activity, boolean busy) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.setBusy(busy);
    }

    /**
     * Opens the text field tagged key on the screen shown (DeferredMainCall, posted once the field
     * is laid out) with its text from start to end selected, and with showKeyboard the soft
     * keyboard asked for with flags (InputMethodManager.SHOW_*). Offsets are kept inside the text.
     */
    public static void openSelection(MainActivity activity, int start, int end, String key, int flags, boolean showKeyboard) {
        if (activity.isFinishing() || activity.isDestroyed() || key == null) return;
        View root = activity.findViewById(android.R.id.content);
        AppDialog top = activity.dialogStack.top();
        if (top != null) root = top.panel;
        View view = root == null ? null : root.findViewWithTag(key);
        if (!(view instanceof EditText)) return;
        EditText field = (EditText) view;
        int length = field.getText().length();
        int from = Math.max(0, Math.min(start, length));
        int to = Math.max(from, Math.min(end, length));
        field.requestFocus();
        field.setSelection(from, to);
        if (showKeyboard) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(field, flags);
        }
    }

    // -- The posted refreshes of the account state (DelayedAction2)

    /**
     * The token of the coalesced refresh posted last (DelayedAction2 of a kind other than 0 runs
     * runPendingRefresh only while it still carries this token, so of several posts only the
     * newest refreshes). Kind 0 is guarded by the session generation instead.
     */
    public int pendingToken;

    // ---- A job the user can cancel from its progress dialog (CancelNotifyListener).

    /** The jobs now cancellable from their progress dialogs, by CancelState.taskId. */
    public final HashMap<Integer, Future<?>> cancellableTasks = new HashMap<>();
    /** The last taskId given out; ids are never reused while the screen lives. */
    public int lastTaskId;

    /**
     * A job started under a cancellable progress dialog: taskId is what stopTask finds it by. The
     * job is registered when its state is made, so a cancel that comes at once still reaches it.
     */
    public static final class CancelState {
        public final int taskId;

        public CancelState(MainActivity activity, Future<?> task) {
            synchronized (activity.cancellableTasks) {
                // Jobs that ended on their own are dropped here, so the table holds only live ones.
                activity.cancellableTasks.values().removeIf(Future::isDone);
                taskId = ++activity.lastTaskId;
                activity.cancellableTasks.put(taskId, task);
            }
        }
    }

    /**
     * Stops job taskId and forgets it; interrupt also interrupts its thread where it already
     * runs (a blocking read then ends). A finished or unknown id is ignored: there is nothing to
     * stop.
     */
    public void stopTask(int taskId, boolean interrupt) {
        Future<?> task;
        synchronized (cancellableTasks) {
            task = cancellableTasks.remove(taskId);
        }
        if (task != null) task.cancel(interrupt);
    }

    // ==== The download folder (下载文件夹). Downloads are saved under a folder the
    // user confirms (DownloadPaths.isRootConfirmed): a download asked for before that waits for
    // it (startDownloads -> waitForDownloadFolder), and 设置 → 下载文件夹 changes it at any time.
    // Both open showDownloadFolderDialog; its 确定 is ClickHandler kind 0, which checks and saves
    // the folder (ActionCallback kind 17 on IoExecutor, DispatchTask2 kind 2/3) and then, through
    // PathCheckCallback, closes the dialog and runs what waited (DelayedAction kind 4).

    /**
     * The 下载文件夹 dialog: intro, the folder's full path (the current download root to start
     * with), 确定, 取消 and a status line. 确定 saves the folder off the main thread and then runs
     * waiting; a folder that cannot be used (not a full path, not creatable, not writable) is
     * refused in the status line and the dialog stays for another try. 取消 or back closes it
     * without saving: a save under way is cancelled, and a download that waited is dropped (and
     * the user told so).
     */
    public AppDialog showDownloadFolderDialog(View anchor, String intro, DelayedAction waiting) {
        LinearLayout form = createFormLayout();
        addLabel(form, intro);
        EditText input = addInput(form, "下载文件夹完整路径", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(DownloadPaths.downloadRoot(this).getAbsolutePath());
        Button confirm = addButton(form, "确定");
        Button cancel = addButton(form, "取消");
        TextView status = addStatusText(form);
        AppDialog dialog = showFormDialog("下载文件夹", form, anchor, true);
        // starting blocks a second 确定 while one save runs; saved tells the dismiss below that
        // the dialog closed because the folder was saved (PathCheckCallback sets it first).
        boolean[] starting = {false};
        boolean[] saved = {false};
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.dismissListener = closed -> {
            if (saved[0]) return;
            cancelled.set(true);
            if (!activeItemName.isEmpty()) {
                activeItemName = "";
                showMessage("没有确认下载文件夹，下载没有开始。");
            }
        };
        cancel.setOnClickListener(v -> dialog.cancel());
        confirm.setOnClickListener(new ClickHandler(starting, dialog, this, input, confirm, cancel, status, cancelled, saved, waiting));
        return dialog;
    }

    /**
     * A download asked for before the download folder was confirmed: the folder dialog opens, and
     * once the folder is saved the same tracks start (FileReadyConsumer checks that this download
     * is still the one waiting and that the saved folder is the download root). The wait belongs
     * to the current sign-in (DelayedAction kind 4's stamp).
     */
    public void waitForDownloadFolder(ArrayList<DownloadCallback> tracks) {
        String item = orDefault(DownloadStore.buildDisplayTitle(tracks.get(0)), "下载任务");
        activeItemName = item;
        ArrayList<DownloadCallback> waitingTracks = new ArrayList<>(tracks);
        FileReadyConsumer ready = new FileReadyConsumer(this, item, item, () -> startDownloads(waitingTracks));
        showDownloadFolderDialog(null, "下载前请确认下载文件夹，下载的歌曲和视频都保存在这里。确定后开始下载。",
                new DelayedAction(this, SessionManager.generation, ready, 4));
    }

    /** 设置's 下载文件夹 button: its label names the confirmed folder, or says none is set yet. */
    public void showDownloadFolderLabel(Button button) {
        String text = DownloadPaths.isRootConfirmed(this)
                ? "下载文件夹：" + DownloadPaths.downloadRoot(this).getAbsolutePath()
                : "下载文件夹：未设置";
        button.setText(text);
        button.setContentDescription(text);
    }

    /** 设置 → 下载文件夹: the folder dialog; a saved folder is shown on the button and said. */
    public void changeDownloadFolder(Button button) {
        java.util.function.Consumer<String> savedFolder = root -> {
            showDownloadFolderLabel(button);
            showMessage("下载文件夹已保存：" + root);
        };
        showDownloadFolderDialog(button, "新下载的文件保存到这个文件夹，已下载的文件不移动。请填写完整路径。",
                new DelayedAction(this, SessionManager.generation, savedFolder, 4));
    }

    // ==== The timer page's activity report and the 下载记录 menu's 分享…

    /**
     * The timer page reports itself as the page the user is viewing (TimerPage.showTab sets
     * ActivityReporter.pageContext, pageLabel and viewing). Once another screen takes over, that
     * page item must go: cleared here (leaveCurrentScreen) and reported, so the server stops
     * showing 好追时钟 as viewed and the 30 s keep-alive stops once nothing else is reported.
     */
    public static void leaveReportedPage() {
        synchronized (ActivityReporter.class) {
            if (ActivityReporter.pageContext == null) return;
            ActivityReporter.pageContext = null;
            ActivityReporter.viewing = false;
            ActivityReporter.scheduleReport();
        }
    }

    /**
     * The 分享… entries of a download record's menu (DownloadActionClickListener item 1): the text
     * goes to an app the user picks (chat, mail) through the system share sheet, titled as the
     * record's text is; when no app can take it the user is told to copy it instead.
     */
    public void shareText(String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        try {
            startActivity(Intent.createChooser(send, "分享" + title));
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            showMessage("暂时无法打开分享，请复制" + title + "后发送。");
        }
    }

    // ---- The range download of one large file (RangeDownloadTask, HttpDownloader).

    /** Each range is at least this long, so only a file of two such parts is split. */
    static final long RANGE_PART_MIN = 128L * 1024L;
    /** At most this many connections at once for one file. */
    static final int RANGE_CONNECTIONS = 4;

    /**
     * Reads the file that first (a 200 whose body is not read yet) describes in several byte
     * ranges at once into part, when the server offers them: "Accept-Ranges: bytes", a
     * Content-Length of at least two parts and a strong ETag (If-Range and RangeDownloadTask
     * match every range on it). Returns the bytes written, or 0 when ranges are not offered and
     * the caller reads first over its one connection.
     */
    public static long rangeDownload(String url, HttpURLConnection first, java.io.File part, long total,
            ApiClient.ProgressListener listener, long started) throws IOException {
        String identity = first.getHeaderField("ETag");
        String acceptRanges = first.getHeaderField("Accept-Ranges");
        if (acceptRanges == null || !"bytes".equalsIgnoreCase(acceptRanges.trim()) || total < 2 * RANGE_PART_MIN
                || identity == null || identity.trim().isEmpty() || identity.startsWith("W/")) {
            return 0L;
        }
        int parts = (int) Math.min(RANGE_CONNECTIONS, total / RANGE_PART_MIN);
        long size = (total + parts - 1) / parts;
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(part, "rw")) {
            raf.setLength(total);
        }
        // The first answer's body is never read: every range, the first too, has its own connection.
        first.disconnect();
        ConnectionCanceller state = new ConnectionCanceller();
        java.util.concurrent.atomic.AtomicLong done = new java.util.concurrent.atomic.AtomicLong();
        // As a RangeClient the TaskWrapper holds the address, Referer and User-Agent (none here:
        // the one-connection download sends neither); its kind is not read on that path.
        HttpDownloader.RangeClient client = new app.callbacks.TaskWrapper(url, null, null, 1);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(parts);
        try {
            for (long offset = 0; offset < total; offset += size) {
                pool.execute(new RangeDownloadTask(offset, state, client, Math.min(total, offset + size) - 1,
                        identity, total, first, part, done));
            }
            pool.shutdown();
            while (!pool.awaitTermination(250L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                long now = done.get();
                ApiClient.dispatchProgress(listener, (int) Math.min(100L, now * 100L / total), now, total, started);
            }
        } catch (InterruptedException e) {
            // A cancelled download interrupts this thread: every range connection is dropped.
            state.disconnectAll();
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("下载已取消");
        } finally {
            pool.shutdownNow();
        }
        synchronized (state) {
            // A range that failed twice, answered another ETag or another length marks it finished.
            if (state.finished || state.cancelled) throw new IOException("分段下载失败，文件在服务器上可能已变化");
        }
        if (done.get() != total || part.length() != total) throw new IOException("下载的文件不完整");
        return total;
    }

    // ---- The site order (站点排序, SourceOrderStore) synced with the server.

    /**
     * One site-order sync at a time: a second save waits for the first reply, so its request is
     * built from the state that reply left (its own edit still pending).
     */
    public static final ExecutorService SOURCE_ORDER_SYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "source-order-sync");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sends the pending site-order edits of the signed-in account (SourceOrderStore.buildSyncRequest)
     * and merges the server's orders (mergeServerReply), off the main thread; the screen redraws
     * when the merge changed the stored order. Runs after 站点排序 is saved (refreshSortView) and
     * with the syncs a login starts (startSync). Signed out nothing is sent: the guest's order
     * stays on the device.
     */
    public void syncSourceOrder() {
        final String token = savedToken();
        final String owner = ListenProgressStore.readOwner(this);
        if (token.isEmpty() || owner.isEmpty()) return;
        SOURCE_ORDER_SYNC.execute(() -> {
            boolean changed;
            try {
                // The merge applies only while the account and its login are the ones the request
                // was sent for.
                java.util.function.BooleanSupplier same = () -> owner.equals(ListenProgressStore.readOwner(this)) && isCurrentToken(token);
                if (!same.getAsBoolean()) return;
                SourceOrderStore store = new SourceOrderStore(getSharedPreferences("jalnevia_settings", MODE_PRIVATE), owner);
                JSONObject request = store.buildSyncRequest();
                // The code names no endpoint for this protocol; this follows the other sync
                // endpoints ({client, epoch, operations} to /api/*-progress/sync, /api/search-history/sync).
                JSONObject reply = ApiClient.request("POST", "/api/source-order/sync", request, token, 20);
                changed = store.mergeServerReply(request, reply, same);
            } catch (Exception e) {
                // The edits stay pending and go with the next sync.
                logEvent(this, "source_order_sync_failed", describeError(e));
                return;
            }
            if (!changed) return;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || !owner.equals(ListenProgressStore.readOwner(this))) return;
                refreshContent();
            });
        });
    }

    // ==== Members that SelectableItemsModel, ItemOrderComparator, ResetDialogClickListener and
    // ActivityDismissListener call. Their callers' names come from the decompiler; each member says
    // which state of the app it works on.

    // -- The player's two choice lists as a selectable model (SelectableItemsModel)

    /**
     * The choices of one of the player's two lists, as SelectableItemsModel offers them: with
     * speeds the preset playback speeds by their labels (SPEED_OPTIONS, "正常", "1.5倍", as
     * speedLabel names them), else the play modes by their stored keys (LOOP_MODES). A new array
     * each time, so a caller cannot change the lists.
     */
    public String[] optionValues(boolean speeds) {
        if (!speeds) return LOOP_MODES.clone();
        String[] labels = new String[SPEED_OPTIONS.length];
        for (int i = 0; i < SPEED_OPTIONS.length; i++) labels[i] = speedLabel(SPEED_OPTIONS[i]);
        return labels;
    }

    /**
     * A preset speed chosen by its label (optionValues(true)): kept for the next start as the
     * speed list keeps it (DialogClickHandler kind 1), and with announce the new speed is said.
     * A label that names no preset, or nothing open in the player, changes nothing.
     */
    public static void applyAccountOption(MainActivity activity, String label, boolean announce) {
        if (activity == null || label == null || !activity.canSelectSpeed()) return;
        for (float speed : SPEED_OPTIONS) {
            if (!label.equals(speedLabel(speed))) continue;
            activity.setSpeed(speed);
            if (announce) activity.refreshSpeed();
            return;
        }
    }

    /**
     * A play mode chosen (a stored key or its label; unknown ones are 顺序播放): kept in the
     * settings, handed to the queue playing and shown on the player's mode button; with announce
     * the mode is said. The mode picker and the button's swipe choices both come here.
     */
    public void applyOption(String mode, boolean announce) {
        String key = toStoredLoopMode(mode);
        loopMode = key;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putString("music_loop_mode", key).apply();
        refreshLoopMode();
        if (announce) showToast("播放模式：" + loopModeLabel(key));
    }

    // -- Entries sorted into the user's site order (ItemOrderComparator)

    /**
     * Where the user's site order (设置 → 站点排序) puts the music site that stands at item.index
     * in the app's own list of sites (ApiClient.LIST_SOURCES); 0 is the first. An index outside
     * that list sorts after every site. The values stay below the number of sites, so the
     * comparator's subtraction cannot overflow.
     */
    public static int orderOf(MainActivity activity, SortItem item) {
        List<String> sites = ApiClient.LIST_SOURCES;
        String[] order = activity.siteKeys(true);
        if (item == null || item.index < 0 || item.index >= sites.size()) return order.length;
        int place = Arrays.asList(order).indexOf(sites.get(item.index));
        return place < 0 ? order.length : place;
    }

    // -- Putting the site order back (ResetDialogClickListener)

    /** The question before the site order is put back; outer is the activity it is asked on. */
    public static final class ResetPrompt {
        public final MainActivity outer;

        public ResetPrompt(MainActivity outer) {
            this.outer = outer;
        }
    }

    /**
     * Puts 站点排序 back: scope "music" (好听) or "video" (好追), both for null; to order, or with
     * null to the app's own order (an empty saved order: siteKeys then lists every site as the app
     * does). It is stored like a saved order, as the pending edit the next sync sends, and the
     * shown list redraws. A store that cannot be written leaves the order as it was.
     */
    public static void reset(MainActivity activity, String scope, String[] order) {
        String[] scopes = scope == null ? new String[]{"music", "video"} : new String[]{scope};
        SourceOrderStore store = activity.getSourceOrderStore();
        try {
            // Load, change and save under the store's lock, as SortSaveClick does.
            synchronized (SourceOrderStore.lock) {
                JSONObject root = store.load();
                for (String s : scopes) SourceOrderStore.addPendingOrder(root, s, order == null ? new String[0] : order);
                store.save(root);
            }
        } catch (Exception e) {
            activity.showToast("站点排序恢复失败，请重试。");
            return;
        }
        activity.refreshSortView(false);
        activity.showToast(order == null ? "站点排序已恢复默认。" : "站点排序已保存。");
    }

    // -- The subtitle reader after a dialog (ActivityDismissListener)

    /**
     * Brings the video page's subtitle reader up to date: with retry, the mark that the
     * recognition components were missing is dropped first (resetState), so the video playing is
     * scanned again now that they may be installed. The remembered setting is read again unless it
     * is being read or saved (its answer runs refreshState), so a change made meanwhile counts.
     * Without a reader (no video shown) there is nothing to refresh.
     */
    public void refreshSubtitles(boolean retry) {
        ScanSession session = scanSession;
        if (session == null || session.released) return;
        if (retry) session.resetState();
        if (!session.loading && !session.saving) session.start();
        else session.refreshState();
    }

    // ---- Volume keys: the
    // volume keys go through the clock's shortcuts. dispatchKeyEvent captures them;
    // VolumeKeyRunnable kind 0 reads the timer's volume-key actions (TimerPage 音量加键/音量减键)
    // off the main thread and KeyDispatchRunnable runs them; any other volume key (no dialog
    // open) gets the key owner's clock settings read (VolumeKeyRunnable kind 1) and comes to
    // InstallResult kind 11 -> handleVolumeShortcut: the 快捷键报时 gesture (long_up, long_down,
    // double_up, double_down) announces the time, everything else acts as the volume key does.

    /**
     * Volume keys are taken here (KeyDispatchRunnable hands back what is not a shortcut through
     * dispatchCapturedKey, which sets redispatchingKey, so that key passes through).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (redispatchingKey || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return super.dispatchKeyEvent(event);
        }
        BackgroundExecutor.executor.execute(new VolumeKeyRunnable(this, new Checker(event, AccountStore.currentUserId(this)), 0));
        return true;
    }

    /** The latest key of the gesture in progress (kept in flight so the next key continues it); null when none. */
    public Checker volumeGestureKey;

    /** The gesture's timed steps: the long press at 1 s, a single tap resolved 450 ms after its release. */
    public final Runnable volumeKeyPoll = new Runnable() {
        @Override
        public void run() {
            pollVolumeGesture();
        }
    };

    /**
     * InstallResult kind 11: a volume key no timer shortcut took, with the clock settings of the
     * user it was pressed for (null when they could not be read). With 快捷键报时 on that key's
     * gesture the key is held back until the gesture is known (LongPressTracker); a press that
     * turns out not to be the gesture is an ordinary volume step. Keys of other settings, of
     * another login or of the other volume key act as usual.
     */
    public void handleVolumeShortcut(Checker key, ClockSettingsStore.ClockSettings settings) {
        if (key == null || !key.isValid()) return;
        KeyEvent event = key.event;
        boolean up = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
        String gesture = settings == null ? "" : settings.shortcutAction;
        boolean shortcut = settings != null && "shortcut".equals(settings.manualMode)
                && ClockSettingsStore.isGestureMode(gesture) && key.key.equals(AccountStore.currentUserId(this))
                && gesture.endsWith(up ? "_up" : "_down");
        LongPressTracker tracker = volumeKeyTracker;
        if (!shortcut) {
            // A tap still waiting for its second press is a plain step before this key acts.
            if (tracker != null && tracker.pendingTapDelta != 0) stepVolume(tracker.pendingTapDelta);
            endVolumeGesture(key);
            dispatchCapturedKey(event);
            return;
        }
        if (tracker == null || !gesture.equals(tracker.activeLongKey)) tracker = volumeKeyTracker = new LongPressTracker(gesture);
        volumeGestureKey = key;
        int delta = up ? 1 : -1;
        int action = event.getAction();
        if (gesture.startsWith("long_")) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0 || tracker.expectedDelta == 0) {
                    tracker.expectedDelta = delta;
                    tracker.downUptime = event.getDownTime();
                    tracker.consumedByLongPress = false;
                    mainHandler.removeCallbacks(volumeKeyPoll);
                    mainHandler.postDelayed(volumeKeyPoll, 1000L);
                } else if (tracker.poll(event.getEventTime()) == 1) {
                    announceByShortcut();
                }
                // Held: the key stays in flight until its release.
                return;
            }
            if (action == KeyEvent.ACTION_UP && !tracker.consumedByLongPress) {
                // Released before the long press fired: the volume step the press meant.
                if (tracker.expectedDelta != 0 && tracker.poll(event.getEventTime()) == 1) announceByShortcut();
                else stepVolume(delta);
            }
            endVolumeGesture(key);
            return;
        }
        // double_up / double_down: acted on at each release.
        if (action == KeyEvent.ACTION_DOWN) return;
        if (action != KeyEvent.ACTION_UP) {
            endVolumeGesture(key);
            return;
        }
        if (tracker.pendingTapDelta == delta && event.getEventTime() - tracker.pendingTapUptime <= 450L) {
            tracker.pendingTapDelta = 0;
            tracker.pendingTapUptime = 0L;
            announceByShortcut();
            endVolumeGesture(key);
            return;
        }
        tracker.pendingTapDelta = delta;
        tracker.pendingTapUptime = event.getEventTime();
        mainHandler.removeCallbacks(volumeKeyPoll);
        mainHandler.postDelayed(volumeKeyPoll, 460L);
    }

    /** A timed step of the gesture: the long press fires, or a lone tap becomes its volume step. */
    public void pollVolumeGesture() {
        LongPressTracker tracker = volumeKeyTracker;
        if (tracker == null) return;
        int result = tracker.poll(SystemClock.uptimeMillis());
        if (result == 1) {
            // The release still comes and ends the gesture.
            announceByShortcut();
        } else if (result == 2 || result == 3) {
            stepVolume(result == 2 ? 1 : -1);
            endVolumeGesture(volumeGestureKey);
        } else if (tracker.pendingTapDelta != 0 || (tracker.expectedDelta != 0 && !tracker.consumedByLongPress)) {
            // Not due yet (the key's own time ran ahead of the handler's): looked at again shortly.
            mainHandler.postDelayed(volumeKeyPoll, 100L);
        }
    }

    /** The gesture is over: its timer stops and the key is no longer in flight (the next key starts anew). */
    public void endVolumeGesture(Checker key) {
        mainHandler.removeCallbacks(volumeKeyPoll);
        volumeKeyTracker = null;
        volumeGestureKey = null;
        finishKey(key);
    }

    /** One volume step of the media sound, with the system's volume panel, as the key itself gives. */
    public void stepVolume(int direction) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /** 快捷键报时: the time is announced now, as a shake does in 摇一摇报时 (ClockScheduler mode 2). */
    public void announceByShortcut() {
        ClockScheduler.scheduleAlarm(this, 2, System.currentTimeMillis());
    }

    // ---- 片头片尾规则 of the video page. The video page of an episode has a
    // 片头片尾 button: its dialog (SkipSettingsClickListener) saves the video's rule
    // (SaveSkipSettingsTask) or, with both lengths 0, deletes it after a confirmation
    // (SkipRuleDeleteConfirmListener -> DeleteSkipRulesTask). While an episode plays,
    // skipRuleTicker applies the rule: the intro is passed over at the start and the outro
    // goes on to the next episode.

    /** Guards skipRules, skipRulesVersion, skipRulesLoadedAt and skipRulesDirty. */
    public final Object skipRulesLock = new Object();
    /** Raised at each local change of skipRules, so a server list read before it is not taken over it. */
    public long skipRulesVersion;
    /** The signed-in account's rules with their ids (what a delete names); replaced, never changed in place. */
    public ArrayList<SkipRules.Rule> skipRules = new ArrayList<>();
    /** When skipRules was last read from the server (System.currentTimeMillis); 0 = read again before use. */
    public long skipRulesLoadedAt;
    /** skipRules changed locally and its saved copy is behind. */
    public boolean skipRulesDirty;
    /** Whose rules skipRules holds (AccountStore.currentUserId); another login reads its own. */
    public String skipRulesOwner = "";
    /**
     * The request handle of the open skip dialog's requests (ApiClient.activeRoute on their
     * worker): closing the dialog cancels it, so a request of a closed dialog is dropped.
     */
    public ReaderHost skipRuleScope = new ReaderHost();
    /** Raised for each rules read, so only the latest read's answer is taken. */
    public int skipRulesReadSerial;

    /** Rules older than this are read again when the dialog opens or an episode starts. */
    public static final long SKIP_RULES_MAX_AGE_MS = 10 * 60 * 1000L;

    /** A copy of rules that can be edited without changing the list others hold. */
    public static ArrayList<SkipRules.Rule> copyRules(ArrayList<SkipRules.Rule> rules) {
        return rules == null ? new ArrayList<>() : new ArrayList<>(rules);
    }

    /** The same rule on the server: same id (compared normalized) and same mixGuid. */
    public static boolean sameRule(SkipRules.Rule a, SkipRules.Rule b) {
        if (a == null || b == null) return false;
        return a.startKey.equals(b.startKey) && orDefault(a.endPattern, "").trim().equals(orDefault(b.endPattern, "").trim());
    }

    /**
     * Keeps skipRules: what playback matches (videoSkipRules) follows it, and the list is saved
     * (per account, jalnevia_settings) so the rules apply at the next start before the server
     * answers. Called after every change, outside skipRulesLock.
     */
    public void saveSkipRules() {
        ArrayList<SkipRules.Rule> rules;
        String owner;
        synchronized (skipRulesLock) {
            rules = skipRules;
            owner = skipRulesOwner;
            skipRulesDirty = false;
        }
        videoSkipRules = SkipRules.matchRules(rules);
        if (owner.isEmpty()) return;
        try {
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                    .putString("skip_rules_" + owner, SkipRules.toJson(rules).toString())
                    .apply();
        } catch (JSONException e) {
            synchronized (skipRulesLock) {
                skipRulesDirty = true;
            }
        }
    }

    /**
     * Makes skipRules the signed-in account's: after a login change the saved copy of that
     * account is read (none when signed out). True when they belong to a signed-in account.
     */
    public boolean useSkipRulesOfCurrentUser() {
        String owner = savedToken().isEmpty() ? "" : AccountStore.currentUserId(this);
        synchronized (skipRulesLock) {
            if (owner.equals(skipRulesOwner)) return !owner.isEmpty();
            skipRulesOwner = owner;
            skipRulesVersion += 1L;
            skipRulesLoadedAt = 0L;
            skipRulesDirty = false;
            ArrayList<SkipRules.Rule> saved = new ArrayList<>();
            if (!owner.isEmpty()) {
                String text = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("skip_rules_" + owner, "");
                try {
                    if (!text.isEmpty()) saved = SkipRules.parse(new JSONObject(text));
                } catch (JSONException ignored) {
                    // A damaged copy is read again from the server.
                }
            }
            skipRules = saved;
        }
        videoSkipRules = SkipRules.matchRules(skipRules);
        return !owner.isEmpty();
    }

    /**
     * Reads the account's rules (GET /api/skip-rules) off the main thread when force or when
     * they are older than SKIP_RULES_MAX_AGE_MS; then (on the main thread) runs done with true,
     * or with false when the read failed (the message is said). Signed out: done(false) at once.
     */
    public void loadSkipRules(boolean force, java.util.function.Consumer<Boolean> done) {
        if (!useSkipRulesOfCurrentUser()) {
            if (done != null) done.accept(false);
            return;
        }
        final long version;
        final String owner;
        synchronized (skipRulesLock) {
            if (!force && skipRulesLoadedAt > 0 && System.currentTimeMillis() - skipRulesLoadedAt < SKIP_RULES_MAX_AGE_MS) {
                if (done != null) done.accept(true);
                return;
            }
            version = skipRulesVersion;
            owner = skipRulesOwner;
        }
        final int serial = ++skipRulesReadSerial;
        LIST_LOADER.execute(() -> {
            ArrayList<SkipRules.Rule> read = null;
            Exception failure = null;
            try {
                JSONObject answer = ApiClient.request("GET", "/api/skip-rules", null, requireSessionKey(), 20);
                read = SkipRules.parse(answer);
            } catch (Exception e) {
                failure = e;
            }
            final ArrayList<SkipRules.Rule> rules = read;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || serial != skipRulesReadSerial) return;
                boolean taken = false;
                synchronized (skipRulesLock) {
                    // A local change (a delete) or another login since the read keeps what is there now.
                    if (rules != null && version == skipRulesVersion && owner.equals(skipRulesOwner)) {
                        skipRules = rules;
                        skipRulesLoadedAt = System.currentTimeMillis();
                        taken = true;
                    }
                }
                if (taken) saveSkipRules();
                if (error != null) {
                    if (isLoginExpired(error)) handleSessionExpired(currentAccount());
                    else showVideoStatus("读取片头片尾规则失败：" + messageOr(error.getMessage(), "请稍后重试"));
                }
                if (done != null) done.accept(error == null);
            });
        });
    }

    /**
     * Deletes one rule of the account (DeleteSkipRulesTask): POST /api/skip-rules
     * {action: delete, id, videoId, mixGuid, client}. Answers the account's rules left
     * ({ok, enabled, rules}); a rule the server does not have is an ApiException (404).
     */
    public static JSONObject deleteSkipRule(String token, String videoId, String mixGuid, JSONObject client)
            throws java.io.IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "delete");
        body.put("id", orDefault(videoId, "").trim());
        body.put("videoId", orDefault(videoId, "").trim());
        body.put("mixGuid", orDefault(mixGuid, "").trim());
        if (client != null) body.put("client", client);
        return ApiClient.request("POST", "/api/skip-rules", body, token, 20);
    }

    /** The episode list and title the video page plays from (set when it opens); null for a stream that is not an episode. */
    public EpisodeList skipRuleList;

    /** The rule for what the video page plays (best match of its video address and title); null when none. */
    public Rules.SkipRule currentSkipRule() {
        EpisodeList list = skipRuleList;
        if (list == null || isLive) return null;
        return Rules.findBestRule(list.detailUrl, list.title, videoSkipRules);
    }

    /**
     * Called as the video page is built (openVideoPage): when it plays an episode of the
     * video page shown, the page gets 片头片尾 and the rule of that video is applied.
     */
    public void addSkipSettingsButton(LinearLayout page) {
        mainHandler.removeCallbacks(skipRuleTicker);
        skipRuleList = null;
        if (pageStack.isEmpty() || episodeIndex < 0 || isLive) {
            episodeIndex = -1;
            return;
        }
        EpisodeList list = refreshEpisodeList();
        if (episodeIndex >= list.episodes.size()) {
            episodeIndex = -1;
            return;
        }
        skipRuleList = list;
        addButton(page, "片头片尾").setOnClickListener(v -> openSkipSettings());
        skipIntroGeneration = -1;
        skipOutroGeneration = -1;
        // The saved rules apply at once; a stale list is read again meanwhile.
        loadSkipRules(false, null);
        mainHandler.postDelayed(skipRuleTicker, 500L);
    }

    /** The player (videoGeneration) whose start was checked for an intro, and whose end for an outro. */
    public int skipIntroGeneration = -1;
    public int skipOutroGeneration = -1;

    /**
     * Applies the rule twice a second while an episode plays: a player that starts at the
     * beginning (within the first 3 s) goes past the intro, once; the outro's last seconds go
     * on to the next episode (or the page says it ended), once per player.
     */
    public final Runnable skipRuleTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!videoActive || playbackMode != 3 || skipRuleList == null) return;
            mainHandler.postDelayed(this, 500L);
            Rules.SkipRule rule = currentSkipRule();
            int duration = durationMs();
            if (rule == null || player == null && !softwareDecoding || duration <= 0 || videoPaused) return;
            int position = currentPositionMs();
            if (skipIntroGeneration != videoGeneration) {
                skipIntroGeneration = videoGeneration;
                if (rule.openingMs > 0 && position < 3000 && rule.openingMs > position && rule.openingMs < duration) {
                    seekVideo(rule.openingMs);
                    showVideoStatus("已跳过片头" + (rule.openingMs / 1000) + "秒");
                    return;
                }
            }
            if (rule.endingMs > 0 && skipOutroGeneration != videoGeneration && position > rule.openingMs
                    && position >= duration - rule.endingMs) {
                skipOutroGeneration = videoGeneration;
                EpisodeList list = skipRuleList;
                int next = episodeIndex + 1;
                if (list == episodeList && episodeIndex >= 0 && next < list.episodes.size()) {
                    showToast("已跳过片尾，即将播放" + episodeTitle(list.episodes.get(next), next));
                    playEpisode(next);
                } else {
                    seekVideo(duration);
                    showVideoStatus("已跳过片尾");
                }
            }
        }
    };

    /** 片头片尾 on the video page: the account's rules are read first (their ids name what a delete removes). */
    public void openSkipSettings() {
        if (savedToken().isEmpty()) {
            showLoginRequired(this);
            return;
        }
        if (skipRuleState != null && skipRuleState.isOpen()) return;
        final EpisodeList list = skipRuleList;
        final int index = episodeIndex;
        final int generation = videoGeneration;
        showVideoStatus("正在读取片头片尾规则");
        loadSkipRules(true, ok -> {
            if (!ok || !videoActive || playbackMode != 3 || skipRuleList != list || episodeIndex != index) return;
            showSkipSettingsDialog(list, index, generation == videoGeneration ? currentPositionMs() : 0);
        });
    }

    /**
     * The skip dialog of episode index: 片头 ends at the position playing now less 回退秒数
     * (said late is corrected back), 片尾 is the length cut from the end; both 0 deletes the
     * video's rule. 保存 is SkipSettingsClickListener.
     */
    public void showSkipSettingsDialog(EpisodeList list, int index, int positionMs) {
        Episode episode = list.episodes.get(index);
        Rules.SkipRule matched = Rules.findBestRule(list.detailUrl, list.title, SkipRules.matchRules(skipRules));
        SkipRules.Rule known = SkipRules.find(skipRules, matched);
        int start = Math.max(0, positionMs / 1000);
        LinearLayout form = createFormLayout();
        form.setPadding(dp(18), dp(8), dp(18), dp(4));
        addLabel(form, matched == null ? "这部剧还没有片头片尾规则。"
                : "当前规则：片头" + (matched.openingMs / 1000) + "秒，片尾" + (matched.endingMs / 1000) + "秒。");
        addLabel(form, "当前播放位置" + start + "秒。片头将设为当前位置减去回退秒数；两项都为0时删除这部剧的规则。");
        TimePoint startPoint = new TimePoint(0);
        TimePoint endPoint = new TimePoint(matched == null ? 0 : matched.endingMs / 1000);
        EditText back = addInput(form, "回退秒数", android.text.InputType.TYPE_CLASS_NUMBER);
        back.setText("0");
        EditText ending = addInput(form, "片尾秒数", android.text.InputType.TYPE_CLASS_NUMBER);
        ending.setText(String.valueOf(endPoint.seconds));
        back.addTextChangedListener(secondsWatcher(startPoint));
        ending.addTextChangedListener(secondsWatcher(endPoint));
        Button save = addButton(form, "保存");
        styleTree(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "片头片尾设置";
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        SkipRuleState state = new SkipRuleState(dialog, episode, index, list,
                known == null ? "" : known.startPattern, known == null ? "" : known.endPattern);
        skipRuleState = state;
        skipRuleScope.cancel();
        skipRuleScope = new ReaderHost();
        final ReaderHost scope = skipRuleScope;
        save.setOnClickListener(new SkipSettingsClickListener(this, state, save, start, startPoint, endPoint, index, episode, dialog));
        dialog.dismissListener = d -> {
            state.closed = true;
            scope.cancel();
            if (skipRuleState == state) skipRuleState = null;
        };
        dialog.show();
    }

    /** Keeps point at the whole seconds typed (empty or unreadable: 0). */
    public static android.text.TextWatcher secondsWatcher(final TimePoint point) {
        return new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                int value = 0;
                try {
                    value = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException ignored) {
                    // An empty field counts as 0.
                }
                point.seconds = Math.max(0, Math.min(3600, value));
            }
        };
    }

    // ==== Members of CategoryClickListener, DelegatedLaunch, SortAndPostTask and ViewActionTask.
    // (FetchTask2 / RequestCallable: ApiClient.fetchBytes / executeRequest.)

    // -- 分类推荐 (CategoryClickListener; the list itself is showCategoryDialog): the platform playlists (歌单 of a music site) the open
    // lists hold, by category; a playlist's categories are its tags.

    /** The categories and their playlists, as loadCategoryCatalog last read them. */
    public LinkedHashMap<String, ArrayList<SongInfo>> categoryCatalog = new LinkedHashMap<>();

    /**
     * Reads the category catalog from what is loaded now (the list open and the search results):
     * every platform playlist among them under each of its tags, each playlist once per category.
     */
    public LinkedHashMap<String, ArrayList<SongInfo>> loadCategoryCatalog() {
        LinkedHashMap<String, ArrayList<SongInfo>> catalog = new LinkedHashMap<>();
        ArrayList<SongInfo> seen = new ArrayList<>(playlist);
        seen.addAll(searchResults);
        HashSet<String> added = new HashSet<>();
        for (SongInfo item : seen) {
            if (item == null || !("playlist".equals(item.resultType) || "playlist".equals(item.kind))) continue;
            for (String tag : orDefault(item.tags, "").split("[,，、/|]+")) {
                String category = tag.trim();
                if (category.isEmpty() || !added.add(category + "\n" + item.source + "\n" + item.id)) continue;
                ArrayList<SongInfo> list = catalog.get(category);
                if (list == null) catalog.put(category, list = new ArrayList<>());
                list.add(item);
            }
        }
        return catalog;
    }

    /** The playlists of category in catalog (a copy; empty when the category has none). */
    public static ArrayList<SongInfo> playlistsForCategory(LinkedHashMap<String, ArrayList<SongInfo>> catalog, String category) {
        ArrayList<SongInfo> found = catalog == null ? null : catalog.get(category == null ? "" : category.trim());
        return found == null ? new ArrayList<SongInfo>() : new ArrayList<>(found);
    }

    // -- Live route sorting (SortAndPostTask, then SortResultTask / SortFallbackTask / DelegatedLaunch
    // -> launch): the resolved lines of a channel ordered by the line-quality record of the user's
    // catalog cache (CatalogCache.quality, the same table GuardedSyncTask writes).

    /** Raised for each route sort started; a sort whose number is no longer this one plays nothing. */
    public final java.util.concurrent.atomic.AtomicInteger sortGeneration = new java.util.concurrent.atomic.AtomicInteger();

    /** A copy of group whose lists can be reordered without touching group. */
    @SuppressWarnings("unchecked")
    public static RouteGroup copyGroup(RouteGroup group) {
        RouteGroup copy = new RouteGroup();
        copy.type = group.type;
        copy.name = group.name;
        copy.label = group.label;
        copy.extra = group.extra;
        copy.format = group.format;
        copy.userAgent = group.userAgent;
        copy.referer = group.referer;
        copy.headers = new HashMap<>(group.headers);
        copy.urls = new ArrayList<>(group.urls);
        copy.backupUrls = new ArrayList<>(group.backupUrls);
        copy.routes = new ArrayList<>(group.routes);
        copy.keys = new ArrayList<>(group.keys);
        copy.items = new ArrayList(group.items);
        return copy;
    }

    /** The group a route entry belongs to: its type, channel name, label and extra data. */
    public static final class GroupInfo {
        public final String type;
        public final String name;
        public final String label;
        public final String extra;

        public GroupInfo(String type, String name, String label, String extra) {
            this.type = type == null ? "" : type;
            this.name = name == null ? "" : name;
            this.label = label == null ? "" : label;
            this.extra = extra == null ? "" : extra;
        }
    }

    /**
     * The route entry at position of items (a group's entries: one ChannelItem per line, name =
     * route name, url = its address, lineSpec = its line's quality key), made anew for group: route name,
     * address and line stay; group name, label, kind and extra data are the group's.
     */
    public static ChannelInfo bindItem(ArrayList items, int position, GroupInfo group) {
        ChannelItem from = (ChannelItem) items.get(position);
        ChannelInfo entry = new ChannelInfo(from.name, from.url, group.name, from.format, group.extra);
        entry.lineSpec = from.lineSpec;
        entry.kind = group.type;
        entry.label = group.label;
        return entry;
    }

    /**
     * Plays channel from group once its routes were sorted, unless the start is no longer the one
     * wanted: another sort began, the live page was reopened or the user changed (key, user), or
     * another play mode, catalog group or channel is current now. When group's entries (items)
     * are in step with its lines, they give the order of urls and routes. keep gives the route
     * chooser this order; ask asks for the route (when there is a choice), otherwise route
     * routeIndex plays; announce says the lines were put in order.
     */
    public static void launch(MainActivity activity, int playMode, int routeIndex, int generation, String key, String user,
            int groupId, boolean ask, boolean keep, boolean announce, ChannelItem channel, RouteGroup group) {
        if (activity.isFinishing() || activity.isDestroyed() || channel == null || group == null) return;
        if (generation != activity.sortGeneration.get() || !activity.isActiveKey(key) || user == null
                || !user.equals(activity.currentUser()) || playMode != activity.currentMode
                || groupId != activity.currentSourceId || !activity.isChannelCurrent(channel.name)) return;
        if (!group.items.isEmpty() && group.items.size() == group.keys.size()) {
            group.urls.clear();
            group.routes.clear();
            for (Object item : group.items) {
                group.urls.add(((ChannelItem) item).url);
                group.routes.add(((ChannelItem) item).name);
            }
        }
        if (group.urls.isEmpty()) return;
        if (keep) cacheLiveRoutes(activity, channel, group);
        if (announce) activity.announce("已按线路质量排列" + group.urls.size() + "条线路");
        // The sorted routes go straight to the chooser (checkRoutes is what started the sort).
        if (ask && needsRouteCheck(channel, group)) showRouteChooser(activity, channel, group);
        else activity.playRoute(channel, group, Math.max(0, Math.min(routeIndex, group.urls.size() - 1)));
    }

    // -- 应用歌曲编辑 (ViewActionTask mode 0): a name typed for a song is put on the song.

    /**
     * Gives song the name title (a blank one is refused): the open list shows it, the button that
     * showed the old name shows the new one and keeps the focus.
     */
    public void applySongEdit(SongInfo song, String title, Button sourceView) {
        if (song == null || isFinishing() || isDestroyed()) return;
        String name = title == null ? "" : title.trim();
        if (name.isEmpty()) {
            showToast("名称不能为空。");
        } else {
            song.title = name;
            song.name = name;
            if (playlist.contains(song)) refreshPlaylist(false);
            if (sourceView != null) sourceView.setText(name);
            announce("已改名为：" + name);
        }
        if (sourceView != null) requestFocusFor(sourceView);
    }

    // ==== The chapter reader as a page-by-page reader, and the players'
    // release off the main thread.

    // -- Page turns on the chapter reader: its pages are the chapters. NovelSearchPanel.startReading
    // hands the reader it opens to attachReader; a swipe on its text (SwipeTouchListener2) turns to
    // the next or previous chapter through turnPage and a posted ReaderRefreshRunnable.

    /** The view of the open chapter reader that takes page-turn swipes (its text list); null before one opens. */
    public View readerView;
    /** How the open reader turns its pages: 3 = chapter by chapter, by a swipe on the text; 0 = no reader. */
    public int readerMode;
    /** A turn is posted and has not run yet: touches on the text wait for it. */
    public boolean pageTurning;
    /**
     * Set while the reader's text is being selected for copying, so a drag is not taken as a turn.
     * The chapter reader has no selection of its own yet, so nothing sets it now.
     */
    public boolean selectionMode;
    /** Raised each time the reader shows another page, so a swipe begun on an older page does nothing. */
    public int pageVersion;
    /** The page shown when the touch went down (the page a swipe turns from). */
    public int touchStartPage;
    /**
     * Set when a touch on the text was already taken by something else (a long press), so its
     * release is not also read as a swipe. Nothing on the chapter reader takes a long press yet.
     */
    public boolean touchHandled;

    /** The chapter reader open on the novel page, or null. */
    public NovelSearchPanel.ChapterReader openReader() {
        return currentPanel instanceof NovelSearchPanel ? ((NovelSearchPanel) currentPanel).readerSession : null;
    }

    /** A chapter reader was opened: its text turns pages by swipe, and its voice says the page turned to. */
    public void attachReader(NovelSearchPanel.ChapterReader reader) {
        readerView = reader.chapterList;
        readerMode = 3;
        pageTurning = false;
        pageVersion++;
        speechState = 3;
        reader.chapterList.setOnTouchListener(new SwipeTouchListener2(this));
    }

    /** The page (chapter index) the open reader shows or is loading; -1 without a reader. */
    public int currentPageIndex() {
        NovelSearchPanel.ChapterReader reader = openReader();
        return reader == null ? -1 : reader.requestedChapter;
    }

    /**
     * A one-finger swipe from (x, y) at downTime to event: sideways as the video page takes it
     * (isHorizontalSwipe), or straight up or down by at least minDistance, half again as far as
     * across, within 1200 ms (the video page's vertical swipe).
     */
    public static boolean isSwipeGesture(MainActivity activity, float x, float y, long downTime, MotionEvent event, int minDistance) {
        if (isHorizontalSwipe(activity, x, y, downTime, event, minDistance)) return true;
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        long duration = event.getEventTime() - downTime;
        return duration >= 0 && duration <= 1200L && Math.abs(dy) >= minDistance && Math.abs(dy) >= Math.abs(dx) * 1.5f;
    }

    /**
     * Turns from startPage by direction (1 on, -1 back) if the reader still shows startPage. The
     * turn runs posted (ReaderRefreshRunnable), and the title of the page turned to is said once
     * the turns stop coming (PendingSpeechRunnable).
     */
    public static void turnPage(MainActivity activity, int startPage, int direction) {
        NovelSearchPanel.ChapterReader reader = activity.openReader();
        if (reader == null || !reader.isAvailable() || activity.currentPageIndex() != startPage || activity.pageTurning) return;
        int target = startPage + direction;
        if (target < 0 || target >= reader.chapters.size()) {
            activity.announce(direction < 0 ? "已经是第一章" : "已经是最后一章");
            return;
        }
        activity.pageTurning = true;
        activity.mainHandler.post(new ReaderRefreshRunnable(activity, target, 0));
        activity.requestSpeech(1, reader.chapters.get(target).title);
    }

    /**
     * Shows page position of the open reader from offset (a character offset into its text): the
     * reading stops (its record is kept), and the chapter loads, read aloud when 自动朗读 is on.
     */
    public void refreshReader(int position, int offset) {
        pageTurning = false;
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null || !reader.isAvailable() || position < 0 || position >= reader.chapters.size()) return;
        reader.stopReading();
        reader.requestedChapter = position;
        reader.startOffset = Math.max(0, offset);
        pageVersion++;
        reader.loadChapter(false, reader.owner.autoReadCheck.isChecked());
    }

    // -- A short text said by the reader's voice (the title of a page turned to). Requests made in
    // quick succession replace one another, so only the last is said (PendingSpeechRunnable).

    /** Raised by each request; a posted PendingSpeechRunnable of an older one finds it changed and does nothing. */
    public int pendingSpeechSequence;
    public String pendingSpeechText = "";
    public int pendingSpeechFlags;
    public Runnable pendingSpeechRunnable;
    /** The reader's voice: 0 no reader page, 3 a reader page is open whose voice may say short texts. */
    public int speechState;

    /**
     * Says text after a short pause unless another request comes first. flags: 1 = the screen
     * reader is told the text as well.
     */
    public void requestSpeech(int flags, String text) {
        if (pendingSpeechRunnable != null) mainHandler.removeCallbacks(pendingSpeechRunnable);
        pendingSpeechText = text == null ? "" : text;
        pendingSpeechFlags = flags;
        pendingSpeechRunnable = new PendingSpeechRunnable(this, ++pendingSpeechSequence);
        mainHandler.postDelayed(pendingSpeechRunnable, 400L);
    }

    /** The open reader can speak: it is still usable and its voice is neither released nor switched off. */
    public boolean isSpeechReady() {
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null || !reader.isAvailable() || !(reader.player.engine instanceof SpeechEngine)) return false;
        SpeechEngine engine = (SpeechEngine) reader.player.engine;
        return !engine.released && engine.isSpeechEnabled();
    }

    /** Says text by the open reader's voice unless it is reading aloud (flags as requestSpeech). */
    public void speakText(int flags, String text) {
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null) return;
        if ((flags & 1) != 0) announce(text);
        // The chapter's own reading has the voice: a title would cut into it.
        if (reader.isPlaying()) return;
        ((SpeechEngine) reader.player.engine).speak(text, null, null);
    }

    // -- The online read-aloud player (PlaybackCompletionListener, PlaybackErrorListener): one
    // MediaPlayer playing a downloaded audio file, deleted once played. Nothing in the app starts
    // such a reading yet (the server has no read-aloud audio), so the player stays null.

    /** The online read-aloud player now playing, and its audio file. */
    public android.media.MediaPlayer currentPlayer;
    public File currentPlayerFile;

    /** The online reading's audio came to its end: its player and file go, and the screen shows it stopped. */
    public void onPlaybackFinished() {
        releaseOnlinePlayer();
        announce("在线朗读完毕");
        updateUi();
    }

    /** Releases the online read-aloud player and deletes its file. */
    public void releaseOnlinePlayer() {
        android.media.MediaPlayer player = currentPlayer;
        File file = currentPlayerFile;
        currentPlayer = null;
        currentPlayerFile = null;
        if (player != null) cleanupPlayer(player, file);
    }

    /** Releases a read-aloud player and deletes the audio file it played (a failing release is ignored). */
    public static void cleanupPlayer(android.media.MediaPlayer player, File file) {
        try {
            player.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "read-aloud player release failed", e);
        }
        if (file != null && file.exists() && !file.delete()) Log.w(TAG, "read-aloud file not deleted: " + file);
    }

    // -- The download folder a waiting download writes to (FileReadyConsumer): the item whose
    // download waits for the folder, and the folder it runs with.

    /** The item (name) whose download is waiting for the download folder; "" when none. */
    public String activeItemName = "";
    /** The download folder the running download writes to ("" = the saved download root). */
    public String activeRootPath = "";

    /** Whether name is the item still waiting for the download folder. */
    public boolean isActiveItem(String name) {
        return name != null && !name.isEmpty() && name.equals(activeItemName);
    }

    // -- The compatible decoder (LibVLC) is released off the main thread: a release can take long
    // while the decoder's threads stop (PlayerDetachRunnable, then PlayerReleaseRunnable).

    public final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(9));

    /**
     * Stops (stopFirst) and releases player on the calling (release) thread. callback runs on the
     * main thread: after the release when waitForRelease, otherwise at once while the release goes
     * on.
     */
    public static void releasePlayer(MainActivity activity, org.videolan.libvlc.MediaPlayer player, boolean stopFirst,
            boolean waitForRelease, Runnable callback) {
        if (callback != null && !waitForRelease) activity.mainHandler.post(callback);
        try {
            if (player != null) {
                if (stopFirst) player.stop();
                player.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "VLC release failed", e);
        } finally {
            if (callback != null && waitForRelease) activity.mainHandler.post(callback);
        }
    }

    // ==== The 我看的 restore with the video's whole episode list
    // (HistorySourcesRestoreTask), the live channel menu (ChoiceClickListener3), 选择音质 on the
    // now-playing page (SourceChoiceListener), and the members of two older live variants
    // (PlaybackCheckRunnable, OnlineTvCatalogTask) that nothing creates.

    // ---- 我看的 restore (HistorySourcesRestoreTask). A watch record that knows its video's detail
    // address is opened with the video's sources read again, so the episode list (and with it the
    // next episode) is there; a record without one plays its own address (prepareItem).

    /**
     * The sources of a video (worker thread): its detail address is read (/api/video/detail answers
     * "sources", each {name, episodes:[{title, url}]}) and each source becomes an EpisodeList. The
     * list's title is the video's name when the detail gives one (the video page shows it with the
     * episode number), else the source's name. Episodes without an address are left out, and so
     * are sources left empty by that.
     */
    public static ArrayList<EpisodeList> loadSources(String detail) throws IOException, JSONException {
        String address = detail == null ? "" : detail.trim();
        if (address.isEmpty()) throw new IOException("没有视频详情地址");
        JSONObject answer = ApiClient.request("GET", address, null, null, 20);
        String videoTitle = answer.optString("title", "").trim();
        JSONArray sources = answer.optJSONArray("sources");
        ArrayList<EpisodeList> lists = new ArrayList<>();
        if (sources == null) return lists;
        for (int s = 0; s < sources.length(); s++) {
            JSONObject source = sources.optJSONObject(s);
            if (source == null) continue;
            EpisodeList list = new EpisodeList();
            list.title = videoTitle.isEmpty() ? source.optString("name", "").trim() : videoTitle;
            list.detailUrl = address;
            JSONArray episodes = source.optJSONArray("episodes");
            for (int e = 0; episodes != null && e < episodes.length(); e++) {
                JSONObject episode = episodes.optJSONObject(e);
                String url = episode == null ? "" : episode.optString("url", "").trim();
                if (url.isEmpty()) continue;
                list.episodes.add(new Episode(episode.optString("title", "").trim(), url));
            }
            if (!list.episodes.isEmpty()) lists.add(list);
        }
        return lists;
    }

    /**
     * The open of a 我看的 record with a detail address (openListenItem): the video's
     * sources are read (HistorySourcesRestoreTask), the record's episode is found among them and
     * plays from where the record stopped; without a match the record's own address plays.
     */
    public Runnable restoreSources(ListenItem item, BooleanSupplier stillCurrent) {
        final int generation = ++restoreGeneration;
        final String play = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        final int index = watchItems.indexOf(item);
        return () -> {
            // playEpisode keeps this position for the episode it starts (a fallback play takes its
            // position from the record itself).
            pendingResumeMs = Math.max(0, item.positionMs);
            new HistorySourcesRestoreTask(this, generation, stillCurrent, item.detailUrl.trim(), play, item,
                    item.sourceTitle, index).executeOnExecutor(LIST_LOADER);
        };
    }

    // ---- The live channel menu (long press on a channel of the live page): 播放, 选择线路 or 回看
    // (ChoiceClickListener3).

    /** The menu of a channel row: 播放 plays it as a tap does, 选择线路 offers each of its lines, 回看 its past hours. */
    public void showChannelMenu(ChannelItem channel, ChannelGroup group) {
        if (channel == null) return;
        // ChoiceClickListener3 plays through openLiveChannel with the group shown (返回 comes back to it).
        liveGroup = group;
        dialogBuilder(contentList).setTitle(channel.name)
                .setItems(new String[]{"播放", "选择线路", "回看"}, new ChoiceClickListener3(this, channel))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 回看 of a channel: the hours of the past day, newest first; the hour under way is a time
     * shift up to now (ReplayUrlTask ends a range a minute before now). The one chosen plays
     * (openReplay); the relay knows the channel by its key (MediaUtils.resolveChannelKey: CCTV-1
     * 综合 is cctv1, CCTV-5+ is cctv5plus).
     */
    public void showReplayChooser(ChannelItem channel) {
        if (channel == null) return;
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(java.util.Calendar.MINUTE, 0);
        start.set(java.util.Calendar.SECOND, 0);
        start.set(java.util.Calendar.MILLISECOND, 0);
        int today = start.get(java.util.Calendar.DAY_OF_YEAR);
        final long[] starts = new long[24];
        String[] labels = new String[starts.length];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = start.getTimeInMillis();
            int hour = start.get(java.util.Calendar.HOUR_OF_DAY);
            labels[i] = (start.get(java.util.Calendar.DAY_OF_YEAR) == today ? "今天 " : "昨天 ")
                    + String.format(Locale.ROOT, i == 0 ? "%02d:00 至今" : "%02d:00-%02d:00", hour, hour + 1);
            start.add(java.util.Calendar.HOUR_OF_DAY, -1);
        }
        dialogBuilder(contentList).setTitle(channel.name + " · 回看")
                .setItems(labels, (dialog, which) -> openReplay(channel, app.core.MediaUtils.resolveChannelKey(channel.name, channel.group), starts[which], starts[which] + 3600000L))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 选择线路 of a channel: the route remembered for it is forgotten and all its catalog lines are
     * resolved (ResolveUrlTask), so the route chooser lists each one. A channel that has no catalog
     * line (a public or custom list) has nothing to choose.
     */
    public void manageChannel(ChannelItem channel) {
        if (channel == null) return;
        if (currentUser().isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        if (catalogLines(channel).isEmpty()) {
            showMessage(channel.name + "没有可选择的直播线路。");
            return;
        }
        chosenRoutes.remove(channel.name);
        resolveChannelRoutes(channel);
    }

    // ---- The live stable check of the older form (PlaybackCheckRunnable; the built one is
    // LiveStableCheck, which startLiveStableCheck posts).

    /**
     * A live channel's playback was judged (PlaybackCheckRunnable): stable says that it has played
     * on steadily since windowStartMs (ms after the check began), which is what the page tells
     * the user and the diagnostic log keeps.
     */
    public void applyPlayback(ChannelItem channel, boolean stable, long windowStartMs) {
        if (channel == null || channel != currentChannel) return;
        if (stable) showVideoStatus("直播正在播放。");
        logEvent(this, stable ? "live_window_stable" : "live_window_unstable",
                "channel=" + channel.name + ", windowStartMs=" + windowStartMs);
    }

    // ---- The live catalog read of the older form (OnlineTvCatalogTask; the built read is
    // app.callback.DispatchRunnable kind 5, which openLivePage starts): the signed-in user's sealed
    // catalog cache decoded, then shown on the live page with group tabId in focus.

    /**
     * The user's live catalog from the sealed cache (worker thread), decoded as kind 5 decodes it.
     * Throws when user is no longer the signed-in one or the cache holds no catalog for the
     * current sources yet (the download then brings it).
     */
    public static CatalogView loadPrivateCatalog(int tabId, MainActivity activity, String user) throws IOException, JSONException {
        JSONObject prepared;
        JSONArray sources;
        synchronized (activity.catalogLock) {
            if (user == null || user.isEmpty() || !user.equals(activity.currentUser())) throw new IOException("登录状态已变化");
            CatalogCache cache = activity.catalogCache();
            cache.load(user);
            prepared = cache.getPreparedIfCurrent();
            sources = cache.copySources();
        }
        if (prepared == null) throw new IOException("直播配置尚未准备好");
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < sources.length(); i++) ids.add(sources.getJSONObject(i).getString("id"));
        return CatalogJsonCodec.parseCatalogView(prepared, ids);
    }

    /**
     * The answer of that read (on its worker thread): on the main thread a catalog still for the
     * signed-in user is published and the live page, if shown, lists its groups with group tabId
     * in focus; a failure is said on the live page's status line.
     */
    public void onPrivateCatalogLoaded(int tabId, String user, CatalogView catalog, Exception error) {
        mainHandler.post(() -> {
            if (isFinishing() || isDestroyed() || user == null || !user.equals(currentUser())) return;
            if (catalog == null) {
                liveConfigStatus = "直播配置读取失败：" + describeError(this, error, "请稍后重试。");
                refreshLiveStatus();
                return;
            }
            synchronized (catalogLock) {
                this.catalog = catalog;
                catalogView = catalog;
                catalogUserId = user;
                catalogLoaded = true;
                catalogLoadedAt = System.currentTimeMillis();
            }
            if (liveStatusView == null || !liveStatusView.isAttachedToWindow()) return;
            liveConfigStatus = catalog.categories.isEmpty() ? "直播配置已更新，暂无可用频道。" : "共 " + catalog.categories.size() + " 个频道分类。";
            showChannelGroups(tabId, catalog.categories);
        });
    }

    // ---- 选择音质 on the now-playing page (SourceChoiceListener): the playing song's qualities.

    /**
     * Offers the qualities of the song that plays (those its list gave it; a song without any gets
     * 默认品质). The one chosen is remembered and the song plays on at it from where it was.
     */
    public void showQualityChooser() {
        SongInfo song = currentSong;
        if (song == null) {
            showMessage("当前没有正在播放的歌曲。");
            return;
        }
        ArrayList<QualityOption> options = defaultQualities(song);
        if (options.isEmpty()) options.add(new QualityOption("默认品质", ApiClient.resolveUrl(song), ""));
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = orDefault(options.get(i).label, "品质" + (i + 1));
        dialogBuilder(this).setTitle("选择音质")
                .setItems(labels, new SourceChoiceListener(song, this, options))
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- The 我听的 record menus, 清空 of the histories, and the song menu's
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

    // ==== Members that small posted runnables and listeners call.

    /**
     * A refresh of account from the server (AccountRefreshTask), posted by ActivityAction kind 0:
     * it starts only while account is still the signed-in login, so a refresh asked for a replaced
     * login reads nothing.
     */
    public void refreshAccount(Account account) {
        if (account == null || !isAccountCurrent(account)) return;
        startAccountRefresh();
    }

    /**
     * Opens the installed app packageName at its launcher screen (a row of an app list dialog,
     * ItemClickListener4 kind 1). A package that is not installed, or has no launcher screen, is
     * said to be missing. closeAfter also closes this screen once the app opened; false keeps it
     * behind the opened app, so Back returns here.
     */
    public void launchPackage(String packageName, boolean closeAfter) {
        String name = packageName == null ? "" : packageName.trim();
        Intent intent = name.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(name);
        if (intent == null) {
            showMessage("没有找到这个应用，可能尚未安装。");
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logEvent(this, "launch_failed", name + ": " + describeError(e));
            showMessage("无法打开这个应用。");
            return;
        }
        if (closeAfter) finish();
    }

    // ---- AI 音频: the AI audio generation page of AudioTaskController. The main menu's
    // AI 音频 entry (openSectionPage "aiaudio") opens it; the controller holds the page's state and
    // does its work (submit, status polling, records, play, delete, regenerate, 补款领取), this
    // builds its views and hands it the reference audio the picker returns (request 7304).

    /** Screen number of the AI audio page (currentScreen while it is shown). */
    public static final int AI_AUDIO_SCREEN = 29;

    /**
     * Builds the AI audio page for the signed-in account and makes its controller the current
     * panel (its answers act only while it is), then reads the records and the request still
     * awaiting confirmation. The controller's field names are the first commit's: the prompt is
     * speedInput/speedValue, the speaker (音色ID) volumeInput/volumeValue, and the speech rate,
     * volume and pitch pitchInput, tuneInput and gainInput (ClickActionListener3 reads them so).
     */
    public void showAiAudioPage() {
        AudioTaskController page = new AudioTaskController(this, currentAccount());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = page.createLabel("AI音频生成");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        root.addView(heading);
        page.statusView = page.createLabel("");
        // The controller's messages are read out as they change (TextSetter only sets new text).
        page.statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(page.statusView);

        // The form scrolls on its own, so the record list below keeps its share of the screen.
        ScrollView formScroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        formScroll.addView(form);
        page.speedInput = page.addLabeledInput(form, "提示词（1到3000字）", page.speedValue, false);
        page.volumeInput = page.addLabeledInput(form, "音色ID（可不填）", page.volumeValue, false);
        page.pitchInput = page.addLabeledInput(form, "语速（-50到100）", page.pitchValue, true);
        page.tuneInput = page.addLabeledInput(form, "音量（-50到100）", page.toneValue, true);
        page.gainInput = page.addLabeledInput(form, "音调（-12到12）", page.gainValue, true);
        page.checkBox = new CheckBox(this);
        page.checkBox.setText("添加AI生成水印");
        page.checkBox.setChecked(page.checkboxState);
        styleView(page.checkBox);
        form.addView(page.checkBox);
        page.managedViews.add(page.checkBox);
        page.hintView = page.createLabel("");
        form.addView(page.hintView);
        page.updateReferenceHint();
        page.addButton(form, "添加参考音频", new PickerClickListener(page, 0));
        page.addButton(form, "移除最后一条参考音频", new AudioClickListener(page, 0));
        page.submitButton = page.addButton(form, "提交生成", new ClickActionListener3(page, 0));
        page.addButton(form, "查询结果", new PickerClickListener(page, 1));
        page.loadMoreButton = page.addButton(form, "更早记录", new PickerClickListener(page, 2));
        page.actionButton = page.addButton(form, "补款领取", new ClickActionListener3(page, 1));
        page.playButton = page.addButton(form, "继续播放", new AudioClickListener(page, 1));
        root.addView(formScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        ListView records = new ListView(this);
        records.setContentDescription("生成记录");
        page.historyList = records;
        page.historyAdapter = new ListRowAdapter(this, this, page.historyItems, false);
        records.setAdapter(page.historyAdapter);
        records.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap plays the record; a long press or the menu key offers 下载/删除/重新生成.
        records.setOnItemClickListener(new ItemClickListener3(1, page));
        records.setOnItemLongClickListener(new ItemLongClickHandler(1, page));
        records.setOnKeyListener(new KeyHandler(1, page));
        styleView(records);
        root.addView(records, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // 返回 is not one of the controller's views, so it stays usable while a request runs.
        Button back = new Button(this);
        back.setText("返回");
        applyButtonTheme(back);
        back.setOnClickListener(v -> leaveAiAudioPage(page));
        root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentList = null;
        enterSection(AI_AUDIO_SCREEN, page);
        showPage(root, true, false);
        page.active = true;
        page.setBusy(false);
        TextSetter.setTextIfChanged(page.statusView, "正在读取生成记录。");
        page.fetchPending(false);
    }

    /**
     * Leaves the AI audio page for the main menu: the controller's session ends first (its poll
     * and playback stop, late answers are dropped), the form values stay in the controller.
     */
    public void leaveAiAudioPage(AudioTaskController page) {
        // leaveCurrentScreen ends the current panel's session; a page no longer current ends here.
        if (currentPanel != page) page.resetSession();
        leaveCurrentScreen();
        returnToMainMenu();
    }

    /**
     * The reference audio picker of the AI audio page (request 7304, PickerClickListener mode 0):
     * the chosen file is read (at most 10MB, FlowCallback) and added to the page's references
     * (AudioAddListener kind 0), which the next submission sends; the server checks its format
     * and length. A cancelled pick, or a page left meanwhile, adds nothing.
     */
    public boolean handleAudioReferenceResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7304) return false;
        if (!(currentPanel instanceof AudioTaskController)) return true;
        AudioTaskController page = (AudioTaskController) currentPanel;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            TextSetter.setTextIfChanged(page.statusView, "未选择参考音频。");
            return true;
        }
        if (page.referenceNames.size() >= 3) {
            TextSetter.setTextIfChanged(page.statusView, "参考音频最多3条。");
            return true;
        }
        page.submitTask(new app.callbacks.FlowCallback(page, data.getData(), 7)::call, new AudioAddListener(page, 0), null);
        return true;
    }

    // ---- 广播: the broadcast page's station search (RadioCatalog.search over the name
    // index radio-search.hzg, each hit checked against its region's slice of the catalogue), and
    // the radio confirm: a chosen station is polled with PlaybackCheckRunnable2 until the player
    // is first seen playing it (LiveStableCheck watches a picture, which a station has none of).

    /** The broadcast page's search box and the line that says how the search went (a live region). */
    public EditText radioSearchInput;
    public TextView radioSearchStatus;

    /** Puts the search box, 搜索电台 and the search's status line on the broadcast page (openRadioPage). */
    public void addRadioSearch(LinearLayout page) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("电台名称");
        input.setContentDescription("搜索电台");
        page.addView(input);
        radioSearchInput = input;
        addButton(page, "搜索电台").setOnClickListener(v -> searchRadio(input.getText().toString()));
        TextView status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        radioSearchStatus = status;
    }

    /** Says text on the broadcast page's status line (spoken as a live region) and announces it. */
    public void showRadioSearchStatus(String text) {
        if (radioSearchStatus != null) radioSearchStatus.setText(text);
        announce(text);
    }

    /**
     * Searches the broadcast catalogue for stations whose name holds keyword (off the main
     * thread: the first search reads and checks the whole index). The hits are listed like a
     * region (showChannelGroup); a newer search, a region opened or the page left drops them.
     */
    public void searchRadio(String keyword) {
        final String words = keyword == null ? "" : keyword.trim();
        if (SearchHistorySync.normalize(words).isEmpty()) {
            showRadioSearchStatus("请输入电台名称。");
            return;
        }
        // A region read still under way is superseded, as opening another region would.
        final long generation = ++broadcastGeneration;
        final int serial = ++requestSerial;
        final long session = SessionManager.generation;
        final ListView list = contentList;
        final ShouldAbortWait cancelled = new ShouldAbortWait(this, serial, session);
        showRadioSearchStatus("正在搜索电台：" + words);
        LIST_LOADER.execute(() -> {
            ArrayList<ChannelItem> items = new ArrayList<>();
            String failure = null;
            try {
                for (RadioCatalog.Station station : RadioCatalog.search(this, words, cancelled)) items.add(radioChannel(station));
            } catch (java.util.concurrent.CancellationException e) {
                return;
            } catch (RuntimeException e) {
                failure = messageOr(e.getMessage(), "广播搜索失败，请重试。");
            }
            final String error = failure;
            runOnUiThread(() -> {
                if (serial != requestSerial || session != SessionManager.generation || generation != broadcastGeneration
                        || contentList != list || broadcastMode != 0 || isFinishing() || isDestroyed()) return;
                if (error != null) showRadioSearchStatus(error);
                else if (items.isEmpty()) showRadioSearchStatus("没有找到名称包含“" + words + "”的电台。");
                else {
                    announce("找到" + items.size() + "个电台");
                    showChannelGroup(new ChannelGroup("radio-search:" + words, "搜索：" + words, items));
                }
            });
        });
    }

    /** A station of the catalogue as a channel to play: its addresses are its lines, its region its group. */
    public static ChannelItem radioChannel(RadioCatalog.Station station) {
        ChannelItem channel = new ChannelItem(station.name, station.urls.get(0), "", "", "");
        channel.urls = new ArrayList<>(station.urls);
        channel.backupUrls = new ArrayList<>(station.urls.subList(1, station.urls.size()));
        channel.group = station.region;
        channel.groupName = station.region;
        channel.kind = "radio";
        channel.source = "radio";
        return channel;
    }

    /** Set when a station was chosen and the player has not yet been seen playing it (PlaybackCheckRunnable2 clears it). */
    public boolean awaitingPlayback;

    /**
     * Plays a chosen station on the player page and waits for its confirm. An m3u address is read
     * first (worker thread): the streams it names for the station (PlaylistParser.parseM3u, the
     * name matched through ChannelNames) take its place among the station's lines.
     */
    public void playRadioStation(ChannelItem station) {
        final long serial = ++liveRequestSerial;
        final long epoch = SessionManager.generation;
        final ListView list = contentList;
        announce("正在打开电台：" + station.name);
        LIST_LOADER.execute(() -> {
            ArrayList<String> urls = new ArrayList<>();
            for (String url : station.urls) {
                if (!PlaylistParser.extractPath(url).endsWith(".m3u")) {
                    addUrl(url, urls);
                    continue;
                }
                try {
                    for (PlaylistParser.Channel found : PlaylistParser.parseM3u(new String[]{station.name}, ApiClient.fetchText(url, null))) addUrl(found.url, urls);
                } catch (java.io.IOException e) {
                    // A list that cannot be read gives way to the station's other addresses.
                    logEvent(this, "radio_playlist_failed", "station=" + station.name + ", error=" + describeError(e));
                }
            }
            mainHandler.post(() -> {
                if (!isCurrent(this, serial, epoch) || contentList != list) return;
                // The streams found are the station's lines (beginVideo keeps the channel only for its own lines).
                station.urls = urls;
                for (int i = 0; i < urls.size(); i++) station.playNames.add(buildPlayName("", i, ""));
                startLivePlayback(station, urls, true, null);
                awaitingPlayback = true;
                mainHandler.removeCallbacks(radioPlaybackTicker);
                mainHandler.postDelayed(radioPlaybackTicker, 500L);
            });
        });
    }

    /**
     * Runs PlaybackCheckRunnable2 every 500 ms while a chosen station waits for its confirm; it
     * stops once confirmed, or when the player page closed or plays something other than a station.
     */
    public final Runnable radioPlaybackTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!awaitingPlayback) return;
            if (playbackMode != 3 || currentChannel == null || isExcludedChannel(currentChannel) || isFinishing()) {
                awaitingPlayback = false;
                return;
            }
            new PlaybackCheckRunnable2(MainActivity.this).run();
            if (awaitingPlayback) mainHandler.postDelayed(this, 500L);
        }
    };

    /**
     * The radio confirm leaves out what is not a station of the broadcast catalogue: a TV
     * channel is confirmed by LiveStableCheck once its picture moves steadily.
     */
    public static boolean isExcludedChannel(ChannelItem channel) {
        return channel == null || !"radio".equals(channel.kind);
    }

    /** While the page says it is loading: the notice ends once the player is seen playing (a missed ready event would leave it up). */
    public void refreshRadioBusy() {
        boolean playing;
        try {
            playing = player != null ? player.isPlaying() : vlcPlayer != null && vlcPlayer.isPlaying();
        } catch (RuntimeException e) {
            // A player being released counts as not playing; the next check looks again.
            playing = false;
        }
        if (playing) setLoadingOverlay(false);
    }

    /**
     * The chosen station was seen playing for the first time: like a stable TV channel
     * (LiveStableCheck), its reconnect tries count afresh, and the page says the station plays.
     */
    public void onPlaybackConfirmed() {
        ChannelItem channel = currentChannel;
        if (channel == null) return;
        if (!liveState.key.equals(channel.key)) liveState = new LiveState(channel.key);
        liveState.stable = true;
        showVideoStatus("广播正在播放：" + channel.name);
        logEvent(this, "radio_playback_confirmed", "channel=" + channel.name);
    }

    // -- 我的收藏: FavoritesPanel for the signed-in account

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

    // -- 我看的: the record of the video being watched

    /**
     * The watch record of the video the page plays (prepareItem; playEpisode moves it to
     * the next episode); closeVideo saves its position.
     */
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

    // ---- PlaybackQueue's check for entries kept out of paging.

    /**
     * True for an entry that a list keeps but no source can list from: a file read from this
     * device (source local, or a content:/file: address) or an entry with no id and no link left
     * (a row read back from a saved context that lost them). Such an entry is never used to ask
     * for another page (PlaybackQueue.canSkip) and never counts as a radio programme
     * (PlaybackQueue.isRadioTrack). null is not hidden: callers test it themselves.
     */
    public static boolean isHidden(SongInfo song) {
        if (song == null) return false;
        String address = ApiClient.firstNonBlank(song.url, song.playUrl, song.mediaUrl).toLowerCase(Locale.US);
        if ("local".equals(normalizeSource(song.source)) || address.startsWith("content:") || address.startsWith("file:")) {
            return true;
        }
        return ApiClient.firstNonBlank(song.id, song.mid, song.hash, song.key, song.albumId, song.userId, song.link,
                song.sectionKey).isEmpty();
    }

    // ---- Search records, the live page session, an admin action on the user looked up

    /**
     * Changes the signed-in user's search records of one scope ("video", "live" or "music"):
     * kind "add", "delete" (keyword) or "clear" (keyword ""). The change is queued for the
     * server sync (SearchHistorySync) and stored at once. Returns whether the records changed, so
     * a caller syncs only then; a record that could not be stored is reported and counts as
     * unchanged.
     */
    public boolean editHistory(String scope, String kind, String keyword) {
        SearchHistorySync history;
        try {
            history = new SearchHistorySync(getSharedPreferences("jalnevia_settings", MODE_PRIVATE),
                    AccountStore.currentUserId(this));
        } catch (IllegalStateException e) {
            showToast(e.getMessage());
            return false;
        }
        synchronized (SearchHistorySync.lock) {
            try {
                JSONObject state = history.readState();
                ArrayList<String> before = SearchHistorySync.loadKeywords(scope, state);
                SearchHistorySync.appendOperation(scope, kind, keyword, state);
                // Deleting a record that is not there, or clearing an empty list, queues nothing.
                if (SearchHistorySync.loadKeywords(scope, state).equals(before)) return false;
                history.writeState(state);
                return true;
            } catch (Exception e) {
                showToast("搜索记录暂时无法保存，请重试。");
                return false;
            }
        }
    }

    /** The session of the live page: the key of its catalog load, which changes when the page reopens or the user changes. */
    public String getLiveSessionId() {
        return liveKey;
    }

    /**
     * A 管理中心 button that acts on the user looked up last (CheckBoxClickListener kind 2 reads
     * the lookup's holder when clicked): without a user it asks for a lookup first; otherwise the
     * administrator confirms, naming the user and the button's action, before action runs.
     */
    public void handleJsonClick(JSONObject user, View button, Runnable action) {
        if (user == null) {
            showToast("请先查询用户。");
            return;
        }
        CharSequence label = button instanceof TextView ? ((TextView) button).getText() : null;
        String title = label == null || label.length() == 0 ? "确认操作" : label.toString();
        confirmUserAction(user, title, "此操作会修改该用户的账号。", button, action);
    }

    // ==== Live replay, the live picture watchdog and the 我看的 restore's playing state, on the
    // video page (openReplay sets its isLive / isReplay).

    /** Opens a replay of channel (its relay id) on the video page: ReplayUrlTask finds the playable addresses. */
    public void openReplay(ChannelItem channel, String relayId, long startMillis, long endMillis) {
        if (channel == null) return;
        final ReplayRecord record = new ReplayRecord();
        record.channel = relayId;
        record.title = channel.name;
        record.startMillis = startMillis;
        record.endMillis = endMillis;
        final long serial = ++liveRequestSerial;
        final long epoch = SessionManager.generation;
        setBusy(true);
        showMessage("正在获取回看地址：" + channel.name);
        LIST_LOADER.execute(() -> {
            ArrayList<String> urls;
            Exception failure = null;
            try {
                urls = new ReplayUrlTask(this, record).call();
            } catch (Exception e) {
                urls = new ArrayList<>();
                failure = e;
            }
            final ArrayList<String> found = urls;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!isCurrent(this, serial, epoch)) return;
                setBusy(false);
                if (found.isEmpty()) {
                    showMessage(error == null ? "这个时间段暂无回看。" : messageOr(error.getMessage(), "回看地址获取失败，请重试。"));
                    return;
                }
                ChannelItem replay = copyChannel(channel);
                // The replay lines are the channel's lines while it plays (beginVideo keeps the
                // channel only for its own lines, and 切换线路 offers them).
                replay.url = found.get(0);
                replay.urls = new ArrayList<>(found);
                replay.playNames.clear();
                for (int i = 0; i < found.size(); i++) replay.playNames.add("回看" + buildPlayName("", i, ""));
                startLivePlayback(replay, found, true, null);
                isLive = false;
                isReplay = true;
            });
        });
    }

    // ---- Live picture watchdog (LivePlayerWatchdogTask): a live channel whose player says it
    // plays but has shown no new frame for 6.5 s is restarted, after the live permit confirms the
    // user may still watch (LiveRecoveryDeniedRunnable when it does not).

    /** The picture watchdog runs (setting live_video_output_watch, on unless turned off). */
    public boolean videoOutputWatchEnabled = true;

    /** The picture view for the log: its size and whether it is shown. */
    public String describeSurface() {
        View surface = videoSurface;
        if (surface == null) return "none";
        return surface.getWidth() + "x" + surface.getHeight() + (surface.isShown() ? "" : ",hidden");
    }

    /** The player the picture watchdog runs for (one chain per player). */
    public int videoOutputWatchPlayer = -1;

    /** Starts the picture watchdog of the current live player, once per player. */
    public void startVideoOutputWatchdog(PlayerHolder target) {
        if (target == null || target != player || videoOutputWatchPlayer == videoGeneration) return;
        videoOutputWatchPlayer = videoGeneration;
        scheduleVideoOutputWatchdog(videoGeneration, target);
    }

    /** Queues the next picture check of player playerId (one per second). */
    public void scheduleVideoOutputWatchdog(int playerId, PlayerHolder target) {
        videoOutputWatchEnabled = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("live_video_output_watch", true);
        mainHandler.postDelayed(new LivePlayerWatchdogTask(playerId, target, this), 1000L);
    }

    /**
     * Restarts a stalled live picture: the live permit is asked again first (a lapsed VIP or a
     * revoked permit ends recovery for this channel). False when no recovery could start.
     */
    public static boolean tryRecoverVideoOutput(MainActivity activity, int playerId, PlayerHolder target) {
        ChannelItem channel = activity.currentChannel;
        if (channel == null || activity.liveRecovering || activity.liveRecoveryBlocked || playerId != activity.videoGeneration) return false;
        final int id = ++activity.liveRecoveryId;
        activity.liveRecovering = true;
        activity.recoveringChannel = channel;
        final String token = activity.savedToken();
        final String media = activity.currentMediaUrl;
        activity.showVideoStatus("直播画面停顿，正在恢复。");
        LIST_LOADER.execute(() -> {
            boolean allowed;
            try (NetworkUtils.DeadlineScope ignored = NetworkUtils.open(30000L)) {
                new ActionHandler(token, "GET", "/catalog", null, 0).requestLiveAccess();
                allowed = true;
            } catch (Exception e) {
                allowed = false;
                logEvent(activity, "live_recovery_check_failed", "error=" + describeError(e));
            }
            if (!allowed) {
                activity.mainHandler.post(new LiveRecoveryDeniedRunnable(id, channel, activity));
                return;
            }
            activity.mainHandler.post(() -> {
                if (id != activity.liveRecoveryId || channel != activity.recoveringChannel) return;
                activity.liveRecovering = false;
                if (!activity.videoActive || !media.equals(activity.currentMediaUrl)) return;
                logEvent(activity, "live_recovery_restart", "media=" + describeMedia(media));
                activity.startVideoPlayback(0, media);
            });
        });
        return true;
    }

    // ---- 我看的 restore (HistorySourcesRestoreTask): the video's sources, the one chosen, the
    // episode playing and the 我看的 row the restore came from.

    /** The sources (episode lists) of the video a record was restored with. */
    public ArrayList<EpisodeList> sources = new ArrayList<>();
    public int currentSourceIndex;
    /** The episode playing (of episodeList; currentEpisode is the one in focus on the list). */
    public Episode playingEpisode;
    /** The 我看的 row the restored video came from (-1 for none). */
    public int historyIndex = -1;

    /**
     * The title of what plays now; announce says it, refresh puts it on the video page's status
     * line, focus moves the screen reader there.
     */
    public void setNowPlayingTitle(String title, boolean announce, boolean focus, boolean refresh) {
        videoTitle = title == null ? "" : title.trim();
        if (refresh) showVideoStatus("正在播放：" + videoTitle);
        if (announce) announce(videoTitle);
        if (focus && videoStatusView != null) requestFocusFor(videoStatusView);
    }

    /**
     * Plays episode of episodeList, opening the video page first when it is not shown (返回 goes
     * back to 我看的). fromStart false keeps a pending resume position (pendingResumeMs) for it;
     * true starts it at its beginning.
     */
    public void playEpisode(Episode episode, boolean fromStart) {
        EpisodeList list = episodeList;
        int index = list == null ? -1 : list.episodes.indexOf(episode);
        if (index < 0) return;
        if (!videoActive) {
            // Opening the page resets the pending position; the restore's position is kept for this episode.
            int resume = pendingResumeMs;
            openVideoPage(ApiClient.firstNonBlank(videoTitle, list.title, "视频"), "", null, 0, this::showWatchHistory);
            pendingResumeMs = resume;
        }
        // As playEpisode(int), but with the resume choice handed to loadItem.
        PlaybackItem item = new PlaybackItem();
        item.title = list.title;
        item.source = currentItem == null ? "" : currentItem.source;
        item.pageUrl = episode.url.trim();
        currentItem = item;
        episodeIndex = index;
        videoTitle = itemTitle(item, index);
        loadItem(item, fromStart);
    }

    // ==== Live TV playback (line resolve, routes and switching, replay helpers), the live
    // configuration download that fills the catalog, the broadcast directory and their
    // helpers, with the classes they use (LiveLineResolveTask, LiveConfigStatusUpdater,
    // LineChoiceListener, BroadcastLoadTask, ReplayUrlTask, ResolveUrlTask, LiveResolveTask,
    // RouteListRefresher, FanqieCategoryLoader).

    // ---- Live channel playback. A channel of the catalog names a catalog line
    // (CatalogCache.baseUrl/api/live/line/<source>/<stream>.m3u8); LiveLineResolveTask asks the live
    // service (POST /api/live/resolve) for its signed play address, then startLivePlayback opens it on
    // the video page. A failed line gives way to the channel's other lines (tryFallback).

    /**
     * The live channel playing (null for a video); its address tells a live line apart. The
     * video player reads it.
     */
    public ChannelItem currentChannel;
    /** Guards pendingId (the resolve in flight) between the resolve's end and a new start. */
    public final Object lock = new Object();
    /** The serial of the resolve in flight (0 when none). */
    public long pendingId;
    /** Raised for every channel start: a resolve of an older start publishes nothing. */
    public long liveRequestSerial;
    /** The catalog group (index in liveGroups) and play mode (0 live) the current start belongs to. */
    public int currentSourceId = -1;
    public int currentMode;
    /** The sign-in token the current live start was made with. */
    public String liveToken = "";
    /** A line resolve is under way. */
    public boolean loading;
    /** The resolve failed on the video page and the channel list was shown instead. */
    public boolean fallbackShown;
    /** The group whose channel plays, the resolved lines of that channel and the one playing. */
    public ChannelGroup liveGroup;
    public final ArrayList<String> liveUrls = new ArrayList<>();
    public final ArrayList<String> liveLineNames = new ArrayList<>();
    public int liveLineIndex;
    /** The catalog lines already tried for the channel now starting (each is tried once). */
    public final HashSet<String> triedLines = new HashSet<>();

    /** Whether a resolve started under serial sequence and login epoch is still the one wanted. */
    public static boolean isCurrent(MainActivity activity, long sequence, long epoch) {
        return sequence == activity.liveRequestSerial && epoch == SessionManager.generation
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Whether token is still the sign-in the current live start was made with. */
    public boolean isSamePlaylist(String token) {
        return token != null && !token.isEmpty() && token.equals(liveToken) && token.equals(savedToken());
    }

    /** One call of the live service (through the live permit, LiveUrlUtils.requestLiveConfig). */
    public JSONObject postJson(String method, String path, String token, JSONObject body) throws java.io.IOException {
        JSONObject reply = LiveUrlUtils.requestLiveConfig(method, path, token, body);
        if (reply == null) throw new java.io.IOException("直播服务没有返回内容");
        return reply;
    }

    /** A copy of a channel (its lists copied too), so a resolve result never changes the catalog's channel. */
    public static ChannelInfo createResult(ChannelInfo channel) {
        ChannelInfo copy = new ChannelInfo(channel.name, channel.url, channel.groupName, channel.format, channel.extra);
        copyFields(channel, copy);
        return copy;
    }

    public static ChannelItem copyChannel(ChannelItem channel) {
        ChannelItem copy = new ChannelItem(channel.name, channel.url, channel.referer, channel.origin, channel.userAgent);
        copyFields(channel, copy);
        return copy;
    }

    static void copyFields(ChannelItem from, ChannelItem to) {
        to.id = from.id;
        to.channelId = from.channelId;
        to.key = from.key;
        to.kind = from.kind;
        to.name = from.name;
        to.label = from.label;
        to.url = from.url;
        to.referer = from.referer;
        to.origin = from.origin;
        to.userAgent = from.userAgent;
        to.cookie = from.cookie;
        to.group = from.group;
        to.groupName = from.groupName;
        to.tvgId = from.tvgId;
        to.source = from.source;
        to.format = from.format;
        to.extra = from.extra;
        to.lineSpec = from.lineSpec;
        to.headers = new HashMap<>(from.headers);
        to.urls = new ArrayList<>(from.urls);
        to.backupUrls = new ArrayList<>(from.backupUrls);
        to.fallbackUrls = new ArrayList<>(from.fallbackUrls);
        to.playUrls = new ArrayList<>(from.playUrls);
        to.playNames = new ArrayList<>(from.playNames);
        to.tracks.clear();
        to.tracks.addAll(from.tracks);
    }

    /** When a line was resolved (hour and minute): signed play addresses age, so the chooser says when. */
    public static String nowKey() {
        return new java.text.SimpleDateFormat("HH:mm", Locale.CHINA).format(new java.util.Date());
    }

    /** The name of line index (0-based) in the line chooser. */
    public static String buildPlayName(String group, int index, String resolvedAt) {
        String prefix = group == null || group.trim().isEmpty() ? "" : group.trim() + " ";
        return prefix + "线路" + (index + 1) + (resolvedAt == null || resolvedAt.isEmpty() ? "" : "（" + resolvedAt + " 获取）");
    }

    /** Whether the catalog cache holds the signed-in user's lines (a reload can then find other lines). */
    public boolean isCatalogReady() {
        CatalogCache cache = catalogCache;
        String user = currentUser();
        if (cache == null || user.isEmpty()) return false;
        synchronized (catalogLock) {
            return user.equals(cache.owner) && cache.hasSources();
        }
    }

    /** The request headers a channel's source wants. */
    public static java.util.HashMap<String, String> liveHeaders(ChannelItem channel) {
        java.util.HashMap<String, String> headers = new java.util.HashMap<>(channel.headers);
        if (!channel.referer.isEmpty()) headers.put("Referer", channel.referer);
        if (!channel.origin.isEmpty()) headers.put("Origin", channel.origin);
        if (!channel.userAgent.isEmpty()) headers.put("User-Agent", channel.userAgent);
        if (!channel.cookie.isEmpty()) headers.put("Cookie", channel.cookie);
        return headers;
    }

    /** A channel chosen on the live page (group is the list it was chosen in): its first line is resolved. */
    public void openLiveChannel(ChannelItem channel, ChannelGroup group) {
        if (channel == null) return;
        if (currentUser().isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        liveGroup = group;
        triedLines.clear();
        fallbackShown = false;
        int groupIndex = group == null ? -1 : liveGroups.indexOf(group);
        if (channel.url.isEmpty() || PlaylistParser.isChannelSourceHost(channel.url)) {
            // A public channel (no catalog line): its addresses are looked up in the public playlist sources.
            openPublicChannel(channel);
        } else if (!startLiveResolve(channel, channel.url, groupIndex, true)) {
            // Not a catalog line (a list of another source): it plays as it is.
            liveUrls.clear();
            liveUrls.add(channel.url);
            liveLineNames.clear();
            liveLineNames.add(buildPlayName(channel.group, 0, ""));
            liveLineIndex = 0;
            currentChannel = channel;
            openVideoPage(channel.name, channel.url, liveHeaders(channel), 0, this::returnToLiveList);
        }
    }

    /**
     * Starts resolving one catalog line of channel (LiveLineResolveTask). False when lineUrl is no
     * catalog line or was tried already for this channel.
     */
    public boolean startLiveResolve(ChannelItem channel, String lineUrl, int groupIndex, boolean autoPlay) {
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        if (lineUrl == null || !lineUrl.startsWith(prefix) || !triedLines.add(lineUrl)) return false;
        ChannelInfo info = new ChannelInfo(channel.name, lineUrl, channel.group, channel.format, channel.extra);
        copyFields(channel, info);
        info.url = lineUrl;
        info.id = ApiClient.firstNonBlank(channel.tvgId, channel.name);
        // The line and the channel key the catalog check reads again when the address comes back.
        info.kind = lineUrl;
        info.key = channel.name;
        info.lineSpec = catalogCache().resolveSegmentUrl(lineUrl, info.key);
        ArrayList<String> lines = new ArrayList<>();
        lines.add(lineUrl);
        long serial = ++liveRequestSerial;
        synchronized (lock) {
            pendingId = serial;
        }
        currentSourceId = groupIndex;
        currentMode = 0;
        liveToken = savedToken();
        loading = true;
        setBusy(true);
        showMessage("正在获取直播地址：" + channel.name);
        new LiveLineResolveTask(this, info, lines, liveToken, serial, SessionManager.generation, groupIndex, currentMode,
                playbackMode, autoPlay).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * After a failed resolve: the live configuration is read again after delayMs (the line may
     * have left the catalog), saying so when announce is set.
     */
    public void reloadChannel(ChannelItem channel, boolean announce, long delayMs) {
        if (announce && channel != null) showMessage("正在同步直播配置：" + channel.name);
        mainHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed() && liveConfigAttempt < 0) startLiveConfigDownload();
        }, Math.max(0L, delayMs));
    }

    /**
     * Tries the channel's next catalog line (its fallback lines, each once). True when one is
     * being resolved; startUrl (null for none) is a line to try first.
     */
    public boolean tryFallback(ChannelItem channel, ArrayList urls, boolean autoPlay, String startUrl) {
        if (channel == null) return false;
        ArrayList<String> candidates = new ArrayList<>();
        if (startUrl != null) candidates.add(startUrl);
        candidates.addAll(channel.fallbackUrls);
        if (urls != null) for (Object url : urls) candidates.add(String.valueOf(url));
        for (String line : candidates) {
            if (triedLines.contains(line)) continue;
            if (startLiveResolve(channel, line, currentSourceId, autoPlay)) {
                logEvent(this, "live_line_fallback", "channel=" + channel.name + ", line=" + describeMedia(line));
                return true;
            }
        }
        return false;
    }

    /** The resolve failed while the video page was shown: the page closes and the channel list comes back. */
    public void showFallback() {
        closeVideo();
        returnToLiveList();
    }

    /** Back from a live channel: its group's channel list, a radio station the list it was chosen in, else the live page. */
    public void returnToLiveList() {
        livePageOpen = false;
        if (liveGroup != null) showChannelList(liveGroup);
        else if (currentChannel != null && "radio".equals(currentChannel.kind) && channelGroup != null) showChannelGroup(channelGroup);
        else showChannelGroups(preferredGroupIndex(liveGroups), liveGroups);
    }

    /**
     * Plays a resolved channel: urls are its playable lines (names in channel.playNames), startUrl
     * the one to start on (null: the first). autoPlay false opens it paused.
     */
    public void startLivePlayback(ChannelItem channel, ArrayList<String> urls, boolean autoPlay, String startUrl) {
        if (channel == null || urls == null || urls.isEmpty()) {
            showMessage("暂无可用直播线路");
            return;
        }
        liveUrls.clear();
        liveUrls.addAll(urls);
        liveLineNames.clear();
        for (int i = 0; i < urls.size(); i++) {
            liveLineNames.add(i < channel.playNames.size() ? channel.playNames.get(i) : buildPlayName(channel.group, i, ""));
        }
        liveLineIndex = Math.max(0, startUrl == null ? 0 : urls.indexOf(startUrl));
        currentChannel = channel;
        setBusy(false);
        loading = false;
        liveRetryInProgress = false;
        if (recoveringChannel == null || !recoveringChannel.name.equals(channel.name)) {
            liveRecoveryBlocked = false;
            liveRecovering = false;
        }
        openVideoPage(channel.name, urls.get(liveLineIndex), liveHeaders(channel), 0, this::returnToLiveList);
        beginLineAttempt(channel, urls.get(liveLineIndex));
        livePageOpen = true;
        if (!autoPlay && player != null) {
            videoPaused = true;
            player.setPlayWhenReady(false);
        }
        logEvent(this, "live_play", "channel=" + channel.name + ", lines=" + urls.size() + ", media=" + describeMedia(urls.get(liveLineIndex)));
    }

    /** The line playing (index in liveUrls), -1 when no channel plays. */
    public int currentLine() {
        return currentChannel == null || liveUrls.isEmpty() ? -1 : liveLineIndex;
    }

    /** The position of the playing channel in its group, -1 when it is not in one. */
    public int currentIndex() {
        if (currentChannel == null || liveGroup == null) return -1;
        for (int i = 0; i < liveGroup.items.size(); i++) {
            if (liveGroup.items.get(i).name.equals(currentChannel.name)) return i;
        }
        return -1;
    }

    /** Switches the playing channel (index in its group) to line; announce says which line now plays. */
    public void switchLine(int line, int index, boolean announce) {
        ChannelItem channel = currentChannel;
        if (channel == null || line < 0 || line >= liveUrls.size()) return;
        if (liveGroup != null && index >= 0 && index < liveGroup.items.size() && !liveGroup.items.get(index).name.equals(channel.name)) return;
        boolean replay = isReplay;
        liveLineIndex = line;
        openVideoPage(channel.name, liveUrls.get(line), liveHeaders(channel), 0, this::returnToLiveList);
        // Another line of a replay plays as the replay (the page opened it as a live line).
        if (replay) {
            isLive = false;
            isReplay = true;
        }
        beginLineAttempt(channel, liveUrls.get(line));
        if (announce) showToast("已切换到" + (line < liveLineNames.size() ? liveLineNames.get(line) : "线路" + (line + 1)));
    }

    /** 切换线路: the chooser of the playing channel's lines (LineChoiceListener switches). */
    public void showLineChooser() {
        if (currentChannel == null || liveUrls.size() < 2) {
            showToast("当前频道只有一条线路。");
            return;
        }
        ArrayList<Integer> indexes = new ArrayList<>();
        String[] labels = new String[liveUrls.size()];
        for (int i = 0; i < liveUrls.size(); i++) {
            indexes.add(i);
            labels[i] = (i < liveLineNames.size() ? liveLineNames.get(i) : "线路" + (i + 1)) + (i == liveLineIndex ? "（当前）" : "");
        }
        AlertDialog dialog = dialogBuilder(null).setTitle("切换线路").setItems(labels, new LineChoiceListener(this, indexes))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    // ---- Line quality: how each catalog line did on the video page goes into the user's
    // catalog cache (CatalogCache.quality, a RequestScoreTable; GuardedSyncTask writes it), which
    // checkRoutes sorts a channel's routes by. A line's key is resolveSegmentUrl(line, channel
    // name): the 64-hex key startLiveResolve gives the resolved channel (lineSpec).

    /** A catalog line started on the video page, and what became of it. */
    public static final class LineAttempt {
        /** The catalog line, the channel name it was keyed with and its quality key. */
        public final String line;
        public final String channel;
        public final String key;
        /** Who watched it (the cache's owner), under which sign-in. */
        public final String user;
        public final String token;
        public final int revision;
        /** SystemClock.elapsedRealtime() when the line was opened. */
        public final long startedAt;
        /** The stable check of the line's latest player start (startLiveStableCheck). */
        public RequestScoreTable.BurstDetector detector;
        public boolean succeeded;
        public boolean failed;

        public LineAttempt(String line, String channel, String key, String user, String token, int revision, long startedAt) {
            this.line = line;
            this.channel = channel;
            this.key = key;
            this.user = user;
            this.token = token;
            this.revision = revision;
            this.startedAt = startedAt;
        }
    }

    /** The catalog line playing now (null when what plays is no catalog line). */
    public LineAttempt lineAttempt;

    /** The video page opened playUrl of channel: when it is a catalog line, its outcome will be recorded. */
    public void beginLineAttempt(ChannelItem channel, String playUrl) {
        lineAttempt = null;
        String user = currentUser();
        String line = catalogLineOf(channel, playUrl);
        if (user.isEmpty() || line.isEmpty()) return;
        String key = catalogCache().resolveSegmentUrl(line, channel.name);
        if (key.isEmpty()) return;
        lineAttempt = new LineAttempt(line, channel.name, key, user, savedToken(), (int) sessionGeneration,
                android.os.SystemClock.elapsedRealtime());
    }

    /**
     * The catalog line a play address of channel was resolved from ("" when none): its route in the
     * channel's last resolve of all lines (the keys of liveRoutes), else the one line the channel was
     * resolved from (LiveLineResolveTask keeps it in kind, its address in url).
     */
    public String catalogLineOf(ChannelItem channel, String playUrl) {
        if (channel == null || playUrl == null) return "";
        RouteGroup group = loadRouteGroup(channel);
        if (group != null) {
            int index = group.urls.indexOf(playUrl);
            if (index >= 0 && index < group.keys.size()) return group.keys.get(index);
        }
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        return channel.kind.startsWith(prefix) && playUrl.equals(channel.url) ? channel.kind : "";
    }

    /** A new stable check started for the line playing: its trip is what counts as the line having played. */
    public void watchLineAttempt(RequestScoreTable.BurstDetector detector) {
        LineAttempt attempt = lineAttempt;
        if (attempt != null) attempt.detector = detector;
    }

    /**
     * The line playing reached stable play (its stable check tripped: LiveStableCheck then says
     * 直播正在播放 on the page): recorded once as a success, with the time from opening it.
     */
    public void recordLineStable() {
        LineAttempt attempt = lineAttempt;
        if (attempt == null || attempt.succeeded || attempt.detector == null || !attempt.detector.tripped) return;
        attempt.succeeded = true;
        recordLineOutcome(attempt, true, android.os.SystemClock.elapsedRealtime() - attempt.startedAt);
    }

    /** The line playing failed (error, timeout, stall or end; reason for the log): recorded once as a failure. */
    public void recordLineFailure(String reason) {
        LineAttempt attempt = lineAttempt;
        if (attempt == null || attempt.failed) return;
        attempt.failed = true;
        logEvent(this, "live_line_failed", "channel=" + attempt.channel + ", reason=" + reason + ", line=" + describeMedia(attempt.line));
        recordLineOutcome(attempt, false, android.os.SystemClock.elapsedRealtime() - attempt.startedAt);
    }

    /**
     * Writes the outcome on a worker (GuardedSyncTask): only while the same user is signed in under
     * the same session, and while the line still has the key it started with in the catalog (or,
     * when the catalog lost it, as the playing channel names it).
     */
    void recordLineOutcome(LineAttempt attempt, boolean success, long elapsedMs) {
        String keyNow = catalogCache().resolveSegmentUrl(attempt.line, attempt.channel);
        ChannelItem playing = currentChannel;
        String keyNamed = playing != null && attempt.line.equals(playing.kind) ? playing.lineSpec : "";
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new GuardedSyncTask(this,
                new SessionMatchSupplier(this, attempt.revision, attempt.user, attempt.user, attempt.token),
                attempt.key, keyNow, keyNamed, attempt.user, success, Math.max(0L, elapsedMs), System.currentTimeMillis()));
    }

    // ---- The live configuration download: the catalog manifest through the live permit,
    // each changed source's playlist, the cache saved (sealed) and the channel view prepared from
    // it; then DispatchRunnable kind 5 publishes the view and UiTask kind 9 shows it.

    /** 直播: opens the live page (the cached catalog at once) and reads the live configuration again. */
    public void openLivePage() {
        String user = currentUser();
        if (user.isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        String key = user + "#" + System.currentTimeMillis();
        synchronized (catalogLock) {
            liveKey = key;
        }
        liveGroup = null;
        CatalogView shown = catalogView != null && user.equals(catalogUserId) ? catalogView : null;
        liveConfigStatus = "正在读取直播配置，请稍候……";
        showChannelGroups(shown == null ? -1 : preferredGroupIndex(shown.categories), shown == null ? new ArrayList<>() : shown.categories);
        // The sealed cache of this user is read and shown first (kind 5), then the download runs.
        LIST_LOADER.execute(new app.callback.DispatchRunnable(this, key, user, 5));
        startLiveConfigDownload();
    }

    /** Starts the live configuration download for the current live key, unless one runs. */
    public void startLiveConfigDownload() {
        final String user = currentUser();
        final String key = liveKey;
        final String token = savedToken();
        if (user.isEmpty() || token.isEmpty() || !isActiveKey(key)) return;
        final int generation = ++liveConfigGeneration;
        liveConfigAttempt = generation;
        LIST_LOADER.execute(() -> downloadLiveConfig(generation, key, user, token));
    }

    /** The download itself (worker thread). Progress and the end go to the main thread. */
    void downloadLiveConfig(int generation, String key, String user, String token) {
        Exception error = null;
        try (NetworkUtils.DeadlineScope ignored = NetworkUtils.open(120000L)) {
            mainHandler.post(new LiveConfigStatusUpdater(generation, -1, 0, this, key));
            JSONObject manifest = postJson("GET", "/api/live/catalog", token, null);
            CatalogCache cache = catalogCache(user);
            cache.applyManifest(manifest);
            JSONArray sources = cache.copySources();
            ArrayList<String> wanted = new ArrayList<>();
            for (int i = 0; i < sources.length(); i++) {
                String id = sources.getJSONObject(i).optString("id");
                if (cache.needsRefresh(id)) wanted.add(id);
            }
            for (int i = 0; i < wanted.size(); i++) {
                if (generation != liveConfigGeneration || !user.equals(currentUser())) return;
                mainHandler.post(new LiveConfigStatusUpdater(generation, wanted.size(), i, this, key));
                JSONObject reply = (JSONObject) new RequestCallable3(this, wanted.get(i), token, 0).call();
                cache.applyCatalogResponse(reply.getString("sourceId"), reply.getJSONObject("response"));
            }
            mainHandler.post(new LiveConfigStatusUpdater(generation, 0, 0, this, key));
            String sourceKey = cache.currentKey();
            // setPrepared seals the cache with the view (the sources were saved as they came).
            cache.setPrepared(sourceKey, prepareCatalog(cache.copySources(), cache.baseUrl));
        } catch (Exception e) {
            error = e;
            logEvent(this, "live_config_failed", "error=" + describeError(e));
        }
        mainHandler.post(new RecognitionTask(this, generation, user, error, 2));
        if (error != null) {
            // RecognitionTask says it retries: again in 30 s while the live page is still shown
            // for the same load and nothing else runs.
            mainHandler.postDelayed(() -> {
                TextView status = liveStatusView;
                if (isActiveKey(key) && liveConfigAttempt < 0 && status != null && status.isAttachedToWindow()) startLiveConfigDownload();
            }, 30000L);
        }
        // The prepared view (if the download made one) is published like the cached one.
        if (error == null) new app.callback.DispatchRunnable(this, key, user, 5).run();
    }

    /**
     * The channel view (CatalogJsonCodec format 2) of the catalog's sources: every playlist entry
     * is a line; a channel (by name) has the lines of all sources, its first line plays and the
     * others are its fallbacks; categories follow the playlists' group-title. An entry with no
     * address (CatalogCache takes only line addresses) is a public channel: it is listed with an
     * empty address (CatalogJsonCodec accepts one), which openLiveChannel looks up in the public
     * playlist sources.
     */
    public static JSONObject prepareCatalog(JSONArray sources, String baseUrl) throws JSONException {
        JSONArray lines = new JSONArray();
        java.util.LinkedHashMap<String, JSONArray> byName = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, ChannelItem> channels = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, ArrayList<ChannelItem>> groups = new java.util.LinkedHashMap<>();
        for (int s = 0; s < sources.length(); s++) {
            JSONObject source = sources.getJSONObject(s);
            String id = source.optString("id");
            if (!source.optBoolean("available", true)) continue;
            String name = "";
            String group = "";
            for (String raw : source.optString("playlist").split("\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF")) {
                    // The entry before this one never got an address: a public channel.
                    addPublicChannel(name, group, channels, groups);
                    // The entry's title (after the last comma) and group-title, as PlaylistParser reads them.
                    PlaylistParser.ExtInfo info = PlaylistParser.parseExtInf(line, false);
                    name = info.displayName;
                    group = info.groupTitle;
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!name.isEmpty() && line.startsWith(baseUrl + "/api/live/line/" + id + "/")) {
                    String groupName = group.isEmpty() ? "其他" : group;
                    lines.put(new JSONArray().put(id + ":" + lines.length()).put(name).put(line).put("").put("").put("")
                            .put("").put(groupName).put("").put(new JSONArray().put(id).put("").put("").put(line)));
                    JSONArray indexes = byName.get(name);
                    if (indexes == null) byName.put(name, indexes = new JSONArray());
                    indexes.put(lines.length() - 1);
                    ChannelItem channel = channels.get(name);
                    if (channel == null) {
                        channel = new ChannelItem(name, line, "", "", "");
                        channel.group = groupName;
                        channels.put(name, channel);
                        ArrayList<ChannelItem> members = groups.get(groupName);
                        if (members == null) groups.put(groupName, members = new ArrayList<>());
                        members.add(channel);
                    } else if (channel.url.isEmpty()) {
                        // Listed as a public channel by an earlier source: this line is its own.
                        channel.url = line;
                    } else {
                        channel.fallbackUrls.add(line);
                    }
                }
                name = "";
                group = "";
            }
            addPublicChannel(name, group, channels, groups);
        }
        ArrayList<ChannelGroup> categories = new ArrayList<>();
        int index = 0;
        for (java.util.Map.Entry<String, ArrayList<ChannelItem>> entry : groups.entrySet()) {
            categories.add(new ChannelGroup("g" + (index++), entry.getKey(), entry.getValue()));
        }
        JSONObject channelMap = new JSONObject();
        for (java.util.Map.Entry<String, JSONArray> entry : byName.entrySet()) channelMap.put(entry.getKey(), entry.getValue());
        return new JSONObject().put("format", 2).put("lines", lines).put("channels", channelMap).put("areas", new JSONObject())
                .put("categories", CatalogJsonCodec.encodeCategories(categories)).put("localAreas", new JSONArray());
    }

    /** A catalog entry without an address, listed as a public channel unless the name has lines already. */
    static void addPublicChannel(String name, String group, java.util.LinkedHashMap<String, ChannelItem> channels,
            java.util.LinkedHashMap<String, ArrayList<ChannelItem>> groups) {
        if (name.isEmpty() || channels.containsKey(name)) return;
        String groupName = group.isEmpty() ? "其他" : group;
        ChannelItem channel = new ChannelItem(name, "", "", "", "");
        channel.group = groupName;
        channels.put(name, channel);
        ArrayList<ChannelItem> members = groups.get(groupName);
        if (members == null) groups.put(groupName, members = new ArrayList<>());
        members.add(channel);
    }

    // ---- 广播: the broadcast directory by region (RadioCatalog's sealed blob), read off the
    // main thread by BroadcastLoadTask; a station plays like a channel (its addresses are its lines).

    /** Raised for each region read, so only the latest one shows its stations. */
    public long broadcastGeneration;
    /** 2 while the broadcast page lists a region (ReaderStillActiveCondition compares it too); 0 otherwise. */
    public int broadcastMode;
    /** The region (index in RadioCatalog.regions) the broadcast page shows. */
    public int broadcastRegion = -1;
    /** The stations of the region shown. */
    public ChannelGroup channelGroup;

    /** 广播: the regions of the broadcast directory. */
    public void openRadioPage() {
        broadcastMode = 0;
        broadcastRegion = -1;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "广播");
        title.setAccessibilityHeading(true);
        addRadioSearch(page);
        ArrayList<String> rows = new ArrayList<>();
        for (RadioCatalog.CatalogRegion region : RadioCatalog.regions) rows.add(region.name + "，" + region.count + " 个电台");
        ListView list = new ListView(this);
        list.setContentDescription("广播地区");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> openRadioRegion(position));
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> returnToMainMenu());
        contentList = list;
        showPage(page, false, false);
        styleTree(page);
    }

    /** Reads the stations of region index (BroadcastLoadTask) and lists them when they come. */
    public void openRadioRegion(int index) {
        if (index < 0 || index >= RadioCatalog.regions.length) return;
        broadcastMode = 2;
        broadcastRegion = index;
        long generation = ++broadcastGeneration;
        announce("正在读取广播目录：" + RadioCatalog.regions[index].name);
        new BroadcastLoadTask(this, RadioCatalog.regions[index].name, generation, SessionManager.generation, contentList, index)
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stations of one region as a channel group (worker thread); cancelled answers true once
     * the read is no longer wanted (RadioCatalog then stops).
     */
    public static ChannelGroup loadChannelGroup(MainActivity activity, String region, java.util.function.BooleanSupplier cancelled) {
        ArrayList<ChannelItem> items = new ArrayList<>();
        for (RadioCatalog.Station station : RadioCatalog.loadStations(activity, region, cancelled)) {
            if (station.urls.isEmpty()) continue;
            ChannelItem channel = new ChannelItem(station.name, station.urls.get(0), "", "", "");
            channel.urls = new ArrayList<>(station.urls);
            channel.backupUrls = new ArrayList<>(station.urls.subList(1, station.urls.size()));
            channel.group = region;
            channel.groupName = region;
            channel.kind = "radio";
            channel.source = "radio";
            items.add(channel);
        }
        return new ChannelGroup("radio:" + region, region, items);
    }

    /** The stations of the region read; choosing one plays it (its addresses are the lines to switch between). */
    public void showChannelGroup(ChannelGroup group) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "广播 · " + group.title);
        title.setAccessibilityHeading(true);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelItem station : group.items) rows.add(station.name);
        ListView list = new ListView(this);
        list.setContentDescription(group.title + "电台");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            ChannelItem station = group.items.get(position);
            liveGroup = null;
            // 返回 from the station comes back to this list (a region or a search's hits).
            channelGroup = group;
            playRadioStation(copyChannel(station));
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> openRadioPage());
        if (rows.isEmpty()) addLabel(page, "这个地区暂无电台。");
        contentList = list;
        showPage(page, true, false);
        styleTree(page);
        // The list just made is the one later reads compare against.
        broadcastMode = 2;
    }

    // ---- 回看 / 时移: a past programme of a channel through the replay relay.

    /** A replay to open: the relay's channel id and the programme's start and end (epoch ms). */
    public static final class ReplayRecord {
        public String channel = "";
        public String title = "";
        public long startMillis;
        public long endMillis;
    }

    /** The replay relay and its plain-HTTP twin; the time-shift check runs against the same two. */
    public static final String primaryApi = "https://relay.stream-host.example/ptv/ftv.php";
    public static final String secondaryApi = "http://relay.stream-host.example/ptv/ftv.php";
    public static final String timeshiftApi = primaryApi;
    public static final String timeshiftFallbackApi = secondaryApi;

    /** Which relay an address is, for the log. */
    public static String apiLabel(String api) {
        return api == null ? "" : api.startsWith("https:") ? "relay_https" : api.startsWith("http:") ? "relay_http" : maskUrl(api);
    }

    /**
     * The replay addresses of channel on the relay api (ReplayUrlTask adds the time range). The
     * relay must be one the playlist rules accept.
     */
    public static ArrayList<String> fetchPlayUrls(android.content.Context context, String channel, String api) throws java.io.IOException {
        if (!PlaylistParser.isPlayableUrl(api)) throw new java.io.IOException("回看接口无效");
        ArrayList<String> urls = new ArrayList<>();
        urls.add(api + "?id=" + java.net.URLEncoder.encode(channel, "UTF-8"));
        return urls;
    }

    /** The relay's time-shift answer ({ack, play, status}) for channel from startMillis; check asks without the stream. */
    public static JSONObject fetchTimeshift(android.content.Context context, String channel, String api, long startMillis, boolean check)
            throws java.io.IOException, JSONException {
        NetworkUtils.checkCurrent();
        String url = api + "?id=" + java.net.URLEncoder.encode(channel, "UTF-8") + "&starttime=" + (startMillis / 1000L) + (check ? "&check=1" : "");
        return new JSONObject(ApiClient.fetchText(url, null));
    }

    /** Adds the non-blank addresses of found to urls, each once. */
    public static void addResults(ArrayList<String> urls, ArrayList<String> found) {
        if (found == null) return;
        for (String url : found) addUrl(url, urls);
    }

    public static void addUrl(String url, ArrayList<String> urls) {
        String value = url == null ? "" : url.trim();
        if (!value.isEmpty() && !urls.contains(value)) urls.add(value);
    }


    // ---- Official resolve (all catalog lines of a channel at once, as routes to choose from):
    // ResolveUrlTask (a channel's first resolve) and LiveResolveRetryTask (again, after the player
    // gave up on every line). Each route is one resolved play address.

    /** Raised for each official resolve/retry of the live page, so only the latest one acts. */
    public int liveResolveGeneration;
    /** The video page shows a channel of the live page (set by startLivePlayback, cleared by closing it). */
    public boolean livePageOpen;
    /**
     * Picture recovery of the live channel (tryRecoverVideoOutput): its serial, the
     * channel it is for, whether it runs, and whether the live permit refused it (no more tries
     * for this channel; the output watchdog stops too).
     */
    public int liveRecoveryId;
    public ChannelItem recoveringChannel;
    public boolean liveRecovering;
    public boolean liveRecoveryBlocked;
    /** A resolve retry runs; retries stopped for this channel (until it is opened again). */
    public boolean liveRetryInProgress;
    public boolean liveRetryStopped;
    /** The route chooser shown (RouteListRefresher refreshes it while it is). */
    public AlertDialog routeDialog;
    /** The last resolve of each channel (by name), what the route chooser lists. */
    public final HashMap<String, RouteGroup> liveRoutes = new HashMap<>();
    /** The route the user picked per channel in this run (the chooser is not asked again). */
    public final HashMap<String, Integer> chosenRoutes = new HashMap<>();

    /** The catalog lines of a channel: its line and its fallback lines, each once. */
    public ArrayList<String> catalogLines(ChannelItem channel) {
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> all = new ArrayList<>();
        all.add(channel.url);
        all.addAll(channel.fallbackUrls);
        for (String line : all) {
            if (line != null && line.startsWith(prefix) && !lines.contains(line)) lines.add(line);
        }
        return lines;
    }

    /**
     * Resolves every catalog line of channel through the live service (worker thread). The group's
     * urls are the playable addresses, routes their names, keys the lines they came from.
     */
    public static RouteGroup resolveLiveRoutes(MainActivity activity, ChannelItem channel) throws java.io.IOException, JSONException {
        ArrayList<String> lines = activity.catalogLines(channel);
        if (lines.isEmpty()) throw new java.io.IOException("当前频道没有直播线路");
        String prefix = activity.catalogCache().baseUrl + "/api/live/line/";
        JSONArray request = new JSONArray();
        for (String line : lines) {
            String[] parts = line.substring(prefix.length()).split("/");
            request.put(new JSONObject().put("source", parts[0]).put("line", parts[1].replace(".m3u8", "")));
        }
        JSONArray answer = activity.postJson("POST", "/api/live/resolve", activity.savedToken(), new JSONObject().put("lines", request)).getJSONArray("lines");
        if (answer.length() != request.length()) throw new java.io.IOException("直播地址返回不完整");
        RouteGroup group = new RouteGroup();
        group.type = "official";
        group.name = channel.name;
        group.format = "hls";
        group.referer = channel.referer;
        group.userAgent = channel.userAgent;
        group.headers = liveHeaders(channel);
        String resolvedAt = nowKey();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject line = answer.getJSONObject(i);
            if (!request.getJSONObject(i).getString("source").equals(line.optString("source"))
                    || !request.getJSONObject(i).getString("line").equals(line.optString("line"))) {
                throw new java.io.IOException("直播线路不匹配");
            }
            String url = line.optString("url");
            // An empty address is a line the service no longer has; a foreign one is refused.
            if (url.isEmpty() || !LiveUrlUtils.isPlayUrlForLine(lines.get(i), url)) continue;
            group.urls.add(url);
            group.keys.add(lines.get(i));
            group.routes.add(buildPlayName(channel.group, i, resolvedAt));
        }
        return group;
    }

    /** Keeps the resolve of channel for its route chooser (null results are not kept). */
    public static void cacheLiveRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (channel == null || group == null) return;
        synchronized (activity.liveRoutes) {
            activity.liveRoutes.put(channel.name, group);
        }
    }

    /** Logs the addresses a resolve gave for channel (why: reason). */
    public void recordRouteAttempt(ChannelItem channel, String reason, ArrayList<String> urls) {
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < Math.min(3, urls.size()); i++) first.append(i == 0 ? "" : " | ").append(maskUrl(urls.get(i)));
        logEvent(this, "live_route_attempt", "channel=" + channel.name + ", reason=" + reason + ", count=" + urls.size() + ", urls=" + first);
    }

    /**
     * Whether resolved routes must not be played: the live page closed or another channel plays
     * meanwhile, or the catalog dropped the channel's first line.
     */
    public static boolean rejectResolvedRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (activity.isFinishing() || activity.isDestroyed()) return true;
        ChannelItem playing = activity.currentChannel;
        if (playing != null && !playing.name.equals(channel.name)) return true;
        if (!group.keys.isEmpty() && activity.catalogCache().resolveSegmentUrl(group.keys.get(0), channel.name).isEmpty()) {
            activity.showNotice("直播配置已更新，请重新选择频道。");
            return true;
        }
        return false;
    }

    /** Says on the live page and the video page how the channel's reconnect stands. */
    public void refreshLiveState() {
        String text = liveRetryInProgress ? "正在重新获取直播地址……" : liveRetryStopped ? "直播已停止重试，请返回后重新打开频道。" : "";
        if (!text.isEmpty() && videoStatusView != null) TextSetter.setTextIfChanged(videoStatusView, text);
        if (!text.isEmpty()) {
            liveConfigStatus = text;
            refreshLiveStatus();
        }
    }

    /**
     * After the player gave up on every line: the channel's lines are resolved again once
     * (LiveResolveRetryTask). False when that is not possible.
     */
    public boolean retryLiveResolve() {
        ChannelItem channel = currentChannel;
        if (channel == null || !livePageOpen || liveRetryInProgress || liveRetryStopped || catalogLines(channel).isEmpty()) return false;
        liveRetryInProgress = true;
        refreshLiveState();
        ChannelInfo info = new ChannelInfo(channel.name, channel.url, channel.groupName, channel.format, channel.extra);
        copyFields(channel, info);
        new LiveResolveRetryTask(this, info, ++liveResolveGeneration, 1).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /** Whether the route chooser of channel should be asked before playing (several routes, none picked yet). */
    public static boolean needsRouteCheck(ChannelItem channel, RouteGroup group) {
        return group != null && group.urls.size() > 1 && group.routes.size() == group.urls.size();
    }

    /** The chooser's rows: 自动选择 first (when auto), then the routes. */
    public static ArrayList<String> routeLabels(RouteGroup group, boolean auto) {
        ArrayList<String> labels = new ArrayList<>();
        if (auto) labels.add("自动选择线路");
        if (group != null) labels.addAll(group.routes);
        return labels;
    }

    /** The routes the chooser lists for channel: its last resolve. */
    public RouteGroup loadRouteGroup(ChannelItem channel) {
        synchronized (liveRoutes) {
            return channel == null ? null : liveRoutes.get(channel.name);
        }
    }

    /** Whether key names the channel that plays (or is being resolved). */
    public boolean isChannelCurrent(String key) {
        ChannelItem channel = currentChannel;
        return key != null && channel != null && key.equals(channel.name);
    }

    /** Plays route index of group for channel. */
    public void playRoute(ChannelItem channel, RouteGroup group, int index) {
        if (group == null || index < 0 || index >= group.urls.size()) return;
        ChannelItem resolved = copyChannel(channel);
        resolved.url = group.urls.get(index);
        resolved.urls = new ArrayList<>(group.urls);
        resolved.playNames = new ArrayList<>(group.routes);
        startLivePlayback(resolved, group.urls, true, group.urls.get(index));
    }

    /**
     * The routes of a resolve are checked before the chooser offers them (ResolveUrlTask): they are
     * put in order of how their lines played before (SortAndPostTask reads the line-quality record
     * of the user's catalog cache), so a line that failed comes after one that played; launch then
     * keeps that order for the chooser and shows it (showRouteChooser). Each route becomes one entry
     * of group.items (name, address, the line's quality key), which the sort reorders.
     */
    public static void checkRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        group.items.clear();
        for (int i = 0; i < group.urls.size(); i++) {
            ChannelItem route = new ChannelItem(group.routes.get(i), group.urls.get(i), group.referer, "", group.userAgent);
            route.format = group.format;
            route.lineSpec = i < group.keys.size() ? activity.catalogCache().resolveSegmentUrl(group.keys.get(i), channel.name) : "";
            group.items.add(route);
        }
        int generation = activity.sortGeneration.incrementAndGet();
        // The quality key of a line is resolveSegmentUrl(line, channel name), as startLiveResolve
        // names it and beginLineAttempt records it.
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new SortAndPostTask(activity, group, generation, activity.liveKey,
                activity.currentUser(), channel.name, activity.currentMode, 0, activity.currentSourceId, true, true, true, channel));
    }

    /**
     * The route chooser (row 0 自动选择, then each route); the routes come from the channel's last
     * resolve and are refreshed (RouteListRefresher) when the live configuration changes.
     */
    public static void showRouteChooser(MainActivity activity, ChannelItem channel, RouteGroup group) {
        Integer chosen = activity.chosenRoutes.get(channel.name);
        if (chosen != null && chosen < group.urls.size()) {
            activity.playRoute(channel, group, chosen);
            return;
        }
        final RouteGroup[] routes = {group};
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView status = activity.addLabel(form, "已获取" + group.routes.size() + "条线路，请选择");
        ListView list = new ListView(activity);
        ListRowAdapter adapter = new ListRowAdapter(activity, activity, routeLabels(group, true), false);
        list.setAdapter(adapter);
        form.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(320)));
        AlertDialog dialog = activity.dialogBuilder(null).setTitle(channel.name + " · 选择线路").setView(form)
                .setNegativeButton("取消", null).create();
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            dialog.dismiss();
            int route = Math.max(0, position - 1);
            if (position > 0) activity.chosenRoutes.put(channel.name, route);
            activity.playRoute(channel, routes[0], route);
        });
        dialog.setOnDismissListener(d -> {
            if (activity.routeDialog == dialog) activity.routeDialog = null;
        });
        activity.routeDialog = dialog;
        activity.showDialog(dialog);
        // The list follows a newer resolve of the channel while the chooser is open.
        activity.mainHandler.postDelayed(new RouteListRefresher(activity, dialog, channel.name, list, routes, channel, adapter, status), 1000L);
    }

    /** Whether source names a channel from a list the user added (not the live catalog). */
    public static boolean isCustomSource(String source) {
        return "custom".equals(normalizeSource(source));
    }

    /** Resolves all lines of channel (ResolveUrlTask), then plays or asks for the route. */
    public void resolveChannelRoutes(ChannelItem channel) {
        if (channel == null) return;
        currentChannel = channel;
        liveRetryStopped = false;
        liveResolveGeneration++;
        showMessage("正在获取直播线路：" + channel.name);
        // ResolveUrlTask is a raw AsyncTask whose doInBackground casts its params to Void[]: pass one.
        new ResolveUrlTask(this, channel, ++liveRequestSerial, SessionManager.generation).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
    }

    // ---- Public live channels (a catalog channel without a line, or an address on the channel-source
    // host): LiveResolveTask. Their addresses are looked up by name in the public playlist sources.

    /**
     * Where the channel source lists its playlist sources: an 在线播单源 answer (PlaylistSourceParser:
     * {enabled, sources:[{name, url|m3u..., headers}]}). The path is the list path isPhpStreamUrl
     * names beside m3u.php and txt.php (which isPlaylistUrl keeps apart as the host's lists).
     */
    public static final String PLAYLIST_SOURCES_URL = "https://live.playlist-source.example/m3ulist.php";

    /**
     * The addresses the public playlist sources list for channel's name (worker thread): every
     * source is read in turn, https ones first (EmptyLastComparator), so their addresses play first
     * and the others stay as fallbacks. parseM3u matches the name's spellings through ChannelNames.
     */
    public static ArrayList<String> resolvePublicLive(MainActivity activity, ChannelItem channel) throws java.io.IOException, JSONException {
        ArrayList<PlaylistSourceParser.PlaylistSource> sources = PlaylistSourceParser.parseSources(ApiClient.fetchText(PLAYLIST_SOURCES_URL, null));
        java.util.Collections.sort(sources, new EmptyLastComparator(activity));
        ArrayList<String> urls = new ArrayList<>();
        java.io.IOException failure = null;
        for (PlaylistSourceParser.PlaylistSource source : sources) {
            try {
                for (PlaylistParser.Channel found : PlaylistParser.parseM3u(new String[]{channel.name}, fetchPlaylistSource(source))) addUrl(found.url, urls);
            } catch (java.io.IOException e) {
                // A source that cannot be read gives way to the next one.
                failure = e;
                logEvent(activity, "public_live_source_failed", "source=" + maskUrl(source.url) + ", error=" + describeError(e));
            }
        }
        if (urls.isEmpty() && failure != null) throw failure;
        return urls;
    }

    /** One playlist source's list, read with the request headers the source names (worker thread). */
    public static String fetchPlaylistSource(PlaylistSourceParser.PlaylistSource source) throws java.io.IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Nat64MirrorUtils.map(source.url.trim())).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            if (!source.referer.isEmpty()) conn.setRequestProperty("Referer", source.referer);
            if (!source.origin.isEmpty()) conn.setRequestProperty("Origin", source.origin);
            if (!source.userAgent.isEmpty()) conn.setRequestProperty("User-Agent", source.userAgent);
            if (!source.cookie.isEmpty()) conn.setRequestProperty("Cookie", source.cookie);
            int status = conn.getResponseCode();
            if (status >= 400) throw new ApiClient.HttpException(status, "读取失败（HTTP " + status + "）");
            return new String(ApiClient.readAll(conn.getInputStream(), 8 * 1024 * 1024, ApiClient.activeRoute.get()), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** Whether url may be played as it is when the public lists have nothing: a playable address, not a catalog line. */
    public static boolean canFallbackToDirect(ChannelItem channel, String url) {
        return url != null && !url.trim().isEmpty() && PlaylistParser.isPlayableUrl(url) && !url.contains("/api/live/line/");
    }

    /** Plays a public channel: its addresses are looked up in the channel source (LiveResolveTask). */
    public void openPublicChannel(ChannelItem channel) {
        if (channel == null) return;
        currentChannel = channel;
        showMessage("正在获取直播地址：" + channel.name);
        new LiveResolveTask(this, channel, ++liveRequestSerial, SessionManager.generation).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- 番茄真人听书分类 (FanqieCategoryLoader): the site's audiobook categories, offered in a
    // chooser; a category is an album list and opens on the song list.

    /** Raised for each category read; a read whose number is no longer this one shows nothing. */
    public int categoryRequest;

    /** Reads the 番茄 listening categories and offers them when they come. */
    public void openFanqieCategories() {
        announce("正在读取番茄听书分类");
        new FanqieCategoryLoader(this, ++categoryRequest, focusTracker.isFirstFocus).executeOnExecutor(LIST_LOADER);
    }

    /** Whether the category read numbered request is still the one wanted (the activity lives, nothing newer started). */
    public boolean isActiveRequest(int request) {
        return request == categoryRequest && !isFinishing() && !isDestroyed();
    }

    /**
     * The categories in a chooser, unless the user moved on since the read began (focusToken is
     * the focus generation then); a chosen one opens as an album on the song list.
     */
    public void showCategoryDialog(String title, ArrayList items, String emptyText, long focusToken) {
        if (!focusTracker.isCurrentGeneration(focusToken)) return;
        if (items == null || items.isEmpty()) {
            showMessage(emptyText);
            return;
        }
        final ArrayList<SongInfo> albums = new ArrayList<>();
        for (Object item : items) if (item instanceof SongInfo) albums.add((SongInfo) item);
        String[] labels = new String[albums.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ApiClient.firstNonBlank(albums.get(i).title, albums.get(i).name, "分类" + (i + 1));
        showChoiceDialog(title, labels, -1, focusTracker.lastFocused, index -> {
            if (index >= 0 && index < albums.size()) loadSongList(albums.get(index), 1, false, 0);
        });
    }

    // ---- 我看的 restore with the whole episode list (HistorySourcesRestoreTask): the episode a
    // record names is found among the video's sources (each source an EpisodeList).

    /** Where a record's episode is: the source (index in the sources) and the episode in it. */
    public static final class EpisodeMatch {
        public final int sourceIndex;
        public final int episodeIndex;

        public EpisodeMatch(int sourceIndex, int episodeIndex) {
            this.sourceIndex = sourceIndex;
            this.episodeIndex = episodeIndex;
        }
    }

    /**
     * The episode a record points at: first the episode whose address is the record's play
     * address (in any source), else episode number episode (1-based) of the source named
     * sourceName (or the first source that has it). Null when there is none.
     */
    public static EpisodeMatch findEpisode(ArrayList<EpisodeList> sources, String sourceName, String playUrl, String episode) {
        if (sources == null) return null;
        String play = playUrl == null ? "" : playUrl.trim();
        if (!play.isEmpty()) {
            for (int s = 0; s < sources.size(); s++) {
                ArrayList<Episode> episodes = sources.get(s).episodes;
                for (int e = 0; e < episodes.size(); e++) {
                    if (play.equals(episodes.get(e).url.trim())) return new EpisodeMatch(s, e);
                }
            }
        }
        String number = episode == null ? "" : episode.trim();
        if (!number.matches("\\d{1,6}")) return null;
        int index = Integer.parseInt(number) - 1;
        int preferred = -1;
        for (int s = 0; s < sources.size(); s++) {
            if (sourceName != null && !sourceName.isEmpty() && sourceName.equals(sources.get(s).title)) preferred = s;
        }
        if (preferred >= 0 && index >= 0 && index < sources.get(preferred).episodes.size()) return new EpisodeMatch(preferred, index);
        for (int s = 0; s < sources.size(); s++) {
            if (index >= 0 && index < sources.get(s).episodes.size()) return new EpisodeMatch(s, index);
        }
        return null;
    }

    // ---- 下载记录 (download records), 我看的 bulk delete, 声音巴士 publishing, updates

    /** The screen number of 下载记录 (list screen, showListScreen). */
    public static final int DOWNLOAD_RECORDS_SCREEN = 21;
    /** The kind of records 下载记录 shows: "failed", "success", or "" for those still waiting/running/cancelled. */
    public String downloadRecordsKind = "";
    /** The records shown, in row order (DownloadRecordClickListener reads them by position). */
    public final ArrayList<DownloadRecord> downloadRecordRows = new ArrayList<>();
    /** Set once 终止下载 was asked for; a new batch start clears EpisodeDownloadService.stopRequested itself. */
    public boolean downloadStopRequested;

    /** The kind of a record as 下载记录 groups it. */
    public static String downloadRecordKind(DownloadRecord record) {
        String status = record == null ? "" : orDefault(record.status, "");
        if ("failed".equals(status) || "success".equals(status)) return status;
        return "";
    }

    /** The title line of a record: series, episode and title as the download named them. */
    public static String downloadRecordTitle(DownloadRecord record) {
        String title = orDefault(record.title, "").trim();
        String series = orDefault(record.series, "").trim();
        String episode = orDefault(record.episode, "").trim();
        StringBuilder text = new StringBuilder();
        if (!series.isEmpty() && !title.contains(series)) text.append(series).append(" ");
        text.append(title.isEmpty() ? orDefault(episode, "未命名") : title);
        if (!episode.isEmpty() && !text.toString().contains(episode)) text.append(" ").append(episode);
        return text.toString();
    }

    /** A row of 下载记录: title, state and, while running, how far it got. */
    public static String downloadRecordLabel(DownloadRecord record, int index) {
        StringBuilder label = new StringBuilder().append(index + 1).append(". ").append(downloadRecordTitle(record));
        String status = orDefault(record.status, "");
        if ("success".equals(status)) label.append("，已完成");
        else if ("failed".equals(status)) label.append("，失败");
        else if ("cancelled".equals(status)) label.append("，已取消");
        else if ("running".equals(status)) label.append(record.resolving ? "，正在解析" : "，正在下载 " + record.percent + "%");
        else label.append("，等待下载");
        return label.toString();
    }

    /** The 下载信息 text of a record (what, from where, to where, state, size, times). */
    public static String describeDownload(MainActivity activity, DownloadRecord record) {
        if (record == null) return "";
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
        StringBuilder text = new StringBuilder();
        text.append("名称：").append(downloadRecordTitle(record));
        if (!orDefault(record.artist, "").isEmpty()) text.append("\n作者：").append(record.artist);
        if (!orDefault(record.albumTitle, "").isEmpty()) text.append("\n专辑：").append(record.albumTitle);
        if (!orDefault(record.source, "").isEmpty()) text.append("\n来源：").append(CryptoUtil.sourceDisplayName(record.source));
        text.append("\n状态：").append(downloadRecordLabel(record, 0).replaceFirst("^1\\. [^，]*，", ""));
        if (record.fileSize > 0) text.append("\n大小：").append(android.text.format.Formatter.formatFileSize(activity, record.fileSize));
        String path = orDefault(record.savePath, orDefault(record.filePath, ""));
        if (!path.isEmpty()) text.append("\n保存位置：").append(path);
        if (!orDefault(record.message, "").isEmpty()) text.append("\n说明：").append(record.message);
        if (record.createdAt > 0) text.append("\n创建时间：").append(format.format(new java.util.Date(record.createdAt)));
        if (record.updatedAt > 0) text.append("\n更新时间：").append(format.format(new java.util.Date(record.updatedAt)));
        return text.toString();
    }

    /**
     * The 下载失败信息 of a record: what failed and why, with what identifies it, so that it can
     * be passed on to the developer (分享给开发者).
     */
    public static String describeDownloadFailure(MainActivity activity, DownloadRecord record) {
        if (record == null) return "";
        StringBuilder text = new StringBuilder(describeDownload(activity, record));
        String error = orDefault(record.error, "").trim();
        text.append("\n失败原因：").append(error.isEmpty() ? orDefault(record.message, "未知错误") : error);
        if (!orDefault(record.playUrl, "").isEmpty()) text.append("\n播放地址：").append(sanitize(record.playUrl));
        if (!orDefault(record.streamUrl, "").isEmpty()) text.append("\n媒体地址：").append(sanitize(record.streamUrl));
        text.append("\n记录编号：").append(orDefault(record.id, ""));
        text.append("\n应用版本：").append(currentVersionName(activity));
        return text.toString();
    }

    /** The installed version name ("" when the package manager cannot tell). */
    public static String currentVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows 下载记录 of one kind ("failed", "success", "" = waiting, running and cancelled). */
    public void showDownloadRecords(String kind) {
        downloadRecordsKind = kind == null ? "" : kind;
        String title = "failed".equals(downloadRecordsKind) ? "下载失败记录"
                : "success".equals(downloadRecordsKind) ? "已完成的下载" : "下载记录";
        LinearLayout buttons = showListScreen(DOWNLOAD_RECORDS_SCREEN, title);
        if (!"failed".equals(downloadRecordsKind)) addListButton(buttons, "查看失败记录", v -> showDownloadRecords("failed"));
        if (!"success".equals(downloadRecordsKind)) addListButton(buttons, "查看已完成", v -> showDownloadRecords("success"));
        if (!downloadRecordsKind.isEmpty()) addListButton(buttons, "查看进行中", v -> showDownloadRecords(""));
        addListButton(buttons, "终止下载", v -> confirmStopDownloads());
        addListButton(buttons, "刷新", v -> reloadDownloads(this, downloadRecordsKind));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        reloadDownloads(this, downloadRecordsKind);
    }

    /**
     * Reads the records again into 下载记录, when it is the screen shown with that kind (a delete
     * from its menu, a refresh); the row the user was on stays selected where it still exists.
     */
    public static void reloadDownloads(MainActivity activity, String kind) {
        if (activity.currentScreen != DOWNLOAD_RECORDS_SCREEN || activity.contentList == null) return;
        String wanted = kind == null ? "" : kind;
        if (!wanted.equals(activity.downloadRecordsKind)) return;
        ArrayList<DownloadRecord> records;
        synchronized (DownloadStore.RECORDS_LOCK) {
            records = DownloadStore.loadRecords(activity);
        }
        ListView list = activity.contentList;
        int keep = list.getSelectedItemPosition();
        activity.downloadRecordRows.clear();
        ArrayList<String> labels = new ArrayList<>();
        for (DownloadRecord record : records) {
            if (record == null || !wanted.equals(downloadRecordKind(record))) continue;
            labels.add(downloadRecordLabel(record, activity.downloadRecordRows.size()));
            activity.downloadRecordRows.add(record);
        }
        boolean empty = labels.isEmpty();
        if (empty) labels.add("没有下载记录");
        list.setAdapter(activity.new PlaylistAdapter(activity, labels, false));
        list.setEnabled(!empty);
        // A copy, so a later reload does not change the rows the listener maps positions to.
        list.setOnItemClickListener(new DownloadRecordClickListener(activity, wanted,
                new ArrayList<>(activity.downloadRecordRows)));
        activity.showStatus(empty ? "没有下载记录" : "共" + activity.downloadRecordRows.size() + "条记录", false);
        if (!empty && keep >= 0) list.setSelection(Math.min(keep, activity.downloadRecordRows.size() - 1));
    }

    /** 终止下载: asks first; CancelDownloadListener stops the batch. */
    public void confirmStopDownloads() {
        AlertDialog dialog = dialogBuilder(this).setTitle("终止下载").setMessage("确定终止正在进行的下载吗？")
                .setNegativeButton("取消", null).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "终止", new CancelDownloadListener(this, dialog));
        showDialog(dialog);
    }

    /**
     * Writes 我看的 back for the signed-in user (DeleteRecordsClickListener, under historyLock);
     * false when signed out or the store cannot be written, so the caller keeps the records.
     */
    public boolean saveHistory(ArrayList<ListenItem> items) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return false;
        try {
            new WatchProgressStore(this, owner).saveItems(items);
            return true;
        } catch (RuntimeException e) {
            logEvent(this, "watch_history_save_failed", describeError(e));
            return false;
        }
    }

    // -- Release update download (UpdateDownloadTask) and install

    /** Set while an UpdateDownloadTask runs (its end clears it), so one download runs at a time. */
    public boolean updateDownloading;
    /** The package the last finished download saved, and the release it is; null before. */
    public java.io.File downloadedUpdateFile;
    public ConfigParser downloadedUpdateInfo;

    /**
     * Reads the release update configuration now (on the calling worker thread) within timeoutMs:
     * UpdateFetcher's answer, with the configuration in config.
     */
    public static UpdateResult fetchLatestUpdate(int timeoutMs, String url) throws Exception {
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMs));
        Object result = new UpdateFetcher(new androidx.core.view.n_2(0), url, deadline).call();
        return result instanceof UpdateResult ? (UpdateResult) result : null;
    }

    /** The release a download found to be the newest (its package address had expired): it is what the start's check knows now. */
    public void saveUpdateInfo(ConfigParser config) {
        if (config != null && config.isValid()) latestRelease = config;
    }

    /** The release known so far named a package that is gone: forget it until it is read again. */
    public void invalidateUpdateCache() {
        latestRelease = null;
        notifiedReleaseCode = 0;
    }

    /**
     * 下载更新: downloads the release package with a progress dialog (status line and bar), then
     * installs it (UpdateDownloadTask). A download already running is not started twice.
     */
    public void startUpdateDownload(ConfigParser config) {
        if (config == null || !config.isComplete()) {
            showMessageDialog("无法更新", "更新配置不完整，请稍后重试。");
            return;
        }
        if (config.versionCode <= currentVersionCode()) {
            showMessage("当前已是最新版本。");
            return;
        }
        if (updateDownloading) {
            showMessage("更新正在下载，请稍候。");
            return;
        }
        LinearLayout layout = ai.onnxruntime.b_2.e(this, 1);
        TextView status = new TextView(this);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setText("正在下载更新 0%");
        layout.addView(status);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        layout.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        String name = config.versionName.isEmpty() ? String.valueOf(config.versionCode) : config.versionName;
        // 隐藏 only closes the dialog: the download goes on and installs when it is done.
        AlertDialog dialog = dialogBuilder(this).setTitle("下载新版本 " + name).setView(layout)
                .setNegativeButton("隐藏", null).create();
        dialog.setCanceledOnTouchOutside(false);
        updateDownloading = true;
        showDialog(dialog);
        new UpdateDownloadTask(this, config, status, bar, dialog).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 检查更新 (设置): reads the release update configuration again; a newer release than the
     * installed one is offered (下载更新 / 稍后, ConfirmDialogShowListener), else says it is current.
     */
    public void checkForUpdate() {
        showMessage("正在检查更新…");
        Thread thread = new Thread(() -> {
            ConfigParser found = null;
            try {
                UpdateResult result = fetchLatestUpdate(15000, updateConfigUrl);
                if (result != null) found = result.config;
            } catch (Exception e) {
                logEvent(this, "update_check_failed", describeError(e));
            }
            final ConfigParser config = found;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (config == null || !config.isValid()) {
                    showMessage("检查更新失败，请稍后重试。");
                } else if (config.versionCode <= currentVersionCode()) {
                    showMessage("当前已是最新版本。");
                } else {
                    saveUpdateInfo(config);
                    showUpdateOffer(config);
                }
            });
        }, "update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /** The offer of a newer release: its notes, 下载更新 (startUpdateDownload) and 稍后 (cancelConfig). */
    public void showUpdateOffer(ConfigParser config) {
        String name = config.versionName.isEmpty() ? String.valueOf(config.versionCode) : config.versionName;
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = (config.minVersionCode > currentVersionCode() ? "必须安装的新版本 " : "发现新版本 ") + name;
        builder.message = config.changelog.isEmpty() ? "是否下载并安装新版本？" : config.changelog;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "下载更新", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "稍后", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new ConfirmDialogShowListener(this, dialog, config);
        dialog.show();
    }

    /**
     * The 新版尝鲜 host (BetaUpdater): the beta API with the session of the login the settings page
     * was opened with; once the user logged out or in again the session is no longer valid.
     */
    public static final class ActivityBetaHost extends ActivityGate implements BetaUpdater.BetaHost {
        public ActivityBetaHost(MainActivity activity, String account) {
            super(activity, account);
        }

        /** A failure a retry can change (network, timeout, rate limit) is tried once more. */
        @Override
        public JSONObject requestWithRetry(String method, String path, JSONObject body) throws IOException, JSONException {
            try {
                return request(method, path, body);
            } catch (IOException e) {
                if (ApiClient.isNonRetryable(e)) throw e;
                return request(method, path, body);
            }
        }

        @Override
        public boolean isSessionValid() {
            return !account.isEmpty() && generation == SessionManager.generation && account.equals(activity.currentUser());
        }
    }

    /** The download of config failed: says why and offers 重试. */
    public void showUpdateDownloadFailed(final ConfigParser config, String message) {
        AlertDialog dialog = dialogBuilder(this).setTitle("更新下载失败")
                .setMessage(textOrDefault(message, "下载失败") + "\n请检查网络或存储空间后重试。")
                .setPositiveButton("重试", (d, which) -> startUpdateDownload(config))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    /**
     * Hands the downloaded package to the system installer (through the app's FileProvider).
     * Without the permission to install packages the user is taken to that setting first, and
     * 继续安装 tries again on return.
     */
    public void installDownloadedUpdate() {
        final java.io.File file = downloadedUpdateFile;
        if (file == null || !file.isFile()) {
            showMessage("没有已下载的更新安装包。");
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            AlertDialog dialog = dialogBuilder(this).setTitle("允许安装更新")
                    .setMessage("请在设置中允许好追安装应用，返回后点击继续安装。")
                    .setPositiveButton("去设置", (d, which) -> {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                            // This dialog closes with the tap: asked again, the user finds 继续安装 on return.
                            installDownloadedUpdate();
                        } catch (Exception e) {
                            showMessage("无法打开安装权限设置。");
                        }
                    })
                    .setNeutralButton("继续安装", (d, which) -> installDownloadedUpdate())
                    .setNegativeButton("取消", null).create();
            showDialog(dialog);
            return;
        }
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Recorded first: the cleanup later deletes the package once this install has happened.
            ApkUpdateStore.recordInstall(this, file);
            startActivity(intent);
        } catch (Exception e) {
            logEvent(this, "update_install_failed", describeError(e));
            showMessageDialog("无法安装更新", "无法打开更新安装包：" + describeError(e));
        }
    }

    /**
     * TLS for the app's pinned servers (UpdateFetcher, before connect): the platform's trust store
     * and its host name check, whatever a library may have installed as process default.
     */
    public static void configureTls(javax.net.ssl.HttpsURLConnection connection)
            throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException {
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, null, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier(javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());
    }

    /**
     * After connect: the server must have shown a certificate chain whose first certificate is a
     * readable X.509 certificate valid now; otherwise the connection is refused.
     */
    public static void verifyTls(javax.net.ssl.HttpsURLConnection connection)
            throws IOException, java.security.cert.CertificateEncodingException {
        java.security.cert.Certificate[] chain = connection.getServerCertificates();
        if (chain == null || chain.length == 0 || !(chain[0] instanceof java.security.cert.X509Certificate)) {
            throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书无效");
        }
        java.security.cert.X509Certificate leaf = (java.security.cert.X509Certificate) chain[0];
        if (leaf.getEncoded().length == 0) throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书无效");
        try {
            leaf.checkValidity();
        } catch (java.security.cert.CertificateException e) {
            throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书已过期或尚未生效");
        }
    }

    // -- 批量下载 of a song list (DownloadSelectionClick)

    /** What the list offered for batch download holds (mediaTypeOf: song, program, audiobook, radio). */
    public String mediaType = "song";

    /** The word for a media type in prompts (歌曲, 节目, 章节, 电台). */
    public static String mediaTypeName(String type) {
        if ("program".equals(type)) return "节目";
        if ("audiobook".equals(type)) return "章节";
        if ("radio".equals(type)) return "电台";
        return "歌曲";
    }

    /** An item whose source offers more than one quality: the batch first asks which one. */
    public static boolean isPreferred(SongInfo song) {
        return song != null && song.qualities.size() > 1;
    }

    /**
     * 批量下载: a checklist of the list's items (all ticked); 下载 starts the ticked ones as one
     * batch named after album (DownloadSelectionClick).
     */
    public void showBatchDownloadPicker(ArrayList<SongInfo> songs, SongInfo album) {
        ArrayList<SongInfo> items = new ArrayList<>();
        for (SongInfo song : songs) if (isPlayable(song)) items.add(song);
        mediaType = mediaTypeOf(album != null ? album.source : items.isEmpty() ? "" : items.get(0).source);
        if (items.isEmpty()) {
            showMessage("没有可下载的" + mediaTypeName(mediaType) + "。");
            return;
        }
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = (i + 1) + ". " + ApiClient.firstNonBlank(items.get(i).title, items.get(i).name, "未命名");
            checked[i] = true;
        }
        AlertDialog dialog = dialogBuilder(this).setTitle("批量下载" + mediaTypeName(mediaType))
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("下载", new DownloadSelectionClick(this, items, checked, album))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    /** Starts the chosen items as one batch at quality (null: each at its default), named after album. */
    public void startDownload(ArrayList<SongInfo> items, QualityOption quality, SongInfo album) {
        String label = album == null ? null : ApiClient.firstNonBlank(album.albumName, album.album, album.title, album.name);
        startBatchDownload(items, quality, label);
    }

    /**
     * Resolves a video play address for the given login (MediaPrewarmCallable, on a worker): the
     * app's own play addresses with the saved session, others through the resolver. A login that
     * changed meanwhile gives nothing to prepare for it, so that is an error.
     */
    public ResolvedMedia resolveMedia(Account account, String playUrl) {
        if (account != null && !isAccountCurrent(account)) throw new IllegalStateException("登录状态已变化");
        if (playUrl == null || playUrl.trim().isEmpty()) throw new IllegalStateException("播放地址为空");
        return ApiClient.canResolveDirectly(playUrl) ? ApiClient.resolveDirect(playUrl) : ApiClient.resolvePlayUrl(playUrl, null);
    }

    // -- 声音巴士: the signed-in vbus.cc account, its page (screenMode 14) and publishing.
    // The client is voiceBusApi; the login is kept encrypted by VBusAccountHelper.

    /** The 声音巴士 page's list screen number (screenMode 14 while it is shown). */
    public static final int VOICE_BUS_SCREEN = 22;
    /** The signed-in 声音巴士 account; null while signed out (refreshVoiceBusState reads it from the store). */
    public VBusAccountHelper.AccountSession voiceBusSession;
    /** Its name as the page shows it ("" while signed out). */
    public String voiceBusAccountName = "";
    /** A line the page shows under its title (a failed restore, a result); "" for none. */
    public String voiceBusStatusText = "";
    /** The login dialog while it is open. */
    public AppDialog voiceBusLoginDialog;
    /** What the user asked for before logging in (发布节目, 新建专辑); onVoiceBusLogin runs it once. */
    public Runnable voiceBusPending;
    /** The section the page lists: programs, albums, liked, collected, or profile. */
    public String voiceBusTab = "programs";
    /** The rows of that section, and the row chosen (its index, the item). */
    public final ArrayList<SongInfo> voiceBusItems = new ArrayList<>();
    public int voiceBusSelectedId = -1;
    public SongInfo voiceBusSelection;
    /** Raised for each list read and each detail read, so an older answer is dropped. */
    public int voiceBusListRequestId;
    /** The album detail the last edit read (SaveAlbumTask drops it after a write). */
    public AudioService.AlbumDetail albumDetailSnapshot;
    /** A program delete is running (DeleteNodeTask), and the number of the latest one. */
    public boolean voiceBusDeleting;
    public int voiceBusDeleteRequestId;
    /** The albums the program dialog offers (its selectedIndex points into them). */
    public final ArrayList<AudioService.AlbumChoice> uploadAlbums = new ArrayList<>();
    /** The cancel token of the upload running, its progress sink, and its task. */
    public AudioUploads.UploadCancelToken uploadHandle;
    public ListenerBinding uploadProgressSink;
    public UploadTask programTask;
    public AudioService.RequestDescriptor programTaskRequest;
    public DialogState programTaskState;

    /** The encrypted store of the 声音巴士 login. */
    public VBusAccountHelper.AccountManager voiceBusStore() {
        return new VBusAccountHelper.AccountManager(this);
    }

    /** The signed-in 声音巴士 account, or null (also when its token is no longer usable). */
    public VBusAccountHelper.AccountSession currentVoiceAccount() {
        VBusAccountHelper.AccountSession session = voiceBusSession;
        return session != null && session.isUsable() ? session : null;
    }

    /**
     * The login with the client's cookies as VBusNetworkClient.restoreCookies reads them back
     * ({"schema":1,"cookies":[{name, value, path, expires_at_ms}]}), for saveVoiceBusSession.
     */
    public VBusAccountHelper.StoredSession toSavedSession(VBusAccountHelper.AccountSession session) {
        JSONArray cookies = new JSONArray();
        long now = System.currentTimeMillis();
        synchronized (voiceBusApi.lock) {
            for (java.net.HttpCookie cookie : voiceBusApi.cookieManager.getCookieStore().getCookies()) {
                if (cookie == null || cookie.hasExpired() || cookies.length() >= 16) continue;
                if (!VBusNetworkClient.isValidCookieValue(cookie.getValue())) continue;
                try {
                    JSONObject item = new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                            .put("path", cookie.getPath() == null ? "/" : cookie.getPath());
                    if (cookie.getMaxAge() > 0) item.put("expires_at_ms", now + cookie.getMaxAge() * 1000L);
                    cookies.put(item);
                } catch (JSONException ignored) {
                    // A cookie that cannot be written is left out; the login then needs it again.
                }
            }
        }
        String json;
        try {
            json = new JSONObject().put("schema", 1).put("cookies", cookies).toString();
        } catch (JSONException e) {
            json = "";
        }
        return new VBusAccountHelper.StoredSession(session, json);
    }

    /** Drops the 声音巴士 login: the client's cookies and the stored login (a failure to wipe is logged). */
    public void clearVoiceBusLogin() {
        voiceBusApi.clearCookies();
        try {
            voiceBusStore().clearAll();
        } catch (RuntimeException e) {
            logEvent(this, "vbus_login_clear_failed", describeError(e));
        }
    }

    /**
     * Reads the 声音巴士 login from its store (after a login, a logout, or when the page opens):
     * a stored login brings its cookies back into the client; none leaves the page signed out.
     * The page, when shown, is drawn again.
     */
    public void refreshVoiceBusState() {
        VBusAccountHelper.StoredSession stored = voiceBusStore().loadSession();
        if (stored == null || stored.session == null || !stored.session.isUsable()) {
            voiceBusSession = null;
            voiceBusAccountName = "";
        } else {
            if (!stored.session.equals(voiceBusSession) || !voiceBusApi.hasValidSession()) {
                if (!voiceBusApi.restoreCookies(stored.cookies)) voiceBusStatusText = "声音巴士登录已过期，请重新登录。";
            }
            voiceBusSession = stored.session;
            voiceBusAccountName = ApiClient.firstNonBlank(stored.session.nickname, stored.session.username);
        }
        if (screenMode == 14 && currentScreen == VOICE_BUS_SCREEN) showVoiceBusPage();
    }

    /** After a login: what the user was about to do goes on, otherwise the programs are listed. */
    public void onVoiceBusLogin() {
        Runnable pending = voiceBusPending;
        voiceBusPending = null;
        if (pending != null) pending.run();
        else openTab(this, "programs");
    }

    /**
     * The main menu's 声音巴士 entry (openSection "vbus"): the stored login is read, the page
     * shown, and when signed in the programs are listed.
     */
    public void openVoiceBus() {
        voiceBusStatusText = "";
        screenMode = 14;
        currentScreen = VOICE_BUS_SCREEN;
        refreshVoiceBusState();
        if (currentVoiceAccount() != null) openTab(this, voiceBusTab);
    }

    /** The 声音巴士 page: signed out it offers the login; signed in the account's sections and publishing. */
    public void showVoiceBusPage() {
        VBusAccountHelper.AccountSession session = currentVoiceAccount();
        LinearLayout buttons = showListScreen(VOICE_BUS_SCREEN,
                session == null ? "声音巴士" : "声音巴士：" + voiceBusAccountName);
        screenMode = 14;
        if (session == null) {
            addListButton(buttons, "登录声音巴士", v -> showVoiceBusLogin());
        } else {
            for (String tab : new String[] {"programs", "albums", "liked", "collected"}) {
                addListButton(buttons, PersonalContent.sectionTitle(tab), v -> openTab(this, tab));
            }
            addListButton(buttons, "个人资料", v -> openTab(this, "profile"));
            addListButton(buttons, "发布节目", v -> showProgramDialog(null));
            addListButton(buttons, "新建专辑", v -> showAlbumDialog(null));
            addListButton(buttons, "退出登录", v -> showDialog(dialogBuilder(v).setTitle("退出声音巴士")
                    .setMessage("确定退出声音巴士账号吗？").setPositiveButton("退出", new VoiceLogoutListener(this))
                    .setNegativeButton("取消", null).create()));
        }
        addListButton(buttons, "返回", v -> {
            screenMode = 0;
            returnToMainMenu();
        });
        showStatus(!voiceBusStatusText.isEmpty() ? voiceBusStatusText
                : session == null ? "未登录声音巴士账号" : "已登录，请选择要查看的内容", false);
        updateVoiceBusList();
    }

    /** The login dialog: account and password; 注册 opens the official page (VoiceLoginDialogShowListener). */
    public void showVoiceBusLogin() {
        LinearLayout form = createFormLayout();
        EditText account = addInput(form, "声音巴士账号", android.text.InputType.TYPE_CLASS_TEXT);
        EditText password = addInput(form, "密码",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "登录声音巴士";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "登录", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "注册", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new VoiceLoginDialogShowListener(this, dialog, account, password);
        voiceBusLoginDialog = dialog;
        dialog.show();
    }

    /** Runs action now when signed in to 声音巴士, otherwise after the login it asks for. */
    public boolean requireVoiceBusLogin(Runnable action) {
        if (currentVoiceAccount() != null) return true;
        voiceBusPending = action;
        showMessage("请先登录声音巴士账号。");
        showVoiceBusLogin();
        return false;
    }

    /** Opens a section of the 声音巴士 page (showing the page first) and reads it. */
    public static void openTab(MainActivity activity, String tab) {
        activity.voiceBusTab = tab == null || tab.isEmpty() ? "programs" : tab;
        if (activity.screenMode != 14 || activity.currentScreen != VOICE_BUS_SCREEN) activity.showVoiceBusPage();
        activity.loadVoiceBusTab();
    }

    /** A write's end: its result said (title：message), then the section it changed read again. */
    public static void showResultAndOpenTab(MainActivity activity, String title, String message, String tab) {
        String text = textOrDefault(message, title + "完成");
        activity.voiceBusStatusText = "";
        activity.showToast(title + "：" + text);
        openTab(activity, tab);
        activity.showStatus(title + "：" + text, true);
    }

    /** Reads the section voiceBusTab into the list (个人资料 into voiceBusProfile, LoadProfileTask). */
    public void loadVoiceBusTab() {
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (session == null) {
            voiceBusItems.clear();
            updateVoiceBusList();
            return;
        }
        final int requestId = ++voiceBusListRequestId;
        voiceBusItems.clear();
        voiceBusSelectedId = -1;
        voiceBusSelection = null;
        voiceBusProfile = null;
        updateVoiceBusList();
        if ("profile".equals(voiceBusTab)) {
            profileTab = 3;
            int profileId = ++profileRequestId;
            try {
                PersonalContent.RequestDescriptor request = PersonalContent.profileRequest(session.uid, session.token);
                showStatus(request.loadingMessage, true);
                new LoadProfileTask(this, request, session, profileId, statusView).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RuntimeException e) {
                showStatus(textOrDefault(e.getMessage(), "声音巴士个人资料加载失败，请稍后重试"), true);
            }
            return;
        }
        profileTab = 0;
        final PersonalContent.RequestDescriptor request;
        try {
            request = PersonalContent.sectionRequest(1, voiceBusTab, session.uid, session.token);
        } catch (RuntimeException e) {
            showStatus(textOrDefault(e.getMessage(), "声音巴士内容加载失败，请稍后重试"), true);
            return;
        }
        showStatus(request.loadingMessage, true);
        BackgroundExecutor.executor.execute(() -> {
            ArrayList<SongInfo> rows = null;
            try {
                String body = voiceBusApi.getPersonalContent(request, session);
                rows = "albums".equals(request.kind) ? VoiceUrlCodec.parseAlbums(body) : VoiceUrlCodec.parsePrograms(body);
            } catch (Exception e) {
                logEvent(this, "vbus_section_load_failed", describeError(e));
            }
            final ArrayList<SongInfo> loaded = rows;
            mainHandler.post(() -> {
                if (requestId != voiceBusListRequestId || screenMode != 14 || !session.equals(currentVoiceAccount())) return;
                if (loaded == null) {
                    showStatus(request.errorMessage, true);
                    return;
                }
                voiceBusItems.clear();
                voiceBusItems.addAll(loaded);
                if ("albums".equals(request.kind)) setUploadAlbums(loaded, session);
                updateVoiceBusList();
                showStatus(request.statusMessage(loaded.size()), true);
            });
        });
    }

    /** The albums offered by the program dialog, from an albums list of the account. */
    public void setUploadAlbums(ArrayList<SongInfo> albums, VBusAccountHelper.AccountSession session) {
        uploadAlbums.clear();
        for (SongInfo album : albums) {
            uploadAlbums.add(new AudioService.AlbumChoice(album.id, ApiClient.firstNonBlank(album.userId, session.uid),
                    ApiClient.firstNonBlank(album.title, album.name)));
        }
    }

    /** Draws the 声音巴士 list from voiceBusItems; choosing a row offers what can be done with it. */
    public void updateVoiceBusList() {
        if (screenMode != 14 || currentScreen != VOICE_BUS_SCREEN || contentList == null) return;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < voiceBusItems.size(); i++) {
            SongInfo item = voiceBusItems.get(i);
            String label = (i + 1) + ". " + ApiClient.firstNonBlank(item.title, item.name, "未命名");
            if (!item.albumName.isEmpty() && !"album".equals(item.resultType)) label += "，专辑：" + item.albumName;
            labels.add(label);
        }
        // 个人资料 is listed one item a row, from the profile LoadProfileTask kept.
        if ("profile".equals(voiceBusTab) && voiceBusProfile != null && currentVoiceAccount() != null) {
            labels.addAll(Arrays.asList(formatProfile(voiceBusProfile).split("\n")));
        }
        boolean empty = labels.isEmpty();
        if (empty) labels.add(currentVoiceAccount() == null ? "登录后可查看节目和专辑" : "没有内容");
        ListView list = contentList;
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!empty);
        list.setOnItemClickListener((parent, view, position, id) -> showVoiceBusItemMenu(position, view));
        if (!empty && voiceBusSelectedId >= 0) list.setSelection(Math.min(voiceBusSelectedId, voiceBusItems.size() - 1));
    }

    /** Whether item is the 声音巴士 row still chosen on the page shown (a confirmation is for it). */
    public boolean isShowingItem(Object item) {
        return item != null && item == voiceBusSelection && screenMode == 14 && currentScreen == VOICE_BUS_SCREEN;
    }

    /** A row's menu: a program can be played, edited or deleted; an album edited or deleted. */
    public void showVoiceBusItemMenu(int position, View anchor) {
        if (position < 0 || position >= voiceBusItems.size()) return;
        final SongInfo item = voiceBusItems.get(position);
        voiceBusSelectedId = position;
        voiceBusSelection = item;
        final boolean album = "albums".equals(PersonalContent.resultKind(voiceBusTab));
        final boolean own = "programs".equals(voiceBusTab) || album;
        ArrayList<String> actions = new ArrayList<>();
        if (!album) actions.add("播放");
        if (own) actions.add(album ? "编辑专辑" : "编辑节目");
        if (own) actions.add(album ? "删除专辑" : "删除节目");
        showChoiceDialog(ApiClient.firstNonBlank(item.title, item.name, "声音巴士"), actions.toArray(new String[0]), -1, anchor,
                which -> {
                    String action = actions.get(which);
                    if ("播放".equals(action)) playSong(this, item);
                    else if ("编辑专辑".equals(action)) readVoiceBusDetail(item, "album", "update");
                    else if ("编辑节目".equals(action)) readVoiceBusDetail(item, "program", "update");
                    else if ("删除专辑".equals(action)) readVoiceBusDetail(item, "album", "delete");
                    else readVoiceBusDetail(item, "program", "delete");
                });
    }

    /**
     * Reads the full detail of a program or album before it is edited or deleted (the write
     * checks the owner against it), then opens the edit dialog or the delete confirmation.
     */
    public void readVoiceBusDetail(final SongInfo item, final String kind, final String action) {
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (session == null) {
            showMessage("请先登录声音巴士账号。");
            return;
        }
        final AudioService.OperationPlan plan;
        try {
            plan = AudioService.buildDetailRefreshPlan(kind, action, item.id, session.uid, session.token);
        } catch (RuntimeException e) {
            showMessage(textOrDefault(e.getMessage(), "声音巴士详情无法读取"));
            return;
        }
        final int requestId = ++voiceBusListRequestId;
        showStatus("album".equals(kind) ? "正在读取专辑详情" : "正在读取节目详情", true);
        BackgroundExecutor.executor.execute(() -> {
            Object detail = null;
            try {
                String body = voiceBusApi.executeRequest(plan.request, session);
                detail = "album".equals(kind) ? AudioService.parseAlbumDetail(body) : AudioService.parseProgramDetail(body);
            } catch (RuntimeException e) {
                logEvent(this, "vbus_detail_load_failed", describeError(e));
            }
            final Object loaded = detail;
            mainHandler.post(() -> {
                if (requestId != voiceBusListRequestId || !isShowingItem(item) || !session.equals(currentVoiceAccount())) return;
                if (loaded == null) {
                    showStatus(plan.request.failureMessage, true);
                    return;
                }
                showStatus("", false);
                if (loaded instanceof AudioService.AlbumDetail && "delete".equals(action)) {
                    AudioService.AlbumDetail album = (AudioService.AlbumDetail) loaded;
                    showDialog(dialogBuilder(contentList).setTitle("删除专辑").setMessage(AudioService.buildAlbumDeleteWarning(album))
                            .setPositiveButton("删除", (d, which) -> deleteVoiceBusAlbum(item, album, plan, session))
                            .setNegativeButton("取消", null).create());
                } else if (loaded instanceof AudioService.AlbumDetail) {
                    albumDetailSnapshot = (AudioService.AlbumDetail) loaded;
                    showAlbumDialog(albumDetailSnapshot);
                } else if ("delete".equals(action)) {
                    AudioService.ProgramDetail program = (AudioService.ProgramDetail) loaded;
                    showDialog(dialogBuilder(contentList).setTitle("删除节目").setMessage(AudioService.buildProgramDeleteWarning(program))
                            .setPositiveButton("删除", new DeleteNodeClickListener(
                                    new DeleteDialogContext(this, session, item, plan), program))
                            .setNegativeButton("取消", null).create());
                } else {
                    showProgramDialog((AudioService.ProgramDetail) loaded);
                }
            });
        });
    }

    /**
     * 删除专辑 confirmed: sent as AudioService builds it from the detail just read (vbus.cc refuses
     * an album that still holds programs); the albums are then read again.
     */
    public void deleteVoiceBusAlbum(SongInfo item, AudioService.AlbumDetail album, AudioService.OperationPlan plan,
            VBusAccountHelper.AccountSession session) {
        // As for a program (DeleteNodeClickListener): nothing is sent once the account or the page changed.
        if (!session.equals(currentVoiceAccount()) || !isShowingItem(item)) {
            showMessage("声音巴士账号或页面已变更，未执行删除。");
            return;
        }
        final AudioService.RequestDescriptor request;
        try {
            request = AudioService.buildAlbumDeleteRequest(plan, album, session.token);
        } catch (RuntimeException e) {
            showMessage(textOrDefault(e.getMessage(), "专辑删除无法安全准备"));
            return;
        }
        showStatus("正在删除专辑", true);
        BackgroundExecutor.executor.execute(() -> {
            AudioService.WriteResult result = null;
            try {
                result = AudioService.parseWriteResult(request, voiceBusApi.executeRequest(request, session));
            } catch (RuntimeException e) {
                logEvent(this, "vbus_album_delete_failed", describeError(e));
            }
            final AudioService.WriteResult done = result;
            mainHandler.post(() -> {
                if (!session.equals(currentVoiceAccount())) return;
                if (done == null) showStatus(request.failureMessage, true);
                else showResultAndOpenTab(this, "删除专辑", done.message, "albums");
            });
        });
    }

    /** 新建专辑 / 编辑专辑: name and introduction; AlbumDialogShowListener saves it. */
    public void showAlbumDialog(AudioService.AlbumDetail editing) {
        if (!requireVoiceBusLogin(() -> showAlbumDialog(editing))) return;
        LinearLayout form = createFormLayout();
        EditText name = addInput(form, "专辑名称", android.text.InputType.TYPE_CLASS_TEXT);
        EditText description = addInput(form, "专辑简介", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setSingleLine(false);
        if (editing != null) {
            name.setText(editing.name);
            description.setText(editing.description);
        }
        TextView status = addStatusText(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = editing == null ? "新建专辑" : "编辑专辑";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new AlbumDialogShowListener(this, dialog, currentVoiceAccount(), name, description, editing, status);
        dialog.show();
    }

    /**
     * 发布节目 / 编辑节目: album (chosen from the account's albums), title, introduction, tags, a
     * third-party address or a local audio file (选择音频, request 7301); UploadDialogShowListener
     * sends it. The albums are read first when none are known yet.
     */
    public void showProgramDialog(final AudioService.ProgramDetail editing) {
        if (!requireVoiceBusLogin(() -> showProgramDialog(editing))) return;
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (uploadAlbums.isEmpty()) {
            showStatus("正在读取专辑列表", true);
            final PersonalContent.RequestDescriptor request;
            try {
                request = PersonalContent.sectionRequest(1, "albums", session.uid, session.token);
            } catch (RuntimeException e) {
                showMessage(textOrDefault(e.getMessage(), "我的专辑加载失败，请稍后重试"));
                return;
            }
            BackgroundExecutor.executor.execute(() -> {
                ArrayList<SongInfo> albums = null;
                try {
                    albums = VoiceUrlCodec.parseAlbums(voiceBusApi.getPersonalContent(request, session));
                } catch (Exception e) {
                    logEvent(this, "vbus_album_load_failed", describeError(e));
                }
                final ArrayList<SongInfo> loaded = albums;
                mainHandler.post(() -> {
                    if (!session.equals(currentVoiceAccount())) return;
                    if (loaded == null) {
                        showMessage(request.errorMessage);
                    } else if (loaded.isEmpty()) {
                        showMessage("请先新建专辑，节目需要放在专辑里。");
                    } else {
                        setUploadAlbums(loaded, session);
                        showProgramDialog(editing);
                    }
                });
            });
            return;
        }
        final DialogState state = new DialogState();
        LinearLayout form = createFormLayout();
        final Button albumButton = addButton(form, "选择所属专辑");
        state.titleInput = addInput(form, "节目标题", android.text.InputType.TYPE_CLASS_TEXT);
        state.summaryInput = addInput(form, "节目简介", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        state.summaryInput.setSingleLine(false);
        state.tagsInput = addInput(form, "标签（可选）", android.text.InputType.TYPE_CLASS_TEXT);
        // The program form has no author field: its fourth input is the third-party play address
        // (UploadDialogShowListener hands authorInput to the draft as thirdPartyUrl).
        state.authorInput = addInput(form, "第三方播放地址（可选，不填则上传本地音频）", android.text.InputType.TYPE_TEXT_VARIATION_URI);
        state.progressBar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        state.progressBar.setMax(100);
        state.progressBar.setVisibility(View.GONE);
        form.addView(state.progressBar, new LinearLayout.LayoutParams(-1, -2));
        state.statusView = addStatusText(form);
        if (editing != null) {
            state.titleInput.setText(editing.name);
            state.summaryInput.setText(editing.content);
            state.tagsInput.setText(editing.tags);
            state.authorInput.setText(editing.thirdPartyUrl);
            for (int i = 0; i < uploadAlbums.size(); i++) {
                if (uploadAlbums.get(i).id.equals(editing.albumId)) state.selectedIndex = i;
            }
        } else if (uploadAlbums.size() == 1) {
            state.selectedIndex = 0;
        }
        final Runnable showAlbum = () -> albumButton.setText(state.selectedIndex < 0 || state.selectedIndex >= uploadAlbums.size()
                ? "选择所属专辑（未选择）" : "所属专辑：" + uploadAlbums.get(state.selectedIndex).name);
        showAlbum.run();
        albumButton.setOnClickListener(v -> {
            if (state.submitting) return;
            String[] names = new String[uploadAlbums.size()];
            for (int i = 0; i < names.length; i++) names[i] = uploadAlbums.get(i).name;
            showChoiceDialog("选择所属专辑", names, state.selectedIndex, v, which -> {
                state.selectedIndex = which;
                showAlbum.run();
            });
        });
        setUploadStatus(state, editing == null ? "请选择专辑并填写节目信息" : "修改后点击保存");
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = editing == null ? "发布节目" : "编辑节目";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, editing == null ? "发布" : "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "选择音频", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        state.dialog = dialog;
        state.active = true;
        dialog.showListener = new UploadDialogShowListener(this, dialog, editing, state);
        dialog.dismissListener = d -> {
            state.active = false;
            if (activeUploadDialog == state) activeUploadDialog = null;
        };
        activeUploadDialog = state;
        dialog.show();
    }

    /** The audio picked for the program dialog (request 7301); the launcher's onActivityResult calls this. */
    public boolean handleUploadPickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7301) return false;
        DialogState state = activeUploadDialog;
        if (state == null || !state.active || state.submitting || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException e) {
            // A picker that grants no lasting permission still lets this upload read it now.
        }
        state.audioUri = uri;
        String name;
        try {
            name = AudioUploads.resolveSource(getContentResolver(), uri).name;
        } catch (RuntimeException e) {
            state.audioUri = null;
            setUploadStatus(state, textOrDefault(e.getMessage(), "所选音频无法读取，请重新选择"));
            return true;
        }
        setUploadStatus(state, "已选择音频：" + name);
        return true;
    }

    /**
     * Locks or unlocks the program form while a publish runs: the inputs and the 发布/选择音频
     * buttons (取消 stays, it cancels the upload). Unlocking ends the upload's state too.
     */
    public static void setFormEnabled(DialogState state, boolean enabled) {
        if (state == null) return;
        for (EditText input : new EditText[] {state.titleInput, state.summaryInput, state.authorInput, state.tagsInput}) {
            if (input != null) input.setEnabled(enabled);
        }
        if (state.dialog != null) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = state.dialog.getButton(which);
                if (button != null) button.setEnabled(enabled);
            }
        }
        if (enabled) {
            state.uploading = false;
            state.cancellable = true;
            Button cancel = state.dialog == null ? null : state.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(true);
        }
    }

    /** The program form's status line (also its spoken description). */
    public static void setUploadStatus(DialogState state, String text) {
        if (state == null || state.statusView == null) return;
        String value = text == null ? "" : text;
        state.statusView.setText(value);
        state.statusView.setContentDescription(value);
    }

    /**
     * Cancels the running audio upload: its token is marked cancelled and the connection closed,
     * so the upload task ends with 上传已取消 (UploadCancelledException). Once the server is
     * confirming the upload (not cancellable) it only says to wait.
     */
    public void cancelUpload(boolean announce) {
        DialogState state = activeUploadDialog;
        if (state != null && !state.cancellable) {
            if (announce) showMessage("上传正在确认，无法取消，请稍候。");
            return;
        }
        AudioUploads.UploadCancelToken token = uploadHandle;
        if (token == null) return;
        AudioUploads.CancelHandle handle;
        synchronized (token) {
            // 0 is the token's active state and 1 its cancelled state (UploadCancelToken keeps
            // the names private); a finished upload is left alone.
            if (token.state != 0) return;
            token.state = 1;
            handle = token.target;
            token.target = null;
        }
        AudioUploads.UploadCancelToken.cancelConnection(handle);
        if (announce) showMessage("正在取消上传。");
    }

    // ---- AI积分管理: the administrator's points desk, and the dialog-busy helper its requests use

    /**
     * Buttons that setDialogBusy disabled, so that clearing the busy state enables only those and
     * leaves a button its own listener disabled (加载更多 at the end, 确认充值 once sent) as it was.
     */
    public static final WeakHashMap<View, Boolean> busyDisabled = new WeakHashMap<>();

    /**
     * Marks a dialog's form busy while its request runs: the form's tag is TRUE (refreshers skip a
     * busy form), its enabled buttons are disabled and the dialog cannot be cancelled by Back, so
     * one tap cannot send twice; clearing it undoes exactly that.
     */
    public static void setDialogBusy(AppDialog dialog, LinearLayout container, boolean busy) {
        if (container != null) {
            container.setTag(busy ? Boolean.TRUE : null);
            setButtonsBusy(container, busy);
        }
        if (dialog != null) dialog.setCancelable(!busy);
    }

    /**
     * A form whose request has settled (a pending top-up checked and closed, ActionHandler mode 3)
     * goes back to idle: its busy mark is cleared and the buttons a busy state disabled are enabled
     * again, whichever path cleared or skipped the busy state before.
     */
    public static void resetLayout(LinearLayout form) {
        if (form == null) return;
        form.setTag(null);
        setButtonsBusy(form, false);
    }

    static void setButtonsBusy(ViewGroup group, boolean busy) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setButtonsBusy((ViewGroup) child, busy);
            } else if (child instanceof Button) {
                if (busy && child.isEnabled()) {
                    child.setEnabled(false);
                    busyDisabled.put(child, Boolean.TRUE);
                } else if (!busy && busyDisabled.remove(child) != null) {
                    child.setEnabled(true);
                }
            }
        }
    }

    /**
     * Whether a new AI-points top-up may be sent: not while a sent one is still waiting to be
     * checked (its record in jalnevia_settings), so an unclear result is never paid twice.
     */
    public boolean canStartTopup() {
        return !getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).contains(LotteryPanel.PENDING_KEY);
    }

    /**
     * The AI积分管理 desk of 管理中心: find a user by phone (account and wallet), top up the user's
     * AI points in whole yuan (a preview, then a confirmed order: billing leaves it unpaid until it
     * is paid, and the order is kept as pending until its receipt is checked), check a pending
     * order again (核对), and page through the user's 积分明细. Every request goes to
     * /api/manager/ai-points/ACTION with the administrator's session (TaskWrapper), one at a time,
     * and its answer is dropped when the dialog was closed or the login changed (CallbackHandler).
     *
     * Callers name this class LotteryPanel, PointsLedgerQuery or LedgerHolder, and read several of
     * its fields and methods under more than one name; those names are kept as the same objects
     * (final aliases) or kept equal by syncNames(), so every caller sees one state.
     */
    public static final class LotteryPanel {
        /** The top-up sent but not yet checked: {operationId, userId, phone, amountYuan, createdAt}. */
        public static final String PENDING_KEY = "ai_points_pending_topup";

        public final MainActivity activity;
        /** The same activity under the names other callers use. */
        public final MainActivity mainActivity, owner, outer, host, this$0;
        /** The administrator's login when the desk opened; work for another login is dropped. */
        public final Account account;
        /** The same login, whose session token the requests carry. */
        public final Account accountKey;
        /** The desk's dialog (callers also call it submitButton). */
        public final AppDialog state, submitButton;
        /** The desk's form, which a request marks busy (callers also call it loadingView). */
        public final LinearLayout container, loadingView;
        /** The desk's status line (callers also call it statusText). */
        public final TextView statusView, statusText;
        public final EditText phoneInput;
        public final TextView accountView;
        public final EditText amountInput;
        /** The amount field, which the quick-amount buttons fill. */
        public final TextView display;
        public final Button lookupButton, previewButton, recoverButton;
        /** 积分明细: the ledger dialog of the user found, and where focus returns from it. */
        public final Button button;

        /** The user the last lookup found and the phone it was found by; null / "" before. */
        public JSONObject user;
        public String phone = "";
        /** The same user and phone under the names other callers read (kept by syncNames). */
        public JSONObject status, lastResult;
        public String label = "", sessionToken = "";
        /** The preview answer now shown for confirmation; null when none is (or it was dropped). */
        public JSONObject pendingPreview;
        /** The stored pending top-up (PENDING_KEY), as refresh() last read it. */
        public JSONObject pendingOperation;
        /** The dialog whose request is running; a closed dialog's request no longer blocks others. */
        public AppDialog requestDialog;

        /** Builds and shows the desk (管理中心 → AI积分管理) for the login now signed in. */
        public LotteryPanel(MainActivity activity) {
            this.activity = activity;
            mainActivity = owner = outer = host = this$0 = activity;
            // The login as stored now (its phone as the account key); its generation ends it on logout.
            account = accountKey = new Account(activity.savedPhone(), activity.savedToken(), SessionManager.generation);

            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            int pad = activity.dp(12);
            form.setPadding(pad, pad, pad, pad);
            container = loadingView = form;

            phoneInput = addInput("用户手机号", InputType.TYPE_CLASS_PHONE);
            lookupButton = addFormButton("查询用户");
            Button clearButton = addFormButton("清空");
            accountView = addText("尚未查询用户。");
            amountInput = addInput("充值金额，10至100整数元", InputType.TYPE_CLASS_NUMBER);
            display = amountInput;
            LinearLayout amounts = new LinearLayout(activity);
            amounts.setOrientation(LinearLayout.HORIZONTAL);
            for (int yuan : new int[]{10, 20, 50, 100}) {
                Button quick = new Button(activity);
                quick.setText(yuan + "元");
                activity.applyButtonTheme(quick);
                quick.setOnClickListener(new NumberTextClickListener(this, yuan));
                amounts.addView(quick, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            form.addView(amounts);
            previewButton = addFormButton("预览充值");
            recoverButton = addFormButton("核对待核对充值");
            button = addFormButton("积分明细");
            statusView = statusText = addText("请输入手机号查询用户。");
            statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

            ScrollView scroll = new ScrollView(activity);
            scroll.addView(form);
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "AI积分管理";
            builder.view = scroll;
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
            state = submitButton = new AppDialog(builder);

            lookupButton.setOnClickListener(new ClickActionListener(this, 0));
            clearButton.setOnClickListener(new ClickActionListener(this, 1));
            previewButton.setOnClickListener(new ActionClickListener(1, this));
            recoverButton.setOnClickListener(new ClickActionHandler(this, state, container, statusView, 1));
            button.setOnClickListener(new ClickDispatcher(1, this));
            refreshState();
            state.show();
            // An order left unchecked when the desk was last closed is named first, so it is
            // checked before anyone tops up again.
            if (pendingOperation != null) {
                MainActivity.showStatus(activity, statusView, "有待核对的充值，订单编号："
                        + pendingOperation.optString("operationId") + "。请先核对结果，勿重复充值。");
            }
        }

        EditText addInput(String hint, int type) {
            EditText input = new EditText(activity);
            input.setHint(hint);
            input.setContentDescription(hint);
            input.setInputType(type);
            input.setSingleLine(true);
            activity.applyTextTheme(input);
            container.addView(input);
            return input;
        }

        Button addFormButton(String text) {
            Button b = new Button(activity);
            b.setText(text);
            activity.applyButtonTheme(b);
            container.addView(b);
            return b;
        }

        TextView addText(String text) {
            TextView view = new TextView(activity);
            view.setText(text);
            activity.applyTextTheme(view);
            container.addView(view);
            return view;
        }

        /** A request of this desk is running and its dialog is still open. */
        public boolean isBusy() {
            return requestDialog != null && requestDialog.isActive();
        }

        /**
         * The shown preview can no longer be confirmed: the desk was closed, the user was looked up
         * again or cleared, or the preview was dropped after a failed check.
         */
        public boolean isStale() {
            return !state.isActive() || user == null || pendingPreview == null;
        }

        /**
         * Sends one action of the points desk (lookup, preview, confirm, ledger, recover) for the
         * form of dialog: the form is busy until the answer, which reaches callback only while
         * the dialog is open and the login unchanged (CallbackHandler). A confirm carries the
         * stored pending order (its id, user and amount), which the server books as that order.
         */
        public void sendRequest(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            if (isBusy()) {
                MainActivity.showStatus(activity, status, "上一个请求尚未完成，请稍候。");
                return;
            }
            if (!activity.isAccountCurrent(account)) {
                MainActivity.showStatus(activity, status, "登录账号已变化，请重新打开积分管理。");
                return;
            }
            JSONObject pending = pendingOperation;
            if ("confirm".equals(action) && pending == null) {
                MainActivity.showStatus(activity, status, "没有待确认的充值记录，请重新预览。");
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(body.toString());
                if ("confirm".equals(action)) {
                    for (String key : new String[]{"operationId", "userId", "phone", "amountYuan"}) {
                        if (!request.has(key) && pending.has(key)) request.put(key, pending.get(key));
                    }
                }
            } catch (JSONException e) {
                MainActivity.showStatus(activity, status, "请求内容不完整，请重新查询后再试。");
                return;
            }
            requestDialog = dialog;
            setDialogBusy(dialog, actions, true);
            MainActivity.showStatus(activity, status, "正在处理，请稍候。");
            new AiChatPage.RequestRunner().execute(new TaskWrapper(this, action, request, 0),
                    new CallbackHandler(this, dialog, actions, status, callback));
        }

        /** sendRequest under the names other callers use (the lookup, the confirm, the ledger pages). */
        public void startRequest(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void sendAction(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void loadRecords(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        public void load(AppDialog dialog, LinearLayout actions, TextView status, String action, JSONObject body,
                AiChatPage.CompletionCallback callback) {
            sendRequest(dialog, actions, status, action, body, callback);
        }

        /** The answer of the running request was handled (CallbackHandler). */
        public void onRequestFinished() {
            requestDialog = null;
            refresh();
        }

        /** Before a new lookup: the previous user, and any preview for them, are dropped. */
        public void resetPanel() {
            user = null;
            phone = "";
            pendingPreview = null;
            TextSetter.setTextIfChanged(accountView, "正在查询用户。");
            syncNames();
            refresh();
        }

        /** 清空: forgets the user and empties the fields (not while a request of the desk runs). */
        public void clearPanel(AppDialog dialog, LinearLayout form, TextView status) {
            if (!dialog.isActive()) return;
            if (isBusy()) {
                MainActivity.showStatus(activity, status, "请求进行中，请稍后再清空。");
                return;
            }
            phoneInput.setText("");
            amountInput.setText("");
            user = null;
            phone = "";
            pendingPreview = null;
            refreshState();
            MainActivity.showStatus(activity, status, "已清空，请输入手机号查询用户。");
            phoneInput.requestFocus();
        }

        /** After a lookup answered (user set, or cleared when the answer did not fit the query). */
        public void refreshState() {
            if (user == null) TextSetter.setTextIfChanged(accountView, "尚未查询用户。");
            syncNames();
            refresh();
        }

        /** Keeps the names other callers read equal to user and phone. */
        void syncNames() {
            status = user;
            lastResult = user;
            label = phone == null ? "" : phone;
            sessionToken = label;
        }

        /**
         * Reads the stored pending order again and sets what may be pressed: top-up only for a
         * user found and with no order waiting, 核对 only with one, 积分明细 only for a user.
         */
        public void refresh() {
            pendingOperation = readPending();
            boolean hasUser = user != null;
            previewButton.setEnabled(hasUser && pendingOperation == null);
            amountInput.setEnabled(hasUser);
            recoverButton.setEnabled(pendingOperation != null);
            button.setEnabled(hasUser);
        }

        JSONObject readPending() {
            String stored = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getString(PENDING_KEY, null);
            if (stored == null) return null;
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // Kept as a pending order (canStartTopup still refuses); only its id is unknown.
                return new JSONObject();
            }
        }

        /**
         * Removes the stored pending order once its result is known. True when it is no longer
         * stored (removed now, or another order's record is the one stored); false when the
         * record could not be read or removed, so the caller keeps treating it as unchecked.
         */
        public boolean removePending(JSONObject pending) {
            SharedPreferences prefs = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            String stored = prefs.getString(PENDING_KEY, null);
            if (stored == null) return true;
            try {
                if (!new JSONObject(stored).optString("operationId").equals(pending.optString("operationId"))) return true;
            } catch (JSONException e) {
                return false;
            }
            return prefs.edit().remove(PENDING_KEY).commit();
        }

        /**
         * Shows a checked preview (PreviewCallback) for confirmation: who, how much, the points it
         * adds and the order number; 确认充值 stores the order as pending and sends it
         * (DialogClickListener2), 核对本次结果 then asks for its state (draw).
         */
        public void showPreview(JSONObject response, int amountYuan) throws JSONException {
            if (!state.isActive() || user == null) return;
            JSONObject preview = response.getJSONObject("preview");
            long userId = user.getLong("userId");
            if (response.getJSONObject("user").getLong("userId") != userId) throw new IllegalStateException("充值预览账号不符");
            String operationId = preview.optString("operationId", response.optString("operationId", ""));
            JSONObject pending = new JSONObject().put("operationId", operationId).put("userId", userId)
                    .put("phone", phone).put("amountYuan", amountYuan).put("createdAt", System.currentTimeMillis() / 1000L);
            // What the confirm sends back: the server's confirmation code where it gives one,
            // otherwise the order number of the preview.
            JSONObject payload = new JSONObject(preview.toString())
                    .put("confirmation", response.optString("confirmation", preview.optString("confirmation", operationId)));
            pendingPreview = response;

            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            int pad = activity.dp(12);
            form.setPadding(pad, pad, pad, pad);
            TextView summary = new TextView(activity);
            summary.setText("充值对象：" + user.optString("nickname") + "（尾号" + user.optString("phoneTail") + "）"
                    + "\n充值金额：" + amountYuan + "元"
                    + "\n增加积分：" + preview.optString("unitsText", response.optString("unitsText"))
                    + (preview.has("balanceAfterText") ? "\n到账后余额：" + preview.optString("balanceAfterText") : "")
                    + "\n订单编号：" + operationId
                    + "\n确认后生成订单，付款完成并核对后才算充值成功。");
            activity.applyTextTheme(summary);
            form.addView(summary);
            Button confirm = new Button(activity);
            confirm.setText("确认充值");
            activity.applyButtonTheme(confirm);
            form.addView(confirm);
            Button check = new Button(activity);
            check.setText("核对本次结果");
            activity.applyButtonTheme(check);
            check.setEnabled(false);
            form.addView(check);
            TextView result = new TextView(activity);
            result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            activity.applyTextTheme(result);
            form.addView(result);

            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "确认充值";
            builder.view = form;
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", null);
            AppDialog dialog = new AppDialog(builder);
            confirm.setOnClickListener(new DialogClickListener2(this, confirm, result, pending, check, payload, dialog, form));
            check.setOnClickListener(new ClickActionHandler(this, dialog, form, result, 1));
            dialog.show();
            MainActivity.showStatus(activity, statusView, "已生成充值预览，请核对后确认。");
        }

        /**
         * 核对: asks the server for the state of the stored pending order; ActionHandler (mode 3)
         * removes the record only for a paid order with a matching receipt or one never booked.
         */
        public void draw(AppDialog dialog, LinearLayout form, TextView status) {
            refresh();
            JSONObject pending = pendingOperation;
            if (pending == null) {
                MainActivity.showStatus(activity, status, "没有待核对的充值。");
                return;
            }
            String operationId = pending.optString("operationId");
            if (operationId.isEmpty()) {
                MainActivity.showStatus(activity, status, "待核对记录不完整，请联系客服核对。");
                return;
            }
            try {
                // ActionHandler answers through its onComplete, whatever interface it is declared with.
                sendRequest(dialog, form, status, "recover", new JSONObject().put("operationId", operationId),
                        new ActionHandler(this, pending, status, form, 3)::onComplete);
            } catch (JSONException e) {
                MainActivity.showStatus(activity, status, "待核对记录不完整，请联系客服核对。");
            }
        }
    }

    // ---- The signed-in account, and the 管理中心 user actions (开通/取消VIP, 重置密码)

    /**
     * A snapshot of the signed-in account (as the points desk takes it): work begun for it checks
     * isAccountCurrent before it touches the screen, so a reply for a replaced login is dropped.
     */
    public Account currentAccount() {
        return new Account(savedPhone(), savedToken(), SessionManager.generation);
    }

    /**
     * Asks before an administrator changes another user's account: names the user by phone and
     * nickname with the warning, and runs action only on 确定. anchor gets the focus back when the
     * dialog closes.
     */
    public void confirmUserAction(JSONObject user, String title, String warning, View anchor, Runnable action) {
        AlertDialog dialog = dialogBuilder(anchor)
                .setTitle(title)
                .setMessage("手机号：" + user.optString("phone") + "\n昵称：" + user.optString("nickname")
                        + "\n" + warning + "\n确定继续吗？")
                .setPositiveButton("确定", (d, which) -> action.run())
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    /**
     * Sends an administrator's request about the user target (path under /api/, e.g. "users/vip")
     * with the signed-in session. The form is busy meanwhile; the reply is dropped when the dialog
     * closed or the login changed. A reply naming another user than target counts as a failure.
     * On success the status shows the server's message and callback gets the reply; onDone runs
     * after every outcome (when given) so the caller can restore its buttons.
     */
    public void submitUserAction(AppDialog dialog, LinearLayout form, TextView status, String path, JSONObject body,
            DialogStuff callback, Runnable onDone, JSONObject target) {
        Account account = currentAccount();
        setDialogBusy(dialog, form, true);
        TextSetter.setTextIfChanged(status, "正在提交，请稍候。");
        BackgroundExecutor.executor.execute(() -> {
            JSONObject reply = null;
            Exception failure = null;
            try {
                reply = ApiClient.postJson(getAuthToken(account), path, body);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = reply;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!dialog.isActive()) return;
                setDialogBusy(dialog, form, false);
                try {
                    if (!isAccountCurrent(account)) {
                        TextSetter.setTextIfChanged(status, "登录账号已变化，请重新打开管理中心。");
                        return;
                    }
                    if (error != null) {
                        TextSetter.setTextIfChanged(status, ApiClient.errorMessage("操作失败，请重试。", error));
                        return;
                    }
                    JSONObject user = result.optJSONObject("user");
                    long repliedId = user != null ? user.optLong("id", -1) : result.optLong("userId", -1);
                    if (repliedId != -1 && target != null && target.has("id") && repliedId != target.optLong("id")) {
                        TextSetter.setTextIfChanged(status, "返回的用户与目标不一致，请重新查询。");
                        return;
                    }
                    TextSetter.setTextIfChanged(status, result.optString("message", "操作成功。"));
                    callback.onUserResult(result);
                } finally {
                    if (onDone != null) onDone.run();
                }
            });
        });
    }

    // ---- The account forms (管理中心 and account dialogs): a column of labels, inputs,
    // buttons and a status line, shown as an in-screen dialog

    /** The column a form is built in; showFormDialog shows it. */
    public LinearLayout createFormLayout() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(4), dp(4), dp(4), dp(4));
        return form;
    }

    public TextView addLabel(LinearLayout form, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setPadding(0, dp(6), 0, dp(6));
        form.addView(label);
        return label;
    }

    /** An input whose hint is also its spoken name, since a screen reader does not read the hint once text is typed. */
    public EditText addInput(LinearLayout form, String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        form.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    public Button addButton(LinearLayout form, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        form.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** The form's status line: focusable and a polite live region, so each new status is read out. */
    public TextView addStatusText(LinearLayout form) {
        TextView status = new TextView(this);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(6), 0, dp(6));
        form.addView(status);
        return status;
    }

    /**
     * Shows a form as an in-screen dialog titled title. scrollable wraps it in a ScrollView (a
     * form of inputs); a panel that holds its own weighted list passes false. anchor, the view
     * that opened it, takes the focus first, so the dialog returns the focus there when it closes.
     */
    public AppDialog showFormDialog(String title, LinearLayout form, View anchor, boolean scrollable) {
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = title;
        if (scrollable) {
            ScrollView scroll = new ScrollView(this);
            scroll.addView(form);
            builder.view = scroll;
        } else {
            builder.view = form;
        }
        if (anchor != null && !anchor.isFocused()) anchor.requestFocus();
        AppDialog dialog = new AppDialog(builder);
        dialog.show();
        return dialog;
    }

    // ---- The VIP lengths an administrator grants (管理中心 开通VIP: ClickActionHandler's
    // spinner, ClickHandler kind 4)

    /** One choice: its spinner label, the users/vip action ("extend" adds days, "forever") and days. */
    public static final class VipDuration {
        public final String label;
        public final String action;
        public final int days;

        public VipDuration(String label, String action, int days) {
            this.label = label;
            this.action = action;
            this.days = days;
        }
    }

    /** The 20 spinner entries, in order; the dialog and its confirm button index the same array. */
    public static VipDuration[] vipDurations() {
        return new VipDuration[] {
                new VipDuration("1天", "extend", 1), new VipDuration("3天", "extend", 3),
                new VipDuration("7天", "extend", 7), new VipDuration("15天", "extend", 15),
                new VipDuration("1个月", "extend", 30), new VipDuration("2个月", "extend", 60),
                new VipDuration("3个月", "extend", 90), new VipDuration("4个月", "extend", 120),
                new VipDuration("5个月", "extend", 150), new VipDuration("6个月", "extend", 180),
                new VipDuration("7个月", "extend", 210), new VipDuration("8个月", "extend", 240),
                new VipDuration("9个月", "extend", 270), new VipDuration("10个月", "extend", 300),
                new VipDuration("11个月", "extend", 330), new VipDuration("1年", "extend", 365),
                new VipDuration("2年", "extend", 730), new VipDuration("3年", "extend", 1095),
                new VipDuration("5年", "extend", 1825), new VipDuration("永久", "forever", 0),
        };
    }

    // ---- VIP转移 (管理中心): the journal key, a form whose login changed, the membership afterwards

    /**
     * Whose VIP转移 journal entries these are: the signed-in administrator, so a transfer recorded
     * under one login is never resumed under another.
     */
    public String accountPrefix() {
        return savedPhone();
    }

    /**
     * A form opened for a login that has since changed: it is marked busy with every button
     * disabled, and the user is told to open it again.
     */
    public static void showInactive(LinearLayout form) {
        form.setTag(Boolean.TRUE);
        setButtonsBusy(form, true);
        TextSetter.showMessage(form.getContext(), "登录账号已变化，请关闭后重新打开。");
    }

    /**
     * After a membership change the cached playback access (VIP) of the signed-in account is
     * checked with the server again, off the UI thread, so playback sees the new state.
     */
    public void refreshVip() {
        BackgroundExecutor.executor.execute(() -> {
            try {
                PlaybackAccess.ensurePlaybackAccess(this, true);
            } catch (Exception e) {
                android.util.Log.w(TAG, "vip refresh failed: " + e.getMessage());
            }
        });
    }

    // ---- A one-of-several choice (整点报时 scheme, an hour of the clock settings)

    /**
     * Lists items with the current one (selected) checked; picking one closes the list and hands
     * its index to onChoice, 取消 changes nothing. anchor gets the focus back when it closes.
     */
    public void showChoiceDialog(String title, String[] items, int selected, View anchor, java.util.function.IntConsumer onChoice) {
        AlertDialog dialog = dialogBuilder(anchor)
                .setTitle(title)
                .setSingleChoiceItems(items, selected, (d, which) -> {
                    d.dismiss();
                    onChoice.accept(which);
                })
                .setNegativeButton("取消", null)
                .create();
        showDialog(dialog);
    }

    // ---- 我听的 records of the signed-in user, as ListenProgressStore keeps them

    /** The signed-in user's listening records, newest first as stored; none while signed out. */
    public ArrayList<ListenRecord> loadListenRecords() {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return new ArrayList<>();
        return new ListenProgressStore(this, owner).loadRecords();
    }

    /**
     * Makes records the signed-in user's listening records (the store queues the sync of what
     * changed). False when signed out or the store cannot be written, so a caller keeps its view.
     */
    public boolean saveListenRecords(ArrayList<ListenRecord> records) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return false;
        try {
            new ListenProgressStore(this, owner).replaceRecords(records);
            return true;
        } catch (IllegalStateException e) {
            android.util.Log.w(TAG, "listen records not saved: " + e.getMessage());
            return false;
        }
    }
}
