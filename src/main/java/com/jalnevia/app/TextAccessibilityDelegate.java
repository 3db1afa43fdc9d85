/*
 * Makes a view present itself to accessibility services as a TextView that announces a description
 * and a state text. Events get both strings, joined by a full-width comma, as their content
 * description. Node info keeps the state separately and is never reported as selected.
 */
package com.jalnevia.app;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

public final class TextAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String description;
    public final String stateDescription;

    public TextAccessibilityDelegate(String description, String stateDescription) {
        this.description = description;
        this.stateDescription = stateDescription;
    }

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(view, event);
        if (event == null) {
            return;
        }
        event.setClassName(TextView.class.getName());
        // For description "Volume" and state "50%", the event text is "Volume，50%".
        event.setContentDescription(description + "，" + stateDescription);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        if (info == null) {
            return;
        }
        info.setClassName(TextView.class.getName());
        info.setSelected(false);
        // setStateDescription exists only from API 30, so older versions get just the class name
        // and the selection state.
        if (Build.VERSION.SDK_INT >= 30) {
            info.setStateDescription(stateDescription);
        }
    }
}
