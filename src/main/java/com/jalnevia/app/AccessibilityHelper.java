package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.o_2;
import androidx.core.view.r_2;

import app.core.TimeoutTask;

import java.lang.reflect.Field;

public final class AccessibilityHelper {
    /**
     * Makes text views that have text readable by the screen reader and
     * takes plain containers out of the accessibility focus order.
     */
    public static void exposeTextViews(android.view.View view) {
        // Buttons and edit fields keep their own accessibility settings, and returning here also
        // stops the walk from going into them.
        if (view instanceof Button || view instanceof EditText) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text views with empty text are left as they are. Only views that show text are made
            // focusable for the screen reader.
            if (textView.getText().length() > 0) {
                textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                textView.setFocusable(true);
                Field field = r_2.a;
                new o_2().e(textView, Boolean.TRUE);
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                // Any height other than WRAP_CONTENT is replaced so the view grows to fit its
                // text. The params are set again only when they change.
                if (layoutParams != null && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    textView.setLayoutParams(layoutParams);
                }
            }
            return;
        }
        // Adapter views are skipped because their rows come from an adapter. Other containers are
        // hidden from accessibility, but their children are still visited.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.setFocusable(false);
            Field field = r_2.a;
            new o_2().e(view, Boolean.FALSE);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                exposeTextViews(group.getChildAt(i));
            }
        }
    }

    /**
     * Both views get generated ids when they have none, because traversal-after needs a real label
     * id. The task runs once now and again on each text change.
     */
    public static void bindLabel(TextView view, TextView label, String text) {
        if (label.getId() == TextView.NO_ID) {
            label.setId(View.generateViewId());
        }
        if (view.getId() == TextView.NO_ID) {
            view.setId(View.generateViewId());
        }
        view.setAccessibilityTraversalAfter(label.getId());
        TimeoutTask task = new TimeoutTask(view, text, 28);
        view.addTextChangedListener(new RunOnTextChange(task));
        task.run();
    }
}
