/*
 * One checkbox listener class serves two uses, chosen by which constructor was called. Mode 0
 * saves an announcement switch in shared preferences only when the key equals the current VIP
 * hash; otherwise it resets the box and shows a message. Mode 1 keeps an order list in step with
 * the checked entries and toasts the entry's position. data, key and view hold different types in
 * each mode, so each must be cast to match mode.
 */
package com.jalnevia.app;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;

import app.callback.FormatHolder;

/**
 * Shared OnCheckedChangeListener with a mode: 0 = announcement toggle stored per
 * VIP hash, 1 = toggle of an entry in an ordered selection list.
 * <p>
 * When mode 0 cannot save the toggle, it restores the checked state from VipUtils
 * and shows a message.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    public final Object data;
    public final String key;
    /**
     * Only 0 gets its own branch; every other value runs the list logic.
     */
    public final int mode;
    public final Object view;

    /** Mode 0: announcement toggle — uses boolean[] for reentrancy guard. */
    public CheckedChangeListener(boolean[] guard, MainActivity activity, String hash,
                                 CheckBox saveCheckBox) {
        this.mode = 0;
        // guard[0] is true while this listener calls setChecked itself, so the callback that call
        // triggers is ignored.
        this.data = guard;
        this.activity = activity;
        this.key = hash;
        this.view = saveCheckBox;
    }

    /** Mode 1: ordered selection list toggle. */
    public CheckedChangeListener(MainActivity activity, FormatHolder store,
                                 String label, String uid) {
        this.mode = 1;
        this.activity = activity;
        this.data = store;
        this.key = label;
        this.view = uid;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0:
                boolean[] guard = (boolean[]) data;
                if (!guard[0]) {
                    boolean toggled = false;
                    if (key != null && !key.isEmpty()) {
                        // The hash is recomputed at each change. If it no longer equals key,
                        // nothing is saved and toggled stays false.
                        if (key.equals(VipUtils.computeVipHash(activity))) {
                            boolean previous = activity.getSharedPreferences(
                                    "jalnevia_announcement_preferences", MainActivity.MODE_PRIVATE)
                                    .getBoolean("all_" + key, false);
                            // commit writes at once and returns whether it succeeded; on failure
                            // the previous value is written back with apply.
                            toggled = activity.getSharedPreferences(
                                    "jalnevia_announcement_preferences", MainActivity.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("all_" + key, isChecked)
                                    .commit();
                            if (!toggled) {
                                activity.getSharedPreferences(
                                        "jalnevia_announcement_preferences", MainActivity.MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("all_" + key, previous)
                                        .apply();
                            }
                        }
                    }
                    if (!toggled) {
                        guard[0] = true;
                        ((CheckBox) view).setChecked(VipUtils.isAnnouncementAcknowledged(activity));
                        guard[0] = false;
                        TextSetter.showMessage(activity,
                                VipUtils.computeVipHash(activity).isEmpty()
                                        ? "此开关仅限有效VIP使用。"
                                        : "公告设置保存失败或账号已变化，请重试。");
                    }
                }
                break;
            default:
                FormatHolder store = (FormatHolder) data;
                // The toast uses the last constructor argument, while key is the entry matched
                // against store.first.
                String titleLabel = (String) view;
                // Only keys listed in store.first change the list; checking twice adds no
                // duplicate.
                if (Arrays.asList((String[]) store.first).contains(key)) {
                    ArrayList<String> orderList = (ArrayList<String>) store.second;
                    if (!isChecked) {
                        orderList.remove(key);
                    } else if (!orderList.contains(key)) {
                        orderList.add(key);
                    }
                }
                // Position is index plus one: with the list holding two entries, checking a third
                // shows 3. A checked key outside store.first is not in the list, so indexOf gives
                // -1 and the toast shows 0.
                String toastMsg = isChecked
                        ? "第" + (((ArrayList<String>) store.second).indexOf(key) + 1) + "位：" + titleLabel
                        : "已取消：" + titleLabel;
                activity.showToast(toastMsg);
                break;
        }
    }
}
