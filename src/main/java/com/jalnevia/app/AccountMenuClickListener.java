/*
 * Handles taps on the account menu by comparing the tapped position with the index fields passed
 * to the constructor, and falls back to the item text for logout. The branches cover editing the
 * profile, points, attached devices, the management centre and VIP. Each branch builds its views,
 * shows a dialog, and wires listeners that share one-element arrays as mutable state before any
 * background loading starts. The checks run in a fixed order, so the first matching branch wins. A
 * position of 0 or 1 that is neither the edit-profile index nor the points index does nothing.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AccountMenuClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final PaidChatPendingController pointsPage;
    /**
     * Menu labels, indexed by the adapter position; the logout branch matches on this text rather
     * than on an index.
     */
    public final java.lang.String[] items;
    public final int editProfileIndex;
    public final int pointsIndex;
    public final int devicesIndex;
    /**
     * Only element 0 is read, as the management-centre position.
     */
    public final int[] managementIndices;
    /**
     * Only element 0 is read, as the VIP position.
     */
    public final int[] vipIndices;

    public AccountMenuClickListener(MainActivity activity, java.lang.String[] items, int editProfileIndex, AppDialog dialog, int pointsIndex, PaidChatPendingController pointsPage, int devicesIndex, int[] managementIndices, int[] vipIndices) {
        this.activity = activity;
        this.items = items;
        this.editProfileIndex = editProfileIndex;
        this.dialog = dialog;
        this.pointsIndex = pointsIndex;
        this.pointsPage = pointsPage;
        this.devicesIndex = devicesIndex;
        this.managementIndices = managementIndices;
        this.vipIndices = vipIndices;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Out-of-range positions are ignored, so items[position] never goes out of bounds.
        if (position < 0 || position >= items.length) return;
        java.lang.String selected = items[position];
        if (position == editProfileIndex) {
            // 修改资料：打开资料编辑弹窗并在后台加载资料。
            dialog.dismiss();
            java.lang.String str = MainActivity.TAG;
            MainActivity.Account me = activity.currentAccount();
            LinearLayout content = activity.createFormLayout();
            EditText nicknameInput = activity.addInput(content, "昵称", 1);
            // Nickname input is capped at 120 characters.
            nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
            android.widget.Spinner genderSpinner = activity.addSpinner(content);
            android.widget.Button saveButton = activity.addButton(content, "保存");
            AppDialog editDialog = activity.showFormDialog("修改资料", content, null, true);
            // One-element arrays let the save handler, the load task and the UI task read and
            // write the same revision and loaded flag.
            final long[] remoteRevision = {0};
            final boolean[] remoteProfileLoaded = {false};

            // The same UI task instance is run before the save listener is attached, run again
            // after the dialog is marked busy, and passed to both the save handler and the load
            // task.
            UiUpdateTask uiUpdateTask = new UiUpdateTask(activity, remoteProfileLoaded, content, me, nicknameInput, genderSpinner, saveButton, 1);
            uiUpdateTask.run();
            saveButton.setOnClickListener(new ProfileAndFilterClickHandler(nicknameInput, content, genderSpinner, editDialog, me, activity, uiUpdateTask, remoteRevision, remoteProfileLoaded));
            MainActivity.setDialogBusy(editDialog, content, true);
            uiUpdateTask.run();
            // The thread-pool executor lets this load run in parallel instead of queueing behind
            // other AsyncTasks on the default serial executor.
            new ProfileLoadTask(nicknameInput, content, genderSpinner, editDialog, me, activity, uiUpdateTask, remoteRevision, remoteProfileLoaded).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else if (position == pointsIndex) {
            // 积分：展示积分/明细查询 dialog。
            if (pointsPage.activity.isAccountPageActive(pointsPage.listener)) {
                // A new points dialog is built only when none exists or the stored one is no
                // longer active, so repeated taps do not stack dialogs.
                if (pointsPage.dialog == null || !pointsPage.dialog.isActive()) {
                    MainActivity pointsActivity = pointsPage.activity;
                    LinearLayout content = new LinearLayout(pointsActivity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    // The wallet and log views are stored on pointsPage so that later callbacks
                    // and requests can update them.
                    pointsPage.walletText = new TextView(pointsActivity);
                    TextView pointsTitle = pointsPage.walletText;
                    pointsTitle.setText("积分查询中");
                    // Automatic live-region announcements are off, and text changes are handed to
                    // AccessibilityHelper.watchTextChanges instead.
                    pointsTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
                    AccessibilityHelper.watchTextChanges(pointsTitle);
                    content.addView(pointsTitle);
                    TextView status = new TextView(pointsActivity);
                    status.setText("正在查询收费服务状态");
                    content.addView(status);
                    android.widget.Button button = pointsPage.addButton(content, "查询收费结果");
                    pointsPage.logView = new TextView(pointsActivity);
                    TextView log = pointsPage.logView;
                    log.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
                    AccessibilityHelper.watchTextChanges(log);
                    content.addView(log);
                    // The hint depends on loadPending(): a non-null result means a paid request is
                    // waiting to be checked.
                    TextSetter.setTextIfChanged(pointsPage.logView, pointsPage.loadPending() != null ? "有待核对的付费请求，请查询收费结果。" : "充值与退款请联系客服。");
                    pointsPage.addSourcesButton(content);
                    button.setOnClickListener(new ActionClickListener9(pointsPage, 0));
                    // Keys and labels share the same order, so one index in filter[0] names both:
                    // for example, 2 gives "consumption" and "消费".
                    java.lang.String[] keys = {"all", "topup", "consumption", "adjustment"};
                    java.lang.String[] labels = {"全部", "充值", "消费", "冲正与退款"};
                    // Current filter, page and load id are one-element arrays so the filter
                    // handler and the load handler share them.
                    int[] filter = {0};
                    int[] page = {0};
                    long[] ledgerLoadId = {0};
                    ArrayList rows = new ArrayList<>();
                    ListView listView = new ListView(pointsActivity);
                    listView.setContentDescription("本人积分明细");
                    MainActivity pRender = pointsActivity;
                    ListRowAdapter adapter = new ListRowAdapter(pointsActivity, pRender, rows, false);
                    listView.setAdapter(adapter);
                    android.widget.Button filterButton = pointsPage.addButton(content, "明细筛选：全部");
                    android.widget.Button loadLedgerButton = pointsPage.addButton(content, "查询明细");
                    android.widget.Button olderButton = pointsPage.addButton(content, "更早明细");
                    // The older-entries button starts disabled.
                    olderButton.setEnabled(false);
                    // A width of -1 is MATCH_PARENT; the list is fixed at 260dp tall.
                    content.addView(listView, new LinearLayout.LayoutParams(-1, pointsActivity.dp(260)));
                    TextView ledgerMessage = new TextView(pointsActivity);
                    ledgerMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
                    AccessibilityHelper.watchTextChanges(ledgerMessage);
                    content.addView(ledgerMessage);
                    AppDialog.Builder pointsBuilder = new AppDialog.Builder(pointsActivity);
                    pointsBuilder.title = "积分";
                    pointsBuilder.view = content;
                    AppDialog pointsDialog = ai.onnxruntime.a_2.e(pointsBuilder, -2, "关闭", null, pointsBuilder);
                    filterButton.setOnClickListener(new ProfileAndFilterClickHandler(pointsPage, labels, filter, page, ledgerLoadId, rows, adapter, olderButton, filterButton));
                    // One handler instance serves both the load and older buttons, so both work on
                    // the same page, filter and row state.
                    LedgerLoadClickListener loadHandler = new LedgerLoadClickListener(pointsPage, olderButton, page, filter, ledgerLoadId, ledgerMessage, keys, loadLedgerButton, pointsDialog, rows, adapter);
                    loadLedgerButton.setOnClickListener(loadHandler);
                    olderButton.setOnClickListener(loadHandler);
                    // The dialog is stored before it is shown so the active check above sees it on
                    // the next tap; requestSerial is bumped for each newly built dialog.
                    pointsPage.dialog = pointsDialog;
                    pointsPage.requestSerial++;
                    pointsDialog.dismissListener = new DismissCallback(pointsPage, view, 0);
                    pointsDialog.show();
                    pointsPage.scheduleRecovery();
                    // Two requests follow the show: catalog writes into the status text and wallet
                    // writes into the title text.
                    pointsPage.requestWithView("catalog", PaidChatPendingController.json(), status, new app.callback.CallbackDispatcher(16, status), false);
                    pointsPage.requestWithView("wallet", PaidChatPendingController.json(), pointsTitle, new androidx.core.view.w_2(12, pointsTitle), false);
                }
            }
        } else if (position > 1) {
            if (position == devicesIndex) {
                // 附属设备：查询设备状态。
                dialog.dismiss();
                java.lang.String str = MainActivity.TAG;
                // No dialog is built while the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (!AppUtils.isLoggedIn(activity)) {
                        activity.promptLogin();
                    } else {
                        MainActivity.Account account = activity.currentAccount();
                        // cancelled is shared by the dismiss action and the loader; refreshing is
                        // shared only with the loader.
                        AtomicBoolean cancelled = new AtomicBoolean();
                        AtomicBoolean refreshing = new AtomicBoolean();
                        LinearLayout content = ai.onnxruntime.b_2.e(activity, 1);
                        content.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                        TextView status = activity.addStatusText(content);
                        ListView listView = new ListView(activity);
                        // devices feeds the adapter, and deviceInfos is handed to the loader
                        // alongside it.
                        ArrayList devices = new ArrayList<>();
                        ArrayList deviceInfos = new ArrayList<>();
                        ListRowAdapter deviceAdapter = new ListRowAdapter(activity, activity, devices, false);
                        listView.setAdapter(deviceAdapter);
                        listView.setContentDescription("附属设备列表");
                        content.addView(listView, new LinearLayout.LayoutParams(-1, activity.dp(220)));
                        activity.addLabel(content, "开通、更换或取消附属设备请联系管理号或客服。");
                        android.widget.Button button3 = activity.addButton(content, "刷新设备状态");
                        AlertDialog deviceDialog = activity.dialogBuilder(activity).setTitle("附属设备").setView(content).setNegativeButton("关闭", null).create();
                        deviceDialog.setOnDismissListener(new DismissAction(2, cancelled));
                        DeviceStatusLoader loader = new DeviceStatusLoader(activity, cancelled, deviceDialog, account, refreshing, button3, status, devices, deviceInfos, listView);
                        // The refresh button reruns the same loader; the first load runs right
                        // after the dialog is shown.
                        button3.setOnClickListener(new RunOnClickListener(1, loader));
                        activity.showDialog(deviceDialog);
                        loader.run();
                    }
                }
            } else {
                AppDialog sub;
                // The management centre is only for logged-in admins, and this branch does not
                // dismiss the menu dialog; otherwise sub stays null and nothing opens.
                if (position == managementIndices[0]) {
                    // 管理中心：管理号入口。
                    java.lang.String str = MainActivity.TAG;
                    if (!AppUtils.isLoggedIn(activity) || !activity.isAdmin()) {
                        sub = null;
                    } else {
                        LinearLayout content = activity.createFormLayout();
                        android.widget.Button button4 = activity.addButton(content, "注册用户");
                        android.widget.Button button5 = activity.addButton(content, "我的开通历史");
                        android.widget.Button button6 = activity.addButton(content, "手机号查询");
                        android.widget.Button button7 = activity.addButton(content, "AI积分管理");
                        sub = activity.showFormDialog("管理中心", content, view, true);
                        button4.setOnClickListener(new ActionClickListener3(activity, 6));
                        button5.setOnClickListener(new MenuClickListener(activity, 6));
                        button6.setOnClickListener(new MenuActionListener(activity, 4));
                        button7.setOnClickListener(new ActionClickListener3(activity, 7));
                    }
                    if (sub != null) {
                        // When the management dialog closes, the refresh listener gets this
                        // listener, the items, the menu dialog and the tapped view.
                        sub.dismissListener = new DismissRefreshListener(this, items, dialog, view);
                    }
                } else {
                    // The menu closes for VIP, logout and any other position above 1 that matches
                    // no branch.
                    dialog.dismiss();
                    if (position == vipIndices[0]) {
                        // 开通 VIP：显示暂缓开通提示。
                        java.lang.String str = MainActivity.TAG;
                        if (!AppUtils.isLoggedIn(activity)) {
                            activity.promptLogin();
                        } else {
                            activity.showMessageDialog("开通VIP", "普通用户在线开通 VIP 暂时关闭，等接口恢复后再开放。如需开通，请联系管理号或开发者。");
                        }
                    } else if ("退出账号".equals(selected)) {
                        java.lang.String str = MainActivity.TAG;
                        // Only the positive button runs LogoutClickListener2; cancel just closes
                        // the confirmation.
                        ai.onnxruntime.b_2.c(activity, activity, "退出账号", "确定要退出当前账号吗？本地播放记录不会删除。").setPositiveButton("退出", new LogoutClickListener2(activity)).setNegativeButton("取消", null).show();
                    }
                }
            }
        }
    }
}
