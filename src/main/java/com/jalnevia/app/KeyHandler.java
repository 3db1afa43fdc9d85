/*
 * Handles keys for three kinds of view by mode: 0 opens a CloudFilesActivityController item menu,
 * 1 opens AudioTaskController operations for the selected record, and any other mode turns left
 * and right D-pad keys on a Button into accessibility scroll actions. The Menu key and Shift+F10
 * both count as the context-menu shortcut.
 */
package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import org.json.JSONObject;

public final class KeyHandler implements View.OnKeyListener {
    public final int mode;
    public final Object target;

    public KeyHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final boolean onKey(View updateView, int keyCode, KeyEvent event) {
        int currentMode = mode;
        Object currentTarget = this.target;
        switch (currentMode) {
        case 0: {
            CloudFilesActivityController controller = (CloudFilesActivityController)currentTarget;
            // Acts only on key release; the down event returns false, so the view's default
            // handling still sees it.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (keyCode == KeyEvent.KEYCODE_MENU
                    || (keyCode == KeyEvent.KEYCODE_F10 && event.isShiftPressed()))) {
                controller.showItemMenu(controller.listView.getSelectedItemPosition());
                return true;
            }
            return false; }
        case 1: {
            AudioTaskController client = (AudioTaskController)currentTarget;
            if (keyCode == KeyEvent.KEYCODE_MENU
                    || (keyCode == KeyEvent.KEYCODE_F10 && event.isShiftPressed())) {
                // Unlike mode 0, both down and up of the shortcut are consumed, but only the
                // release opens the dialog, and nothing opens when no record is selected.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    JSONObject selectedRecord = client.getSelectedRecord();
                    if (selectedRecord != null)
                        client.showOperationsDialog(selectedRecord);
                }
                return true;
            }
            return false; }
        default: {
            Button button = (Button)currentTarget;
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                return false;
            // Down becomes scroll forward for right or backward for left and returns what the
            // action reports; the matching up returns true so it is consumed too, and any other
            // action returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int accessibilityAction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
                return button.performAccessibilityAction(accessibilityAction, null);
            }
            return event.getAction() == KeyEvent.ACTION_UP; }
        }
    }
}
