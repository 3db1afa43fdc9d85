/*
 * Builds the permission-settings dialog as a vertical list. Each row pairs a button and help text
 * with a status source, which reports the current state, and an action, which opens a system page
 * or starts a runtime request. Each row also registers a refresh runnable, and runPendingCallbacks
 * replays these while this panel's dialog is on top. Runtime requests go through requestPermission
 * and end in finishPermission and showStatus. refreshStatus re-reads the statusSource captured at
 * the first request into the shared status line.
 */
package com.jalnevia.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.DispatchRunnable;
import app.callbacks.MultiCallback;

import java.util.ArrayList;

public final class PermissionPanel {
    /**
     * Supplies a row's current state as display text; refreshStatus compares that text with fixed
     * strings to decide whether to add a retry hint.
     */
    public interface StatusSource { String get(); }
    public final MainActivity activity;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final TextView statusText;
    /**
     * Filled by addPermissionRow with one refresh runnable per row, in the order the rows were
     * added.
     */
    public final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();
    public StatusSource statusSource;
    /**
     * permissionLabel and statusSource are set together on the first requestPermission call;
     * pendingPermission names the runtime permission whose system prompt is outstanding and is
     * cleared again if the request call throws.
     */
    public String permissionLabel = "", pendingPermission;
    public boolean statusNormal;

    public PermissionPanel(MainActivity activity) {
        this.activity = activity;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        statusText = new TextView(activity);
        statusText.setTextSize(18);
        TextSetter.setTextIfChanged(statusText, "选择一项权限进行设置，返回后自动核对实际状态。");
        container.addView(statusText);

        // Rows appear top to bottom in call order; each call adds one button and one help text to
        // container and one entry to pendingCallbacks.
        addPermissionRow("通知", new PermissionStatusSupplier(this, 0),
                "用于显示播放、朗读和计时控制；允许后返回这里自动核对。",
                new SettingsActionTask(this, 2));
        addPermissionRow("麦克风", new SystemStatusCheck(this, 1), "用于听歌识曲和需要录音的功能。", new SettingsActionTask(this, 3));
        addPermissionRow("文件访问", new PermissionStatusSupplier(this, 2), "用于读取和保存共享存储中的下载文件；下载保存路径仍由你另行确认。",
                new PermissionRequestRunnable(this, 1));
        addPermissionRow("精确计时提醒", new androidx.core.view.v_2(20, this), "允许系统按设定时间触发时钟提醒。",
                new PermissionRequestRunnable2(this, 1));
        addPermissionRow("后台运行", new SystemStatusCheck(this, 2), "用于锁屏后的播放、朗读和计时；系统确认后才能生效。", new SettingsActionTask(this, 4));
        addPermissionRow("安装更新", new SystemStatusCheck(this, 0), "仅在你选择安装好追更新时使用。", new SettingsActionTask(this, 0));
        addPermissionRow("全屏提醒", new PermissionStatusSupplier(this, 1), "用于需要全屏展示的提醒；普通通知仍由通知权限控制。", new PermissionRequestRunnable(this, 0));
        addPermissionRow("后台项目选择", new DownloadCallbacks(activity, 2),
                "允许显示在其他应用上层后，后台摇一摇可打开计时项目选择；未允许时可点击计时通知选择。",
                new PermissionRequestRunnable2(this, 0));
        addPermissionRow("厂商自启动与其他权限", new ai.onnxruntime.providers.a_2(12),
                "部分手机另有自启动或后台限制，系统未提供统一的授权查询；优先打开好追应用详情，不可用时引导至应用列表。",
                new SettingsActionTask(this, 1));
        Button details = new Button(activity);
        details.setText("未找到权限开关：打开好追应用详情");
        container.addView(details, new LinearLayout.LayoutParams(-1, -2));
        details.setOnClickListener(new ActionClickListener(2, this));
        TextView fallback = new TextView(activity);
        fallback.setTextSize(16);
        fallback.setText("系统可能先显示应用列表，请选择好追。若专用页面没有对应开关，可返回后使用此入口；不会自动授予权限。");
        container.addView(fallback, new LinearLayout.LayoutParams(-1, -2));
        AccessibilityHelper.bindLabel(fallback, details, "权限页面备用入口");
        Button appList = new Button(activity);
        appList.setText("打开系统应用列表");
        container.addView(appList, new LinearLayout.LayoutParams(-1, -2));
        appList.setOnClickListener(new ClickDispatcher(2, this));
        TextView netHint = new TextView(activity);
        netHint.setText("网络、保持唤醒和前台服务由系统按应用声明管理，无需单独授权。");
        netHint.setTextSize(16);
        container.addView(netHint);
        AccessibilityHelper.exposeTextViews(container);

        activity.styleTree(container);
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "权限设置";
        builder.view = container;
        dialog = new AppDialog(builder);
        dialog.dismissListener = new DismissHandler2(this, activity);
    }

