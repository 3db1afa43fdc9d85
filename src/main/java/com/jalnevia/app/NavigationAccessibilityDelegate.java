/*
 * Exposes a card view's controls to accessibility services. It declares scroll forward and
 * backward, fifteen icon actions from GestureController's tables, and two more custom actions.
 * Each performed action is turned into a command string and sent through the controller's listener
 * with sendToUnity; any action not declared here goes to the default handling.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.callback.CallbackDispatcher;

public final class NavigationAccessibilityDelegate extends View.AccessibilityDelegate {
    public final GestureController controller;

    public NavigationAccessibilityDelegate(GestureController c) {
        controller = c;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view,
            AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        // Reports the plain View class, so services do not treat the view as a more specific
        // widget type.
        info.setClassName(View.class.getName());
        info.setScrollable(true);
        // 4096 and 8192 are the platform scroll-forward and scroll-backward action ids, labelled
        // next and previous group of cards; they map to "right" and "left".
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(4096, "下一组牌"));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(8192, "上一组牌"));
        // ICON_IDS, LABELS and KEYS are read by the same index, so each needs at least 15 entries
        // kept in the same order.
        for (int i = 0; i < 15; i++) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    GestureController.ICON_IDS[i], GestureController.LABELS[i]));
        }
        info.addAction(
                new AccessibilityNodeInfo.AccessibilityAction(R.id.accessibility_voice_menu, "语音主菜单"));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.accessibility_last_played,
                "听最近出牌"));
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle args) {
        GestureController.Callback listener;
        String command;
        if (action == 4096) {
            listener = controller.listener;
            command = "right";
        } else if (action == 8192) {
            listener = controller.listener;
            command = "left";
        } else if (action == R.id.accessibility_voice_menu) {
            listener = controller.listener;
            command = "menu";
        } else {
            // Only ids not matched above reach the icon search; if none of the 15 icons matches
            // either, the default handling decides.
            if (action != R.id.accessibility_last_played) {
                for (int i = 0; i < 15; i++) {
                    if (action == GestureController.ICON_IDS[i]) {
                        listener = controller.listener;
                        command = GestureController.KEYS[i];
                        ((CallbackDispatcher) listener).sendToUnity(command);
                        return true;
                    }
                }
                return super.performAccessibilityAction(view, action, args);
            }
            listener = controller.listener;
            command = "lastplay";
        }
        ((CallbackDispatcher) listener).sendToUnity(command);
        return true;
    }
}
