/*
 * Updates a TextView only when its text changes and shows each new text as a message through the
 * view's activity.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import app.core.ActionRunnable;

public final class TextSetter {
    public static void setTextIfChanged(TextView target, CharSequence value) {
        String next = value == null ? "" : value.toString();
        // Returning early on equal text avoids repeating the same message; null counts as an empty
        // string.
        if (next.contentEquals(target.getText())) return;
        target.setText(next);
        showMessage(target.getContext(), next);
    }

    public static void showMessage(Context context, String message) {
        Context base = context;
        // Unwraps ContextWrapper layers until an Activity is reached, stopping if a wrapper
        // returns itself; a context that ends at no Activity shows nothing.
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            Context next = ((ContextWrapper) base).getBaseContext();
            if (next == base) break;
            base = next;
        }
        if (base instanceof MainActivity) {
            ((MainActivity) base).showToast(message);
            return;
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            int mode = AccessibilityHelper.ANDROID_VERSION;
            activity.runOnUiThread(new ActionRunnable(mode, activity, message));
        }
    }
}
