package com.jalnevia.app;

import android.view.View;

import java.util.function.BooleanSupplier;

/**
 * The 手动报时方式 button of the 好追时钟 settings page: lists the three ways of asking the time by
 * hand (off, shaking the phone, a volume-key shortcut) with the stored one selected. The choice is
 * handled as a swipe on the same button is (ShakeShortcutMode): 快捷键报时 goes on to the choice of
 * the key gesture, the others apply at once. Nothing opens once the page is no longer current.
 */
public final class ManualModeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BooleanSupplier condition;

    public ManualModeClickListener(MainActivity activity, StateValidator condition) {
        this.activity = activity;
        this.condition = condition;
    }

    @Override
    public final void onClick(View view) {
        if (!condition.getAsBoolean()) return;
        ShakeShortcutMode modes = new ShakeShortcutMode(activity, condition);
        // The same list order as ShakeShortcutMode's indexes: 0 off, 1 shake, 2 shortcut.
        activity.showChoiceDialog("手动报时方式", new String[]{"关闭", "摇一摇报时", "快捷键报时"},
                modes.getSelectedIndex(), view, modes::onItemSelected);
    }
}
