/*
 * Publishes fifteen custom accessibility actions on the host view and routes each one to the
 * owning gesture handler's command sink. Each action id is a fixed base plus an index, so
 * performAccessibilityAction subtracts the same base to recover which command was chosen.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** Exposes the board commands as custom accessibility actions. */
public final class ActionDelegate extends View.AccessibilityDelegate {
        public final BoardGestureHandler owner;

        public ActionDelegate(BoardGestureHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(
                View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(View.class.getName());
            // The label shown at index i and the command name run at index i share an index, so
            // BoardGestureHandler.commandLabels and commandNames must each hold at least 15
            // entries in matching order.
            for (int i = 0; i < 15; i++) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        16973824 + i,
                        BoardGestureHandler.commandLabels[i]));
            }
        }

        @Override
        public boolean performAccessibilityAction(View host, int action,
                Bundle arguments) {
            // Ids below the base or at least 15 above it, such as the standard actions, fall
            // through to the default handling and return its result.
            int index = action - 16973824;
            if (index >= 0 && index < 15) {
                owner.commandSink.accept(BoardGestureHandler.commandNames[index]);
                return true;
            }
            return super.performAccessibilityAction(host, action, arguments);
        }
    }
