/*
 * Makes accessibility services see the host as a plain clickable, long-clickable TextView, with no
 * collection item info and no selected state.
 */
package com.jalnevia.app;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

public final class TextViewAccessibilityDelegate extends View.AccessibilityDelegate {
    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(TextView.class.getName());
        info.setClickable(true);
        info.setLongClickable(true);
        info.setCollectionItemInfo(null);
        info.setSelected(false);
        // setStateDescription exists from API 30 on, so older versions skip clearing it.
        if (Build.VERSION.SDK_INT >= 30) {
            info.setStateDescription(null);
        }
    }
}
