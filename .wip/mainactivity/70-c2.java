import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

    // ---- Clock and timer (cycle C2): what TimerPage, the clock service and the clock settings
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
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
        page.setBackgroundColor(backgroundColor());
        setContentView(page);
        TextView first = firstText(page);
        if (focusFirst && first != null) {
            first.post(() -> first.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        }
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

    // ---- 好追时钟 settings page (J25): opening it, applying a changed setting, preparing the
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
     * settingsPanel once the user's clock store is loaded; 93-p3's loadClockSettingsPage starts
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
        // Kept for the page rebuilt later (AlarmSettingsCallback shows statusSource, 93-p3).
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
