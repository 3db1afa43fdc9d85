/*
 * A deferred step that moves accessibility focus to a list row. It runs later with the target
 * object, list, position and a value kept in itemId, which is passed to the session check. Before
 * acting, it confirms that state is still current, so a list that has been replaced or a session
 * that has moved on is left alone. Kind 0 targets an AiChatPage message row. Any other kind
 * targets the MainActivity content list, and falls back to scrolling when the row view cannot be
 * found.
 */
package com.jalnevia.app;

import android.widget.ListView;

public final class DelayedScrollTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long itemId;
    public final ListView listView;
    public final int position;

    public DelayedScrollTask(Object target, long itemId, ListView listView, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.itemId = itemId;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void run() {
        int _pos = this.position;
        ListView _lv = this.listView;
        long _wait = this.itemId;
        int action_id = this.kind;
        Object _page = this.target;
        switch (action_id) {
            case 0: {
                com.jalnevia.app.AiChatPage _ChatPage = (com.jalnevia.app.AiChatPage) _page;
                if (_ChatPage.busy == false && _ChatPage.isCurrent(_wait, 0L) && _ChatPage.messageList == _lv) {

                    // getChildAt indexes visible children only, so the adapter position is shifted
                    // by the first visible position; a row off screen gives null and nothing
                    // happens.
                    android.view.View ChildView = _lv.getChildAt(_pos - _lv.getFirstVisiblePosition());
                    if (ChildView != null) {
                        // 64 is AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS.
                        ChildView.performAccessibilityAction(64, null);
                    }
                }
                break;
            }
            default: {
                com.jalnevia.app.MainActivity _MainActivity = (com.jalnevia.app.MainActivity) _page;
                // Acts only while the session value still matches, the list is unchanged, and
                // currentScreen and currentSection are 11 and 3.
                if (_MainActivity.screenSession.isCurrent(_wait) && _MainActivity.contentList == _lv && _MainActivity.currentScreen == 11 && _MainActivity.currentSection == 3) {
                    // The position is first mapped to a row index with listOffset, then made
                    // relative to the first visible row.
                    android.view.View _ChildView = MainActivity.findTargetView(_lv.getChildAt(MainActivity.toRowIndex(_pos, _MainActivity.listOffset) - _lv.getFirstVisiblePosition()), _pos);
                    if (_ChildView != null) {
                        _MainActivity.requestFocusFor(_ChildView);
                    } else {
                        _MainActivity.scrollToAndFocus(_pos, _MainActivity.scrollOffset);
                    }
                }
                break;
            }
        }

    }

}
