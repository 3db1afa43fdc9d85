/*
 * Builds and runs a three-tab timer screen (timer, statistics, settings) entirely in code. showTab
 * clears per-page state, records the current account id and session generation, builds the shared
 * frame with a status line and tab row, and asks AccountStore for data through
 * ClockStoreLoadListener. buildTimerPage, buildStats and buildSettings fill contentLayout for
 * their tab. While the root view is attached, tickTask calls refreshUi every 500 ms, which
 * rebuilds the page when the account changes and otherwise brings button text, sound hints and
 * statistics in line with the stored data. Actions that change data go through runGuarded or save,
 * and both call checkAccount first.
 */
package com.jalnevia.app;

import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.IntConsumer;

public final class TimerPage {
    public final MainActivity activity;
    public ClockTimerData store;
    public AccountStore data;
    /**
     * Set together with accountTime in showTab; checkAccount and refreshUi compare both against
     * the live values to detect an account or session change.
     */
    public String account = "";
    public String previousAccount = "";
    public long accountTime;
    /**
     * Incremented on each showTab; the value for that build is passed to the load listener as its
     * generation.
     */
    public int generation;
    /**
     * Tab index as clamped in showTab: 0 timer, 1 statistics, 2 settings, matching the titles
     * array.
     */
    public int tab;
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public TextView statusView;
    public TextView hintView;
    public TextView timeView;
    public Button projectButton;
    public Button modeButton;
    public Button startButton;
    public Button pauseButton;
    /**
     * One hint per sound, filled only by buildSettings and cleared in showTab, so refreshUi skips
     * null entries on the other tabs.
     */
    public final TextView[] soundHints = new TextView[3];
    /**
     * quickMode, minuteUnit and quickInput are not reset in showTab, so the quick-countdown
     * choices and typed value survive tab switches and rebuilds.
     */
    public boolean quickMode;
    public boolean minuteUnit;
    public String quickInput = "";
    // 保存进行中时为真。
    public boolean saving;
    /**
     * Run at the start of every refreshUi while non-null; showTab drops it.
     */
    public UiUpdateTask pendingTask;
    public ListView recordList;
    public int selectedIndex = -1;
    public int slotIndex;
    public final AtomicIntegerArray soundStates = new AtomicIntegerArray(3);
    public AccountStore pendingData;
    public LinearLayout dialogLayout;
    public TextView dialogText;
    /**
     * Statistics refresher from buildStats; refreshUi reruns it when the record length, date or
     * zone changes.
     */
    public PlaybackTask refresher;
    // 上次统计时的记录长度、日期和时区，任一变化才重新统计。
    public int cachedLength;
    public LocalDate lastDate;
    public String zoneId = "";
    /**
     * Index into DateRanges.LABELS; the selector offers 7 entries, and index 5 shows the custom
     * start and end date inputs.
     */
    public int rangeIndex;
    public DateRanges.DateRange range;
    /**
     * Initialized when the page object is created, so it holds that day's ISO date (for example
     * 2024-03-05 form), not the day a tab is shown.
     */
    public String startDate = LocalDate.now().toString();
    public String endDate = "";
    /**
     * Elapsed-realtime stamp used by refreshUi to start TimerSoundSync at most once per 10
     * seconds.
     */
    public long lastRefreshTime;
    /**
     * Bumped in showTab and when the current root detaches, in the same steps that cancel
     * refreshFuture.
     */
    public int epoch;
    /**
     * Pending statistics query; refreshUi starts no new one while it is not done.
     */
    public ScheduledFuture refreshFuture;
    /**
     * Static, so every TimerPage shares one worker thread for scheduled work.
     */
    public static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory2(1));

    static {
        // Cancelled tasks are taken out of the queue at once instead of waiting there until their
        // delay passes.
        SCHEDULER.setRemoveOnCancelPolicy(true);
    }

    /**
     * Self-reposting 500 ms loop; it is posted when the root attaches and ends once rootLayout is
     * null or detached.
     */
    public final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (rootLayout == null || !rootLayout.isAttachedToWindow()) return;
            refreshUi();
            // showTab and the detach listener both call removeCallbacks on this runnable, which
            // keeps a single loop per root.
            rootLayout.postDelayed(this, 500);
        }
    };

    public TimerPage(MainActivity activity) {
        this.activity = activity;
    }

    public LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Adds a full-width (-1), wrap-height (-2) text line at 18sp and returns it for later updates.
     */
    public TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(18);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Buttons are at least 48dp tall; clicks are routed through bindClick so they carry an account
     * guard.
     */
    public Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setMinHeight(activity.dp(48));
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        bindClick(button, action);
        return button;
    }

    /**
     * The guard is built now, so it holds the root, account and session generation of the page
     * that bound the button.
     */
    public void bindClick(Button button, Runnable action) {
        ActivityAliveCheck guard = makeGuard(true);
        button.setOnClickListener(new ClickAction2(guard, action, 0));
    }

    /**
     * checkAccount runs before the job, so a job never starts after an account change; any
     * exception becomes the status text, with a generic retry message when it has no message.
     */
    public void runGuarded(Job job) {
        try {
            checkAccount();
            job.run();
            // 保存进行中时保留状态提示。
            if (!saving) statusView.setText("");
            refreshUi();
        } catch (Exception e) {
            String message = e.getMessage();
            statusView.setText(message == null ? "操作失败，请重试。" : message);
        }
    }

    /**
     * Throws on an account change before the saving check; a second call during a save returns
     * without doing anything.
     */
    public void save(AccountStore.StateGuard updater, Job onSaved, TextView savingView, AppDialog dialog) {
        checkAccount();
        if (saving) return;
        // The root, account and generation are captured before the request and passed to the
        // callback along with the dialog and status view.
        LinearLayout tree = rootLayout;
        String owner = account;
        long ownerTime = accountTime;
        // saving is set before refreshUi so that, on the timer tab, the start, pause, project and
        // mode buttons are disabled during the save.
        saving = true;
        refreshUi();
        savingView.setText("正在保存…");
        TaskResultConsumer callback = new TaskResultConsumer(this, owner, ownerTime, tree, dialog, savingView, onSaved);
        AccountStore.requestState(activity, updater, callback);
    }

    /**
     * Builds a settings row for one hardware or gesture trigger whose choice is stored in the int
     * preference named keyName.
     */
    public Button addKeyButton(String label, String keyName) {
        ActivityAliveCheck guard = makeGuard(true);
        // The action given here is replaced by the bindClick below, since a View keeps only its
        // last click listener.
        Button button = addButton(contentLayout, "", new TaskRunnable3(1));
        app.callback.ActionRunnable2 refresh = new app.callback.ActionRunnable2(this, button, label, keyName, 2);
        // Run once right away so the button text is set before it is shown.
        refresh.run();
        IntConsumer select = new ConditionalTaskDispatcher(this, guard, keyName, refresh);
        bindClick(button, new app.callback.ActionRunnable(this, label, select, 5));
        // Selection offers 4 entries, and the current one is read back from the preference each
        // time it is asked.
        MainActivity.SelectionCallback callback = new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                return ClockTimerHelper.readIntPref(activity, keyName);
            }

            @Override
            public int getItemCount() {
                return 4;
            }

            @Override
            public void onItemSelected(int index) {
                select.accept(index);
            }
        };
        activity.bindSelection(button, callback);
        return button;
    }

    /**
     * Opens the add form when item is null and the edit form otherwise; the owner is read from
     * AccountStore at open time, not from the account field.
     */
    public void showProjectDialog(ClockTimerData.TimerProject item) {
        String owner = AccountStore.currentUserId(activity);
        long ownerTime = SessionManager.generation;
        LinearLayout form = newColumn();
        EditText nameInput = addLabeledEdit(form, "填写计时的项目名称", item == null ? "" : item.name);
        // An existing target is shown as minutes:seconds with two-digit seconds, e.g. 90 seconds
        // gives 1:30 and 5 seconds gives 0:05; a new project starts at 30.
        EditText durationInput = addLabeledEdit(form, "计时时长（按分钟填写，1秒至9999分钟，1秒填0:01）",
                item == null ? "30"
                        : item.targetSeconds / 60L + ":" + String.format(Locale.ROOT, "%02d", item.targetSeconds % 60L));
        EditText intervalInput = addLabeledEdit(form, "每隔多少分钟提醒一次（1至9999分钟，填几就每隔几分钟提醒）",
                item == null ? "1" : String.valueOf(item.interval));
        // Cents are shown with two decimals, e.g. 1250 becomes 12.50; the field is empty when the
        // project has no commission.
        EditText bonusInput = addLabeledEdit(form, "每次完成的提成金额（不需要就留空，最多填两位小数）",
                item != null && item.hasCommission ? BigDecimal.valueOf(item.commissionCents, 2).toPlainString() : "");
        TextView formStatus = addText(form, "");
        formStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(formStatus);
        // 保存动作创建时对话框尚未生成，用数组稍后填入。
        AppDialog[] dialogs = new AppDialog[]{null};
        addButton(form, "保存项目", new SaveProjectAction(this, dialogs, owner, ownerTime, item,
                nameInput, durationInput, intervalInput, bonusInput, formStatus));
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = item == null ? "添加计时项目" : "编辑计时项目";
        builder.view = form;
        (dialogs[0] = new AppDialog(builder)).show();
        nameInput.requestFocus();
    }

    /**
     * Snapshot of the current root, account and generation; buildStats passes false for its
     * refresh guard and every other caller passes true.
     */
    public ActivityAliveCheck makeGuard(boolean modal) {
        return new ActivityAliveCheck(this, rootLayout, modal, account, accountTime);
    }

    /**
     * Both the user id and SessionManager.generation must match the values captured in showTab. If
     * either changes, this throws with a message meant for the user.
     */
    public void checkAccount() {
        if (!account.equals(AccountStore.currentUserId(activity))
                || accountTime != SessionManager.generation) throw new IllegalStateException("账号已改变，请重新打开好追时钟。");
    }

    /**
     * The account check comes first, so a changed account reports that error even while data is
     * still loading.
     */
    public AccountStore requireData() {
        checkAccount();
        if (data == null) throw new IllegalStateException("正在读取计时数据，请稍候。");
        return data;
    }

    /**
     * A null item opens nothing; menu index 0 is edit and 1 is delete, both handled by one
     * listener with the same guard.
     */
    public void showItemMenu(View anchor, ClockTimerData.TimerProject item) {
        if (item == null) return;
        ActivityAliveCheck guard = makeGuard(true);
        activity.dialogBuilder(anchor).setTitle(item.name)
                .setItems(new String[]{"编辑所选项目", "删除所选项目"}, new RemoveFavoriteListener(this, guard, item, 0))
                .show();
    }

    /**
     * Returns null only when there are no projects.
     */
    public ClockTimerData.TimerProject currentItem() {
        int index = currentIndex();
        return index < 0 ? null : (ClockTimerData.TimerProject) store.projects.get(index);
    }

    /**
     * Linear search for the project whose id equals store.selected; an unknown id falls back to 0,
     * e.g. projects [a, b] with selected c gives 0, and an empty list gives -1.
     */
    public int currentIndex() {
        for (int i = 0; i < store.projects.size(); i++) {
            if (((ClockTimerData.TimerProject) store.projects.get(i)).id.equals(store.selected)) return i;
        }
        return store.projects.isEmpty() ? -1 : 0;
    }

    public interface Job {
        void run();
    }

    /**
     * Requires store to be loaded, since the sound hints read store.sounds directly.
     */
    public void buildSettings() {
        ActivityAliveCheck guard = makeGuard(true);
        addButton(contentLayout, "报时设置", new ActivityShortcut(activity, 0));
        String[] labels = TimerAlertUtil.alertLabels;
        int currentMode = TimerAlertUtil.getAlertMode(activity);
        int modeIndex = 0;
        // Maps the saved alert mode to its position in alertOrder, which must hold at least 7
        // entries; an unmatched mode shows label 0.
        for (int i = 0; i < 7; i++) {
            if (TimerAlertUtil.alertOrder[i] == currentMode) {
                modeIndex = i;
                break;
            }
        }
        // Its click listener is replaced by the bindClick below.
        Button reminderButton = addButton(contentLayout, "提醒方式：" + labels[modeIndex], new TaskRunnable3(1));
        IntConsumer reminderSelect = new SelectionHandler(this, guard, reminderButton);
        bindClick(reminderButton, new app.core.TimeoutTask(this, reminderSelect, 19));
        activity.bindSelection(reminderButton, new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                // Searched again on each call so the index follows a mode changed elsewhere.
                int mode = TimerAlertUtil.getAlertMode(activity);
                int index = 0;
                for (int i = 0; i < 7; i++) {
                    if (TimerAlertUtil.alertOrder[i] == mode) {
                        index = i;
                        break;
                    }
                }
                return index;
            }

            @Override
            public int getItemCount() {
                return 7;
            }

            @Override
            public void onItemSelected(int index) {
                reminderSelect.accept(index);
            }
        });
        AccessibilityHelper.bindLabel(addText(contentLayout,
                "用于本机正计时和倒计时的开始、间隔、最后5秒及结束提醒；手动查询仍使用TTS。"),
                reminderButton, "计时提醒方式");
        Button permissionButton = addButton(contentLayout, "计时权限设置", new ActivityActionTask(this, 0));
        AccessibilityHelper.bindLabel(addText(contentLayout,
                "锁屏准时提醒需要精确计时权限；后台摇一摇打开项目选择需要显示在其他应用上层。这里可直接发起系统授权。"),
                permissionButton, "计时权限设置");
        Button shakeButton = addKeyButton("摇一摇", "shake");
        AccessibilityHelper.bindLabel(addText(contentLayout, "开始计时先选择项目，选中后启动；后台停止仍须确认。"),
                shakeButton, "摇一摇");
        Button volumeUpButton = addKeyButton("音量加键", "volume_up");
        AccessibilityHelper.bindLabel(addText(contentLayout, "在好追前台生效，启用后此键不再调节音量。"),
                volumeUpButton, "音量加键");
        Button volumeDownButton = addKeyButton("音量减键", "volume_down");
        AccessibilityHelper.bindLabel(addText(contentLayout, "在好追前台生效，启用后此键不再调节音量。"),
                volumeDownButton, "音量减键");
        Button announceButton = addButton(contentLayout, "播报剩余时间", new ClockRunnable(this, 1));
        AccessibilityHelper.bindLabel(hintView = addText(contentLayout, TimerController.speechStatus), announceButton, "计时反馈");
        // One change button, hint and reset button per sound; the hint text is built the same way
        // refreshUi builds it, so the later text comparison matches and leaves it alone.
        for (int i = 0; i < 3; i++) {
            String[] names = TimerSoundPlayer.soundNames;
            Button changeButton = addButton(contentLayout, "更换" + names[i], new app.audio.DeferredTask(i, 3, this));
            TextView soundHint = addText(contentLayout,
                    (store.sounds[i].isEmpty() ? "当前用默认音效。" : "当前用自选音效。")
                            + (i == 2 ? "剩5秒时播放，请选与倒数节奏相符的音频。" : ""));
            soundHints[i] = soundHint;
            AccessibilityHelper.bindLabel(soundHint, changeButton, names[i]);
            addButton(contentLayout, "恢复默认" + names[i], new PlayerAction2(this, i, 1));
        }
        AccessibilityHelper.exposeTextViews(contentLayout);
    }

    public void showTab(int requestedTab) {
        // Clamps to 0..2, e.g. -5 becomes 0 and 7 becomes 2.
        int requested = requestedTab < 0 ? 0 : Math.min(2, requestedTab);
        // 先停掉旧页面的统计查询，再重建界面。
        epoch++;
        // cancel(true) may interrupt a statistics query that is running.
        if (refreshFuture != null) refreshFuture.cancel(true);
        account = AccountStore.currentUserId(activity);
        accountTime = SessionManager.generation;
        TimerSoundSync.startSync(activity);
        int current = ++generation;
        // With store and data null, refreshUi goes no further than its account check until the
        // load fills them again.
        store = null;
        data = null;
        refresher = null;
        pendingTask = null;
        // Stops the tick on the old root before the field is pointed at the new tree.
        if (rootLayout != null) rootLayout.removeCallbacks(tickTask);
        tab = requested;
        hintView = null;
        recordList = null;
        rootLayout = newColumn();
        rootLayout.setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(8));
        Arrays.fill(soundHints, null);
        addText(rootLayout, "好追时钟");
        contentLayout = newColumn();
        // 统计页用列表显示记录，其余内容作为列表头。
        if (requested == 1) {
            recordList = new ListView(activity);
            recordList.setContentDescription("计时记录");
            recordList.setItemsCanFocus(true);
            // isSelectable is false, so the header holds position 0 and records start at position
            // 1, which RecordAdapter relies on.
            recordList.addHeaderView(contentLayout, null, false);
            // Height 0 with weight 1 lets the list or scroller take the space left above the tab
            // row.
            rootLayout.addView(recordList, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(contentLayout);
            rootLayout.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // The status line is the first child of the content area on every tab.
        statusView = addText(contentLayout, "");
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(statusView);
        statusView.setText("正在读取计时数据…");

        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setPadding(0, activity.dp(8), 0, 0);
        String[] titles = {"计时", "计时统计", "设置"};
        for (int i = 0; i < titles.length; i++) {
            Button button = new Button(activity);
            button.setText(titles[i]);
            button.setSelected(i == requested);
            button.setContentDescription(titles[i] + (i == requested ? "，已选中" : ""));
            button.setMinHeight(activity.dp(52));
            tabRow.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            int selected = i;
            bindClick(button, new PlayerAction2(this, selected, 0));
        }
        rootLayout.addView(tabRow);
        // On the statistics tab contentLayout sits in the ListView as a header, so it is styled on
        // its own as well as with the root.
        if (requested == 1) activity.styleTree(contentLayout);
        activity.styleTree(rootLayout);
        activity.showPage(rootLayout, true, false);
        // Detaching an older root still stops its own tick but cancels the query only when the
        // detached view is the current root, so a new page's query is not cut off.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.post(tickTask);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                view.removeCallbacks(tickTask);
                if (view == rootLayout) {
                    epoch++;
                    if (refreshFuture != null) refreshFuture.cancel(true);
                }
            }
        });
        // showPage has attached the tree already (the listener above came too late for it): the tick starts now.
        if (rootLayout.isAttachedToWindow()) rootLayout.post(tickTask);
        MainActivity owner = activity;
        String title = "好追时钟 · " + titles[requested];
        // The ActivityReporter fields are static. Locking the class keeps attach, the field writes and
        // apply together for any other code that takes the same lock.
        synchronized (ActivityReporter.class) {
            ActivityReporter.attach(owner);
            ActivityReporter.pageContext = owner;
            ActivityReporter.pageLabel = title == null ? "好追" : title;
            ActivityReporter.viewing = true;
            ActivityReporter.scheduleReport();
        }

        LinearLayout firstTree = rootLayout;
        // 回调据此判断数据是否在本次调用中同步就绪。
        boolean[] synchronous = {true};
        // Receives the generation and root of this build plus the raw and clamped tab index.
        ClockStoreLoadListener onLoad = new ClockStoreLoadListener(this, current, firstTree, synchronous, requestedTab, requested);
        AccountStore.withInstance(activity, onLoad, false);
        // Cleared after withInstance returns, so a callback that arrives later sees false.
        synchronous[0] = false;
    }

    /**
     * Requires store to be loaded, since the mode button reads store.down.
     */
    public void buildTimerPage() {
        ActivityAliveCheck guard = makeGuard(true);
        String[] modes = {"按添加项目计时", "快速倒计时"};
        // Its click listener is replaced at the bindClick below.
        Button pageButton = addButton(contentLayout, "选择：" + modes[quickMode ? 1 : 0], new TaskRunnable3(1));
        LinearLayout projectPage = newColumn();
        LinearLayout quickPage = newColumn();
        contentLayout.addView(projectPage);
        contentLayout.addView(quickPage);
        // Only one of the two subpages is visible, chosen by quickMode.
        quickPage.setVisibility(quickMode ? View.VISIBLE : View.GONE);
        projectPage.setVisibility(quickMode ? View.GONE : View.VISIBLE);
        IntConsumer modeSelect = new IndexSelectionListener(this, guard, modes, pageButton, quickPage, projectPage, 0);
        bindClick(pageButton, new OptionPickerTask(this, modes, modeSelect, 0));
        MainActivity.SelectionCallback modeCallback = new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                return quickMode ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return modes.length;
            }

            @Override
            public void onItemSelected(int index) {
                modeSelect.accept(index);
            }
        };
        activity.bindSelection(pageButton, modeCallback);

        String[] units = {"按秒", "按分钟"};
        Button unitButton = addButton(quickPage, "倒计时单位：" + units[minuteUnit ? 1 : 0], new TaskRunnable3(1));
        TextView durationLabel = addText(quickPage, minuteUnit ? "倒计时时长（分钟）" : "倒计时时长（秒）");
        EditText durationInput = addEditText(quickPage, durationLabel, quickInput);
        // Requests a numeric keyboard without changing how the typed text is shown.
        durationInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        IntConsumer unitSelect = new IndexSelectionListener(this, guard, units, unitButton, durationLabel, durationInput, 1);
        bindClick(unitButton, new OptionPickerTask(this, units, unitSelect, 1));
        MainActivity.SelectionCallback unitCallback = new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                return minuteUnit ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return units.length;
            }

            @Override
            public void onItemSelected(int index) {
                unitSelect.accept(index);
            }
        };
        activity.bindSelection(unitButton, unitCallback);
        durationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The typed value is kept only while the guard passes, so a field from an old
                // build does not overwrite quickInput.
                if (guard.getAsBoolean()) quickInput = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addText(quickPage, "选择按秒，输入1就是1秒；选择按分钟，输入1就是1分钟。只填数字，单位只影响下一次开始。无需新增项目，支持暂停和后台提醒，结束后保留计时记录。");

        addText(projectPage, "选择计时项目");
        projectButton = addButton(projectPage, "", new ClockRunnable(this, 3));
        projectButton.setOnLongClickListener(new LongPressListener(this, guard));
        activity.bindSelection(projectButton, new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                // While the guard fails, the selection reports index -1 and no items.
                return guard.getAsBoolean() ? currentIndex() : -1;
            }

            @Override
            public int getItemCount() {
                return guard.getAsBoolean() ? store.projects.size() : 0;
            }

            @Override
            public void onItemSelected(int index) {
                if (guard.getAsBoolean()) {
                    runGuarded(new DeferredTask2(index, 0, TimerPage.this));
                }
            }
        });
        // Mode text comes from store.down here; refreshUi keeps it current afterwards.
        modeButton = addButton(projectPage, store.down ? "倒计时" : "正计时", new app.core.TimeoutTask(this, guard, 16));
        activity.bindSelection(modeButton, new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                return guard.getAsBoolean() && store.down ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return guard.getAsBoolean() ? 2 : 0;
            }

            @Override
            public void onItemSelected(int selected) {
                if (guard.getAsBoolean()) {
                    boolean countdown = selected == 1;
                    runGuarded(new CountdownModeJob(TimerPage.this, countdown));
                }
            }
        });
        addButton(projectPage, "添加计时项目", new ClockRunnable(this, 4));

        timeView = addText(contentLayout, "");
        timeView.setTextSize(26);
        startButton = addButton(contentLayout, "开始计时", new app.audio.DelayedTask(14, this));
        pauseButton = addButton(contentLayout, "暂停计时", new ActivityActionTask(this, 1));
        addButton(contentLayout, "播报剩余时间", new ClockRunnable(this, 2));
        addText(contentLayout, "切换页面后继续计时。重启手机会把未完成计时记为中断；不足5秒的项目不播放五秒倒计时音效。");
        // Fills the project, mode, time and button states that were left empty above.
        refreshUi();
    }

    /**
     * Requires recordList, so it only works on the statistics tab where showTab created the list.
     */
    public void buildStats() {
        ActivityAliveCheck guard = makeGuard(true);

        TextView rangeHint = addText(contentLayout, "");
        rangeHint.setFocusable(true);
        Button rangeButton = addButton(contentLayout, "统计范围：" + DateRanges.LABELS[rangeIndex], new TaskRunnable3(0));
        LinearLayout rangePage = newColumn();
        contentLayout.addView(rangePage);
        addText(rangePage, "日期格式：yyyy-MM-dd；结束日期留空查询开始当天，填写起止日期可查询一段时间。");
        EditText startInput = addLabeledEdit(rangePage, "开始日期", startDate);
        EditText endInput = addLabeledEdit(rangePage, "结束日期（可留空）", endDate);
        // Either field's watcher copies both fields, so startDate and endDate always hold the pair
        // as currently typed.
        for (EditText input : new EditText[]{startInput, endInput}) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (guard.getAsBoolean()) {
                        startDate = startInput.getText().toString();
                        endDate = endInput.getText().toString();
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
        Button queryButton = addButton(rangePage, "查询", new TaskRunnable3(0));
        TextView summaryView = addText(contentLayout, "");
        summaryView.setFocusable(true);
        RecordAdapter adapter = new RecordAdapter(recordList);
        recordList.setAdapter(adapter);
        // The refresher is tied to the data instance loaded at build time and uses a non-modal
        // guard.
        AccountStore owner = data;
        ActivityAliveCheck refreshGuard = makeGuard(false);
        PlaybackTask statsRefresher = new PlaybackTask(this, refreshGuard, owner, rangeHint, adapter, summaryView);
        IntConsumer rangeSelect = new StatsRangeSelector(this, guard, rangeButton, rangePage, statsRefresher);
        bindClick(rangeButton, new app.core.TimeoutTask(this, rangeSelect, 15));
        MainActivity.SelectionCallback rangeCallback = new MainActivity.SelectionCallback() {
            @Override
            public int getSelectedIndex() {
                return rangeIndex;
            }

            @Override
            public int getItemCount() {
                return 7;
            }

            @Override
            public void onItemSelected(int index) {
                rangeSelect.accept(index);
            }
        };
        activity.bindSelection(rangeButton, rangeCallback);
        bindClick(queryButton, new LoaderTask(this, startInput, endInput, statsRefresher, rangeHint, adapter, summaryView));
        // The custom date fields are shown only for range index 5.
        rangePage.setVisibility(rangeIndex == 5 ? View.VISIBLE : View.GONE);
        refresher = statsRefresher;
        addButton(contentLayout, "刷新统计", statsRefresher);
        // Runs once immediately so the first statistics appear without a tap.
        statsRefresher.run();
    }

    public EditText addLabeledEdit(LinearLayout parent, String label, String value) {
        return addEditText(parent, addText(parent, label), value);
    }

    /**
     * A generated id lets setLabelFor tie the label to the field; the content description copies
     * the label text as it is now.
     */
    public EditText addEditText(LinearLayout parent, TextView label, String value) {
        EditText input = new EditText(activity);
        // 把标签和输入框关联起来，供读屏使用。
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        input.setSingleLine(true);
        input.setText(value);
        input.setContentDescription(label.getText());
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * ListView adapter for the records below the statistics header; it keeps a key-to-id map so
     * ids stay stable when the list is replaced.
     */
    public final class RecordAdapter extends BaseAdapter {
        public final ArrayList items = new ArrayList();
        /**
         * Ids are given in order of first appearance and never removed, so a key keeps its id for
         * the adapter's lifetime, which hasStableIds promises.
         */
        public final HashMap itemIds = new HashMap();
        public final ListView listView;

        public RecordAdapter(ListView listView) {
            this.listView = listView;
        }

        /**
         * Returns without notifying when both lists have the same keys and labels in the same
         * order, e.g. [a, b] replaced by an equal [a, b].
         */
        public void updateItems(List<RecordItem> nextItems) {
            boolean same = items.size() == nextItems.size();
            for (int i = 0; same && i < items.size(); i++) {
                same = ((RecordItem) items.get(i)).key.equals(nextItems.get(i).key)
                        && ((RecordItem) items.get(i)).label.equals(nextItems.get(i).label);
            }
            if (same) return;
            ListView list = listView;
            // 位置 0 是列表头，记录从 1 开始。
            int firstPosition = list.getFirstVisiblePosition();
            // Top of the first visible child, negative when it is partly scrolled off, so the same
            // pixel offset can be restored.
            int firstOffset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            int selectedPosition = list.getSelectedItemPosition();
            // A list position maps to record position - 1, e.g. first visible position 3 reads
            // items[2]; the header (0) or a position past the end gives an empty key.
            String firstKey = firstPosition <= 0 || firstPosition > items.size() ? "" : ((RecordItem) items.get(firstPosition - 1)).key;
            String selectedKey = selectedPosition <= 0 || selectedPosition > items.size() ? "" : ((RecordItem) items.get(selectedPosition - 1)).key;
            items.clear();
            items.addAll(nextItems);
            for (Object object : items) {
                RecordItem item = (RecordItem) object;
                // 同一键始终使用同一 id。
                if (!itemIds.containsKey(item.key)) itemIds.put(item.key, Long.valueOf(itemIds.size()));
            }
            notifyDataSetChanged();
            // 按原先首个可见记录的键恢复滚动位置。
            if (!firstKey.isEmpty()) {
                int restored = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (((RecordItem) items.get(i)).key.equals(firstKey)) {
                        restored = i + 1;
                        break;
                    }
                }
                // If the old first key is gone, the list jumps to the top with no offset.
                list.setSelectionFromTop(restored < 0 ? 0 : restored, restored < 0 ? 0 : firstOffset);
            }
            // Selection is restored only outside touch mode, where keyboard or D-pad focus depends
            // on it.
            if (!list.isInTouchMode() && !selectedKey.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    if (((RecordItem) items.get(i)).key.equals(selectedKey)) {
                        list.setSelection(i + 1);
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every key in items got an id in updateItems, the only place items is filled, so this
            // lookup finds one.
            return ((Long) itemIds.get(((RecordItem) items.get(position)).key)).longValue();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when it is a TextView and rebuilds it otherwise.
            TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            textView.setText(((RecordItem) items.get(position)).label);
            textView.setTextSize(18);
            textView.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            textView.setMinHeight(activity.dp(48));
            // List children need AbsListView.LayoutParams.
            textView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            activity.styleTree(textView);
            return textView;
        }
    }

    /**
     * The key identifies a record across refreshes for ids and scroll restore; the label is the
     * text shown.
     */
    public static final class RecordItem {
        public final String key;
        public final String label;

        public RecordItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns the label, so code that converts an item to text gets the visible text.
            return label;
        }
    }

    /**
     * Steps run in a fixed order: the pending task, a throttled sound sync, the account check that
     * rebuilds and returns, an early return until data is loaded, then the updates for the current
     * tab.
     */
    public void refreshUi() {
        if (pendingTask != null) pendingTask.run();
        // E.g. at elapsed 25000 ms with a last sync at 12000 ms the gap is 13000 ms, so a sync
        // starts and the stamp becomes 25000.
        if (SystemClock.elapsedRealtime() - lastRefreshTime >= 10000L) {
            lastRefreshTime = SystemClock.elapsedRealtime();
            TimerSoundSync.startSync(activity);
        }
        // 账号已切换时重建当前页。
        if (!account.equals(AccountStore.currentUserId(activity))
                || accountTime != SessionManager.generation) {
            // Rebuilds the same tab for the new account; returning at once keeps the old views
            // from being touched.
            showTab(tab);
            return;
        }
        if (store == null || data == null) return;
        if (tab == 2) try {
            // Any failure here, including an account change, is ignored for this tick.
            String[] editing = requireData().stored.sounds.clone();
            for (int i = 0; i < soundHints.length; i++) {
                if (soundHints[i] != null) {
                    String status = (editing[i].isEmpty() ? "当前用默认音效。" : "当前用自选音效。")
                            + (i == 2 ? "剩5秒时播放，请选与倒数节奏相符的音频。" : "");
                    // Text is written only when it differs, so the 500 ms tick does not reset
                    // unchanged views.
                    if (!status.contentEquals(soundHints[i].getText())) soundHints[i].setText(status);
                }
            }
        } catch (Exception ignored) {
        }
        if (hintView != null && !hintView.getText().toString().equals(TimerController.speechStatus)) hintView.setText(TimerController.speechStatus);
        if (tab == 1 && refresher != null) try {
            // 上一次统计尚未完成时不再发起。
            if (refreshFuture != null && !refreshFuture.isDone()) return;
            // Runs the refresher when the record length, today's date or the system time zone
            // differs from the values kept in the cache fields.
            if (requireData().stored.history.length() != cachedLength
                    || !LocalDate.now().equals(lastDate)
                    || !ZoneId.systemDefault().getId().equals(zoneId)) refresher.run();
        } catch (Exception ignored) {
        }
        if (tab == 0 && store != null && timeView != null) try {
            // store is replaced each tick with a snapshot that includes pending changes, so
            // currentItem and store.down reflect those changes.
            store = requireData().snapshotWithPending();
            ClockTimerData.RunningTimer current = requireData().getRecord();
            ClockTimerData.TimerProject item = currentItem();
            String projectText = item == null
                    ? "尚无项目，点击添加"
                    : item.name + "，" + ClockTimerData.formatMinutesSeconds(item.targetSeconds);
            String modeText = store.down ? "倒计时" : "正计时";
            // 文本有变化才写入。
            if (!projectText.contentEquals(projectButton.getText())) projectButton.setText(projectText);
            if (!modeText.contentEquals(modeButton.getText())) modeButton.setText(modeText);
            String timeText = current == null
                    ? "尚未开始计时"
                    : current.project.name + "\n" + current.describe(SystemClock.elapsedRealtime()) + (current.paused ? "，已暂停" : "");
            if (!timeText.contentEquals(timeView.getText())) timeView.setText(timeText);
            String startText = current == null ? "开始计时" : "停止";
            if (!startText.contentEquals(startButton.getText())) startButton.setText(startText);
            // While saving every control is off; pause also needs a running timer, and the mode
            // can change only when no timer is running.
            startButton.setEnabled(!saving);
            pauseButton.setEnabled(current != null && !saving);
            String pauseText = current != null && current.paused ? "继续计时" : "暂停计时";
            if (!pauseText.contentEquals(pauseButton.getText())) pauseButton.setText(pauseText);
            projectButton.setEnabled(!saving);
            modeButton.setEnabled(current == null && !saving);
            if (!TimerController.errorMessage.isEmpty()) statusView.setText(TimerController.errorMessage);
            // A data error is written after the controller error and so wins; once it clears, only
            // the specific selection-save failure text is removed.
            if (!requireData().errorMessage.isEmpty()) statusView.setText(requireData().errorMessage);
            else if ("计时选择保存失败，请重新选择后重试。".contentEquals(statusView.getText())) statusView.setText("");
        } catch (Exception ignored) {
            // Any failure in this tab's update, including a changed account, shows a generic
            // read-failure message.
            statusView.setText("计时状态读取失败，请重试。");
        }
    }

}
