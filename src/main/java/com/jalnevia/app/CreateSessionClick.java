/*
 * Checks a new chat-session name typed into a dialog and, when the page allows it, closes the
 * dialog and starts a load that creates the session.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.callbacks.ActionCallback;

public final class CreateSessionClick implements View.OnClickListener {
    public final long snapshotKey;

    public final EditText nameInput;

    public final AlertDialog dialog;

    public final AiChatPage owner;

    public CreateSessionClick(long snap, AlertDialog dlg, EditText field, AiChatPage page) {
        snapshotKey = snap;
        nameInput = field;
        dialog = dlg;
        owner = page;
    }

    @Override
    public final void onClick(View clickedView) {
        AiChatPage page = owner;
        EditText field = nameInput;
        String name = field.getText().toString().trim();
        // Length is counted in code points, so a character outside the basic plane, such as an
        // emoji, counts as one of the 30. The page must also be idle and still match snapshotKey.
        if (!name.isEmpty() && name.codePointCount(0, name.length()) <= 30 &&
            !page.busy && page.isCurrent(snapshotKey, 0L)) {
            dialog.dismiss();
            page.runLoad("正在新建会话",
                new ActionCallback(page, name,
                    13)::call,
                new ConversationCallback(page,
                    1), page.requestSeq,
                page.conversationId);
            return;
        }
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 30) {
            field.setError("请输入1至30个字的会话名称");
            field.requestFocus();
            return;
        }
        // A valid name reaches here only when the page was busy or no longer current, so the
        // dialog closes without creating anything.
        dialog.dismiss();
    }
}
