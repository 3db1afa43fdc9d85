/*
 * Accessibility delegate for a ListView that reports scrolling in terms of the activity's result
 * pages rather than the list's own collection state. Node setup clears collection info, selection
 * and, on API 30 and later, the state description. It then offers the backward and forward scroll
 * actions according to MainActivity.canPageScroll. When a scroll action arrives and the list
 * cannot scroll further that way, MainActivity.pageScroll is asked to change page; otherwise, or
 * when paging returns false, the default handling runs.
 */
package com.jalnevia.app;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public final class ScrollAccessibilityDelegate extends View.AccessibilityDelegate {
    public final MainActivity activity;
    public final ListView list;

    public ScrollAccessibilityDelegate(MainActivity activity, ListView listView) {
        this.activity = activity;
        this.list = listView;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        // Clearing these keeps the node from exposing list position, selection or state text
        // alongside the paging actions.
        accessibilityNodeInfo.setCollectionInfo(null);
        accessibilityNodeInfo.setSelected(false);
        // setStateDescription exists only from API 30, hence the version guard.
        if (Build.VERSION.SDK_INT >= 30) {
            accessibilityNodeInfo.setStateDescription(null);
        }
        String str = MainActivity.TAG;
        boolean canScrollBackward = activity.canPageScroll(-1);
        boolean canScrollForward = activity.canPageScroll( 1);
        // When neither direction can page, scrollable is left as super set it.
        if (canScrollBackward || canScrollForward) {
            accessibilityNodeInfo.setScrollable(true);
        }
        // 8192 = ACTION_SCROLL_BACKWARD, 4096 = ACTION_SCROLL_FORWARD
        if (canScrollBackward) {
            accessibilityNodeInfo.addAction(8192);
        }
        if (canScrollForward) {
            accessibilityNodeInfo.addAction(4096);
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int i, Bundle bundle) {
        MainActivity mainActivity = this.activity;
        ListView listView = this.list;
        String str;
        // When the list itself cannot scroll further, page through the results instead.
        if (i == 8192 && !listView.canScrollVertically(-1)) {
            str = MainActivity.TAG;
            if (mainActivity.pageScroll(-1)) {
                return true;
            }
        }
        if (i == 4096 && !listView.canScrollVertically(1)) {
            str = MainActivity.TAG;
            if (mainActivity.pageScroll(1)) {
                return true;
            }
        }
        // Reached for every other action, for scrolls the list can still do itself, and when
        // pageScroll returns false.
        return super.performAccessibilityAction(view, i, bundle);
    }
}
