/*
 * Clears the collection-item info, the selected state and, from API 30 on, the state description
 * that default initialization puts on a view's accessibility node.
 */
package com.jalnevia.app;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityInfoDelegate extends View.AccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setCollectionItemInfo(null);
        info.setSelected(false);
        // setStateDescription exists only from API 30, so older releases skip it.
        if (Build.VERSION.SDK_INT >= 30) info.setStateDescription(null);
    }
}
