/*
 * Handles a tap by trying each action in CastSettingsIntents.ACTIONS in iteration order and
 * starting the first one whose startActivity call does not throw a RuntimeException. It records
 * which kind of settings screen opened and shows the matching message through
 * MainActivity.showMessage. When every action throws, or the list is empty, it shows a dialog
 * whose positive button is wired to ConfirmClickListener, and it also shows a message.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.view.View;

import java.util.Iterator;

import ai.onnxruntime.b_2;

/**
 * Click listener that opens system cast settings with fallbacks.
 */
public final class CastSettingsClickListener implements View.OnClickListener {
    /**
     * Activity used both to start the settings intents and to show the result text.
     */
    public final MainActivity activity;

    public CastSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String str = MainActivity.TAG;
        MainActivity mainActivity = this.activity;
        Iterator<String> iterator = CastSettingsIntents.ACTIONS.iterator();
        // 1: cast settings, 2: wireless settings, 3: another settings screen, 4: nothing could be opened
        int opened;
        // The loop leaves through a break once an action starts. A thrown RuntimeException skips
        // to the next action, so an empty action list or a failure of every action ends with
        // opened set to 4.
        while (true) {
            if (!iterator.hasNext()) {
                opened = 4;
                break;
            }
            String action = iterator.next();
            try {
                mainActivity.startActivity(new Intent(action));
                // The code depends on which action string started. For example, if the cast action
                // throws and the wireless action then starts, opened becomes 2.
                if ("android.settings.CAST_SETTINGS".equals(action)) {
                    opened = 1;
                } else if ("android.settings.WIRELESS_SETTINGS".equals(action)) {
                    opened = 2;
                } else {
                    opened = 3;
                }
            } catch (RuntimeException e) {
                continue;
            }
            break;
        }
        if (opened == 1) {
            mainActivity.showMessage("\u5df2\u6253\u5f00\u7cfb\u7edf\u6295\u5c4f\uff0c\u8bf7\u9009\u62e9\u7535\u89c6\u3002");
        } else if (opened == 2) {
            mainActivity.showMessage("\u5df2\u6253\u5f00\u65e0\u7ebf\u8bbe\u7f6e\uff0c\u8bf7\u67e5\u627e\u6295\u5c4f\u529f\u80fd\u3002");
        } else if (opened == 3) {
            mainActivity.showMessage("\u5df2\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\uff0c\u8bf7\u67e5\u627e\u6295\u5c4f\u6216\u65e0\u7ebf\u663e\u793a\u3002");
        } else {
            // The negative button has no listener, so it only closes the dialog; the help button
            // hands off to ConfirmClickListener.
            mainActivity.showDialog(
                    b_2.c(
                                    mainActivity,
                                    mainActivity,
                                    "\u7cfb\u7edf\u6295\u5c4f",
                                    "\u5f53\u524d\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u6295\u5c4f\u5165\u53e3\u3002")
                            .setPositiveButton(
                                    "\u67e5\u770b\u5e2e\u52a9",
                                    new ConfirmClickListener(mainActivity))
                            .setNegativeButton("\u5173\u95ed", null)
                            .create());
            mainActivity.showMessage("\u5f53\u524d\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u6295\u5c4f\u5165\u53e3\u3002");
        }
    }
}
