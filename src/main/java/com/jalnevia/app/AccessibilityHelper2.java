/*
 * Strips scroll and collection semantics from non-empty list and scroll views. It also finds the
 * first visible, accessibility-important view in a subtree by depth-first search, looking through
 * scroll containers instead of stopping at them; isScrollContainer is the shared test for both.
 */
package com.jalnevia.app;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ScrollView;


public final class AccessibilityHelper2 {
    public static void configureAccessibility(View view, AccessibilityNodeInfo info) {
        // The cast is sound because AbsListView and ScrollView are both ViewGroups; empty
        // containers keep their node info untouched.
        if (isScrollContainer(view) && ((ViewGroup) view).getChildCount() != 0) {
            if (Build.VERSION.SDK_INT >= 34 && info.getContainerTitle() != null) {
                info.setContainerTitle(info.getContainerTitle());
            }
            // With collection, range and scrollable state and the four scroll actions all cleared,
            // the node no longer presents itself as a scrollable list.
            info.setCollectionInfo(null);
            info.setCollectionItemInfo(null);
            info.setScrollable(false);
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP); info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN);
            info.setRangeInfo(null);
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    public static View findFirstAccessible(View view) {
        // Value 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, so such a view and its whole
        // subtree are skipped, as are hidden views and null.
        if (view != null && view.isShown() && view.getImportantForAccessibility() != 4) {
            if (!AccessibilityHelper2.isScrollContainer(view) && view.isImportantForAccessibility()) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int n = 0;
                while (n < viewGroup.getChildCount()) {
                    View view2 = AccessibilityHelper2.findFirstAccessible(viewGroup.getChildAt(n));
                    if (view2 != null) {
                        return view2;
                    }
                    ++n;
                }
            }
        }
        return null;
    }

    public static boolean isScrollContainer(View view) {
        return view instanceof AbsListView || view instanceof ScrollView;
    }
}
