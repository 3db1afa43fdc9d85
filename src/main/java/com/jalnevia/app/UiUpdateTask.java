/*
 * A Runnable whose kind selects one of four UI jobs. Each job casts the host and the six untyped
 * arguments to the types it expects, so callers must pass them in exactly that order. Kind 0
 * refreshes a timer-project list in place, kind 1 enables or disables account-editing controls,
 * and kind 2 updates device-panel buttons. Any other kind submits a cancel request to users/vip
 * through MainActivity.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    public final Object host;

    public final Object arg1;

    public final Object arg2;

    public final Object arg3;

    public final Object arg4;

    public final Object arg5;

    public final Object arg6;

    public final int kind;

    /**
     * Arguments are stored as given, so a wrong type or a null that a job dereferences fails only
     * when run is called.
     */
    public UiUpdateTask(Object host,
                        Object arg1,
                        Object arg2,
                        Object arg3,
                        Object arg4,
                        Object arg5,
                        Object arg6,
                        int kind) {
        this.kind = kind;
        this.host = host;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
    }

    @Override
    public final void run() {
        Object arg1 = this.arg1;
        Object arg2 = this.arg2;
        Object arg3 = this.arg3;
        Object arg4 = this.arg4;
        Object arg5 = this.arg5;
        Object arg6 = this.arg6;
        Object host = this.host;
        switch (kind) {
            default:
                {
                    MainActivity self = (MainActivity) host;
                    JSONObject info = (JSONObject) arg1;
                    AppDialog dialog = (AppDialog) arg2;
                    LinearLayout content = (LinearLayout) arg3;
                    TextView message = (TextView) arg4;
                    MainActivity.DialogStuff stuff = (MainActivity.DialogStuff) arg5;
                    Runnable done = (Runnable) arg6;
                    // If building or submitting the request fails, done runs first, and then the
                    // message view shows an error built from the exception.
                    try {
                        String phone = info.optString("phone");
                        org.json.JSONObject request =
                            MainActivity.ApiClient.buildTargetRequest(info.optLong("id"), phone, true);
                        request.put("action", "cancel");
                        self.submitUserAction(dialog, content, message, "users/vip", request, stuff, done, info);
                    } catch (Exception e) {
                        done.run();
                        TextSetter.setTextIfChanged(message,
                            MainActivity.ApiClient.errorText("目标无效，请重新查询。", e));
                    }
                    return;
                }
            case 0:
                {
                    TimerPage self = (TimerPage) host;
                    BooleanSupplier check = (BooleanSupplier) arg1;
                    AppDialog rename = (AppDialog) arg2;
                    ArrayList<ClockTimerData.TimerProject> oldItems =
                        (ArrayList<ClockTimerData.TimerProject>) arg3;
                    ArrayList<String> previousNames = (ArrayList<String>) arg4;
                    ListView timers = (ListView) arg5;
                    ArrayAdapter<String> list = (ArrayAdapter<String>) arg6;
                    // The refresh is skipped when the caller's check fails or the rename dialog is
                    // no longer active.
                    if (!check.getAsBoolean() || !rename.isActive()) return;
                    try {
                        ArrayList<ClockTimerData.TimerProject> data = new ArrayList<>(self.requireData().snapshotWithPending().projects);
                        ArrayList<String> freshNames = new ArrayList<>();
                        // Each row's text combines the name and the formatted duration, so a
                        // change to either one rebuilds the list even when the ids match.
                        for (ClockTimerData.TimerProject project : data) 
                            freshNames.add(project.name + "，" + ClockTimerData.formatDuration(project.targetSeconds));
                        // The list counts as unchanged only when the sizes, the row texts and the
                        // ids in order all match.
                        boolean unchanged = data.size() == oldItems.size() && freshNames.equals(previousNames);
                        for (int i = 0; unchanged && i < data.size(); i++)
                            unchanged = data.get(i).id.equals(oldItems.get(i).id);
                        if (unchanged) return;
                        // Keep the scroll position and selection across the refresh.
                        int position = timers.getFirstVisiblePosition();
                        int offsetTop = timers.getChildCount() == 0 ? 0 : timers.getChildAt(0).getTop();
                        // Scroll position and selection are remembered by project id rather than
                        // by index, because rows may move, appear or vanish in the new data.
                        String firstId = position < oldItems.size() ? oldItems.get(position).id : "";
                        int desired = timers.getSelectedItemPosition();
                        String selectedId = desired >= 0 && desired < oldItems.size()
                            ? oldItems.get(desired).id : "";
                        // oldItems is refilled in place rather than replaced, so every holder of
                        // the same list sees the new projects.
                        oldItems.clear();
                        oldItems.addAll(data);
                        // Turning off auto-notify lets clear and addAll raise a single change
                        // notification instead of two.
                        list.setNotifyOnChange(false);
                        list.clear();
                        list.addAll(freshNames);
                        list.notifyDataSetChanged();
                        // If the first visible project is gone, the old index is clamped into the
                        // new list. For example, position 7 with 3 items gives 2.
                        int restore = Math.min(position, Math.max(0, oldItems.size() - 1));
                        for (int i = 0; i < oldItems.size(); i++) {
                            if (oldItems.get(i).id.equals(firstId)) 
                                restore = i;
                        }
                        timers.setSelectionFromTop(restore, offsetTop);
                        // Selection is restored only outside touch mode, where a selected row is
                        // shown for key navigation.
                        if (!timers.isInTouchMode()) {
                            for (int i = 0; i < oldItems.size(); i++) {
                                if (oldItems.get(i).id.equals(selectedId)) 
                                    timers.setSelection(i);
                            }
                        }
                    } catch (Exception e) {
                        self.statusView.setText("项目读取失败，请返回后重试。");
                    }
                    return;
                }
            case 1:
                {
                    MainActivity self = (MainActivity) host;
                    boolean[] sync = (boolean[]) arg1;
                    LinearLayout progress = (LinearLayout) arg2;
                    MainActivity.Account current = (MainActivity.Account) arg3;
                    EditText email = (EditText) arg4;
                    Spinner trigger = (Spinner) arg5;
                    Button transfer = (Button) arg6;
                    // The three controls are editable only when sync[0] is set, the progress
                    // layout's tag isn't TRUE, and the activity allows editing this account.
                    boolean syncing = sync[0] && !Boolean.TRUE.equals(progress.getTag())
                        && self.canEditAccount(current);
                    email.setEnabled(syncing);
                    trigger.setEnabled(syncing);
                    transfer.setEnabled(syncing);
                    return;
                }
            case 2:
                {
                    LinearLayout panel = (LinearLayout) host;
                    Button xs = (Button) arg1;
                    JSONObject[] info = (JSONObject[]) arg2;
                    ArrayList<JSONObject> devices = (ArrayList<JSONObject>) arg3;
                    Button cancel = (Button) arg4;
                    JSONObject[] cancelInfo = (JSONObject[]) arg5;
                    Button disc = (Button) arg6;
                    // A TRUE tag on the panel marks it busy, which disables all three buttons.
                    boolean busy = Boolean.TRUE.equals(panel.getTag());
                    // Example: with remainingDays 30, no maxDevices and 4 devices, xs is enabled
                    // because 4 < 5. With 5 devices it stays off.
                    xs.setEnabled(!busy && info[0] != null &&
                        info[0].optInt("remainingDays", 0) != 0 &&
                        devices.size() < info[0].optInt("maxDevices", 5));
                    // cancel and disc follow the same rule: both need a non-null cancelInfo[0] and
                    // an idle panel.
                    cancel.setEnabled(!busy && cancelInfo[0] != null);
                    disc.setEnabled(!busy && cancelInfo[0] != null);
                }
        }
    }
}
