/*
 * Opens a single-line dialog that asks for a new chat session name when the create control is
 * clicked. Nothing happens while the page is busy or when sessionId is no longer the page's
 * current session. Handling of the entered name is left to NewSessionShowListener, which receives
 * the dialog, the input and the page. The button is passed to a ButtonEnableOnDismiss that is
 * attached as the dismiss listener.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class CreateSessionClickListener implements View.OnClickListener {
    public final AiChatPage session;

    public final long sessionId;

    public final Button button;

    public CreateSessionClickListener(AiChatPage session, long sessionId, Button button) {
        this.session = session;
        this.sessionId = sessionId;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        long sessionId = this.sessionId;
        AiChatPage page = this.session;
        // A stale click, made for an old session or during a busy operation, returns before any
        // dialog is built.
        if (page.busy || !page.isCurrent(sessionId, 0L)) {
            return;
        }
        MainActivity mainActivity = page.activity;
        EditText editText = new EditText(mainActivity);
        editText.setSingleLine(true);
        editText.setHint("\u4f1a\u8bdd\u540d\u79f0\uff081\u81f330\u4e2a\u5b57\uff09");
        editText.setContentDescription("\u4f1a\u8bdd\u540d\u79f0");
        // Both buttons get null listeners here, so the dialog and the input field must reach the
        // show listener below for creation to be handled.
        AlertDialog dialog = mainActivity.dialogBuilder(mainActivity).setTitle("\u65b0\u5efa\u4f1a\u8bdd").setView(editText).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u521b\u5efa", null).create();
        dialog.setOnDismissListener(new ButtonEnableOnDismiss(page, sessionId, button));
        dialog.setOnShowListener(new NewSessionShowListener(sessionId, dialog, editText, page));
        mainActivity.showDialog(dialog);
    }
}
