/*
 * Validates a page number typed into a dialog and jumps to it, or shows a message instead when the
 * number is not usable.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import android.view.View;
import android.widget.EditText;

public final class PageJumpClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText pageInput;
    /**
     * One-element holder for the dialog, so the listener uses whichever dialog is stored there at
     * click time.
     */
    public final AppDialog[] dialogs;

    public PageJumpClickListener(MainActivity activity, EditText pageInput, AppDialog[] dialogs) {
        this.activity = activity;
        this.pageInput = pageInput;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View view) {
        Integer targetPage;
        String pageText;
        String message;

        String tag = MainActivity.TAG;
        pageText = "";
        if (pageInput != null && pageInput.getText() != null) {
            pageText = a_2.f(pageInput);
        }
        targetPage = null;
        // This default message remains for text that Integer.parseInt rejects, such as an empty
        // string, letters or a number beyond int range.
        message = "\u8bf7\u8f93\u5165\u5927\u4e8e 0 \u7684\u9875\u7801\u3002";
        try {
            int page = Integer.parseInt(pageText);
            if (page < 1) {
                message = "\u9875\u7801\u6700\u5c0f\u662f 1\u3002";
            } else if (activity.pageCount <= 0 || page <= activity.pageCount) {
                targetPage = page;
            } else {
                message = "\u5f53\u524d\u6700\u540e\u4e00\u9875\u662f\u7b2c " + activity.pageCount + " \u9875\u3002";
            }
        } catch (Exception e) {
            // Invalid input keeps the default error message.
        }
        if (targetPage == null) {
            activity.showMessage(message);
            return;
        }
        // The dialog is dismissed only after a valid page was entered, and before the jump starts.
        if (dialogs[0] != null) {
            dialogs[0].dismiss();
        }
        MainActivity.jumpToPage(activity, targetPage);
    }
}