    public static String fullScreenStatus(PermissionPanel panel) {
        // Below API 34 full-screen intents need no separate grant, so fixed text is returned; from
        // API 34 canUseFullScreenIntent decides, and a missing NotificationManager counts as not
        // allowed.
        if (Build.VERSION.SDK_INT < 34) return "无需单独授权";
        NotificationManager manager = (NotificationManager) panel.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return Build.VERSION.SDK_INT < 34 || manager != null && manager.canUseFullScreenIntent() ? "已允许" : "未允许";
    }

    public final boolean hasPermission(String permission) { return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    public final boolean notificationsEnabled() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both must hold: notifications are enabled for the app, and on API 33 and later the
        // POST_NOTIFICATIONS runtime permission is granted; a null manager gives false.
        return manager != null && manager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || hasPermission(Manifest.permission.POST_NOTIFICATIONS));
    }

    public final void showStatus(int code) {
        PermissionHelper.PermissionStatus status = activity.getPermissionStatus(code);
        // Only code 6 clears statusNormal; the status's permission field holds the text that is
        // shown.
        statusNormal = status.code != 6;
        TextSetter.setTextIfChanged(statusText, status.permission);
    }

    /**
     * Refreshes the rows only while this panel's dialog is the top dialog, so rows are not updated
     * while another dialog covers it.
     */
    public final void runPendingCallbacks() { if (activity.dialogStack.top() == dialog) for (Runnable r : pendingCallbacks) r.run(); }

    public final void addPermissionRow(String title, StatusSource source, String description, Runnable action) {
        Button button = new Button(activity);
        container.addView(button, new LinearLayout.LayoutParams(-1, -2));
        TextView help = new TextView(activity);
        TextSetter.setTextIfChanged(help, description);
        help.setTextSize(16);
        ai.onnxruntime.b_2.k(-1, -2, container, help);
        AccessibilityHelper.bindLabel(help, button, title);
        // The refresh runnable gets the same title, source and button as the click listener, so
        // both act on this one row.
        Runnable refresh = new DispatchRunnable(title, source, button, 11);
        pendingCallbacks.add(refresh);
        button.setOnClickListener(new ActionClickListener5(this, title, source, action));
    }

    public final void requestPermission(String permission) {
        // Only the first request fixes the label and source; a later call with another permission
        // keeps them, so refreshStatus keeps reporting the first one.
        if (statusSource == null) {
            permissionLabel = Manifest.permission.POST_NOTIFICATIONS.equals(permission) ? "通知" : "权限";
            statusSource = new MultiCallback(this, permission, 16);
        }
        if (hasPermission(permission)) {
            finishPermission(permission);
            return;
        }
        // A stored flag for this permission plus no rationale to show means the system would not
        // display the prompt again, so the current state is shown without asking.
        if (activity.getSharedPreferences("permission_requests", MainActivity.MODE_PRIVATE).getBoolean(permission, false)
                && !activity.shouldShowRequestPermissionRationale(permission)) {
            finishPermission(permission);
            return;
        }
        pendingPermission = permission;
        // The activity's permission result callback receives 6321 as its request code; if the call
        // throws, the pending entry is cleared and the current state is shown at once.
        try { activity.requestPermissions(new String[]{permission}, 6321); }
        catch (Exception e) { pendingPermission = null; finishPermission(permission); }
    }

    public final void finishPermission(String permission) {
        // Notifications map to status code 1; every other runtime permission maps to code 9.
        showStatus(Manifest.permission.POST_NOTIFICATIONS.equals(permission) ? 1 : 9);
    }

    /** Re-checks the last requested item and shows its actual state. */
    public final void refreshStatus() {
        if (statusSource == null) { TextSetter.setTextIfChanged(statusText, "已重新核对各项权限，请查看实际状态。"); return; }
        try {
            String status = statusSource.get();
            TextSetter.setTextIfChanged(statusText, permissionLabel + "：" + status + "。"
                    + (status.equals("未允许") || status.equals("受电池优化限制") ? "可再次设置，或使用下方好追应用详情入口。" : ""));
        } catch (RuntimeException e) {
            // A RuntimeException from the source shows a neutral text instead of a status, so a
            // failed check never reads as granted.
            TextSetter.setTextIfChanged(statusText, "暂时无法核对" + permissionLabel + "，没有将其标记为已授权。可返回后重试。");
        }
    }

    /** Shows the status that belongs to the given settings page action. */
    public final void openSettingsFor(String action) {
        // The system page of this app for the action (a failure to open it is reported by the row).
        activity.startActivity(new android.content.Intent(action, android.net.Uri.parse("package:" + activity.getPackageName())));
        // Any action not listed falls to 9, the same code finishPermission uses for
        // non-notification permissions.
        int specialIndex = switch (action) {
            case Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> 2;
            case Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM -> 3;
            case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> 4;
            case Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> 6;
            case Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT -> 7;
            case Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> 8;
            default -> 9;
        };
        showStatus(specialIndex);
    }
}
