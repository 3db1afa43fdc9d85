/*
 * Builds the hourly-chime settings panel once an account-store load finishes. The constructor
 * captures the request id, panel generation, layout, busy array, account key and session
 * generation. onFailure compares each of these with the activity's live state and drops stale
 * results. When error is null it rebuilds the panel: it resets the activity's screen fields and
 * reads ClockSettingsStore once. Labels, buttons, time rows and status warnings are all derived
 * from that snapshot, then the panel is shown and focus restored.
 */
package com.jalnevia.app;

import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.util.MediaUtils;

public final class AlarmSettingsCallback implements AccountStore.FailureListener {
    public final MainActivity activity;

    /**
     * Compared with activity.activeRequestId, so a newer request turns this callback into a no-op.
     */
    public final int requestId;

    /**
     * Compared with activity.clockSettingsTarget when the result arrives.
     */
    public final int generation;

    public final LinearLayout layout;

    /**
     * Shared one-element array; element 0 false while the layout is no longer under the window's
     * decor view marks the panel as closed.
     */
    public final boolean[] busyFlags;

    public final String accountKey;

    /**
     * Snapshot of SessionManager.generation taken when the request began; it is compared with that
     * counter, not with a clock.
     */
    public final long startedAt;

    public final TextView statusText;

    public final Button retryButton;


    public AlarmSettingsCallback(MainActivity activity,
            int requestId,
            int generation,
            LinearLayout layout,
            boolean[] busyFlags,
            String accountKey,
            long startedAt,
            TextView statusText,
            Button retryButton) {
        this.activity = activity;
        this.requestId = requestId;
        this.generation = generation;
        this.layout = layout;
        this.busyFlags = busyFlags;
        this.accountKey = accountKey;
        this.startedAt = startedAt;
        this.statusText = statusText;
        this.retryButton = retryButton;
    }

    /**
     * In the guard, && binds tighter than ||, so "busy flag cleared and layout detached" is a
     * single condition; any one true condition aborts.
     */
    @Override
    public final void onFailure(AccountStore store, Exception error) {
        // Ignore results that arrive after the panel was replaced, closed or the account changed.
        if (this.requestId != this.activity.activeRequestId
                || this.generation != this.activity.clockSettingsTarget
                || this.layout != this.activity.settingsPanel
                || !this.busyFlags[0]
                && this.layout.getRootView() != this.activity.getWindow().getDecorView()
                || this.activity.isFinishing()
                || this.activity.isDestroyed()
                || !this.accountKey.equals(AccountStore.currentUserId(this.activity))
                || this.startedAt != SessionManager.generation) {
            return;
        }
        // On error the old panel stays and only gets a retry message; 0 is View.VISIBLE for the
        // retry button.
        if (error != null) {
            this.statusText.setText("报时设置读取失败，请重试。");
            this.retryButton.setVisibility(0);
            return;
        }
        // These numeric codes are set before building so the activity's state matches the new
        // panel.
        this.activity.currentScreen = 4;
        this.activity.screenMode = 0;
        this.activity.currentSection = 2;
        this.activity.playbackMode = 0;
        ClockSettingsStore.ClockSettings settings =
                ClockSettingsStore.loadSettings(this.activity);
        LinearLayout layout = new LinearLayout(this.activity);
        // Registering the new layout at once makes any older callback holding a different layout
        // fail the stale check.
        this.activity.settingsPanel = layout;
        StateValidator controller = this.activity.getAlarmController();
        // 1 is LinearLayout.VERTICAL; gravity 17 on the title is Gravity.CENTER.
        layout.setOrientation(1);
        layout.setPadding(this.activity.dp(12), this.activity.dp(18),
                this.activity.dp(12), this.activity.dp(8));
        layout.setBackgroundColor(this.activity.backgroundColor());
        TextView title = new TextView(this.activity);
        title.setText("好追时钟设置");
        title.setTextSize(24.0f);
        title.setGravity(17);
        title.setContentDescription("好追时钟设置");
        this.activity.styleTitle(title);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(1);
        content.setPadding(0, this.activity.dp(10), 0, this.activity.dp(10));
        // Scheme 1 or 2 is labelled as enabled with that scheme; any other value, such as 0, shows
        // the prompt to turn chimes on.
        this.activity.modeButton = this.activity.addButton(content, (settings.scheme == 1
                ? "整点报时，方案1，已开启"
                : (settings.scheme == 2
                ? "整点报时，方案2，已开启"
                : "开启整点报时")));
        this.activity.modeButton.setOnClickListener(
                new HourlyChimeClickListener(this.activity, controller));
        this.activity.bindSelection(this.activity.modeButton,
                new ActivityBooleanChoice(this.activity, controller));
        // The boolean tells addTimeRow which row it builds: true for start, false for end.
        this.activity.startTimeRow = this.activity.addTimeRow(content, "报时开始时间", true, settings.startHour);
        this.activity.endTimeRow = this.activity.addTimeRow(content, "报时结束时间", false, settings.endHour);
        CheckBox twelveHour = new CheckBox(this.activity);
        twelveHour.setText("12小时制报时");
        twelveHour.setChecked(settings.twelveHour);
        this.activity.styleView(twelveHour);
        content.addView(twelveHour,
                new LinearLayout.LayoutParams(-1, this.activity.dp(48)));
        twelveHour.setOnClickListener(
                new CheckBoxClickListener(this.activity, controller, twelveHour, 3));
        // manualMode "shake" or "shortcut" gets a selected label; any other value, including null,
        // reads as off.
        this.activity.manualButton = this.activity.addButton(content,
                ("shake".equals(settings.manualMode)
                        ? "手动报时方式，摇一摇报时，已选中"
                        : ("shortcut".equals(settings.manualMode)
                        ? "手动报时方式，快捷键报时，已选中"
                        : "手动报时方式，关闭")));
        this.activity.manualButton.setOnClickListener(
                new ManualModeClickListener(this.activity, controller));
        this.activity.bindSelection(this.activity.manualButton,
                new ShakeShortcutMode(this.activity, controller));
        // Cleared first so a button from an earlier panel is never reused; it exists only when
        // manualMode is "shortcut".
        this.activity.shortcutButton = null;
        if ("shortcut".equals(settings.manualMode)) {
            // Four shortcutAction values have labels; anything else shows "未选择".
            this.activity.shortcutButton = this.activity.addButton(content,
                    "快捷动作，" + ("long_up".equals(settings.shortcutAction)
                            ? "长按音量加报时"
                            : ("long_down".equals(settings.shortcutAction)
                            ? "长按音量减报时"
                            : ("double_up".equals(settings.shortcutAction)
                            ? "双击音量加报时"
                            : ("double_down".equals(settings.shortcutAction)
                            ? "双击音量减报时"
                            : "未选择")))));
            this.activity.shortcutButton.setOnClickListener(
                    new ShortcutClickListener(this.activity, controller));
            this.activity.bindSelection(this.activity.shortcutButton,
                    new ShortcutItems(this.activity, controller));
        }
        this.activity.statusView = new TextView(this.activity);
        this.activity.statusView.setTextSize(15.0f);
        this.activity.styleView(this.activity.statusView);
        // 0 is ACCESSIBILITY_LIVE_REGION_NONE; text changes are instead handed to
        // AccessibilityHelper.watchTextChanges.
        this.activity.statusView.setAccessibilityLiveRegion(0);
        AccessibilityHelper.watchTextChanges(this.activity.statusView);
        // A null statusSource becomes "", so the warnings below may start the text.
        String statusText = MainActivity.orDefault(this.activity.statusSource, "").trim();
        // Each warning adds a newline only when text already exists: empty source gives just the
        // warning, source "A" gives "A\n" plus the warning.
        if (settings.scheme != 0 && !JalneviaClockAlarms.canScheduleExact(this.activity)) {
            if (statusText.length() > 0) {
                statusText = statusText + "\n";
            }
            statusText = statusText + "未允许精确闹钟，报时可能略有延迟。点击这里允许。";
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; a result other than 0
        // (PERMISSION_GRANTED) means it is missing.
        if (Build.VERSION.SDK_INT >= 33
                && MediaUtils.isEnabledOrShake(settings.scheme, settings.manualMode)
                && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            if (statusText.length() > 0) {
                statusText = statusText + "\n";
            }
            statusText = statusText + "未允许通知，好追时钟常驻状态可能无法正常显示。";
        }
        this.activity.statusView.setText(statusText);
        this.activity.statusView.setContentDescription(statusText);
        // 8 is View.GONE, hiding an empty status line.
        this.activity.statusView.setVisibility(statusText.length() == 0 ? 8 : 0);
        // The same exact-alarm test is repeated so the allow button is added above the status
        // view.
        if (settings.scheme != 0 && !JalneviaClockAlarms.canScheduleExact(this.activity)) {
            this.activity.addButton(content, "允许准时报时").setOnClickListener(
                    new AllowExactAlarmClickListener(this.activity));
        }
        content.addView(this.activity.statusView,
                new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this.activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area fill the space left above the back button.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // 返回 under the scroll area goes back to the clock, as on the page shown while reading.
        this.activity.addButton(layout, "返回").setOnClickListener(v -> this.activity.openSectionPage("clock"));
        this.activity.showPanel(layout, true, true);
        // The panel is made visible only when no dialog is on top of dialogStack.
        MainActivity.setPanelVisible(layout, this.activity.dialogStack.top() == null);
        // pendingFocus 2 targets the manual button and 3 the shortcut button; anything else
        // targets the mode button.
        Button button = this.activity.pendingFocus == 2
                ? this.activity.manualButton
                : (this.activity.pendingFocus == 3
                ? this.activity.shortcutButton
                : this.activity.modeButton);
        // Reset so the requested focus applies to one rebuild only; a null shortcut button falls
        // back to the mode button.
        this.activity.pendingFocus = 0;
        this.activity.requestFocusFor(button == null ? this.activity.modeButton : button);
    }
}
