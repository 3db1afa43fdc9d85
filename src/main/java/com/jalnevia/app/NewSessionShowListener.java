package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The 新建会话 dialog once shown: 创建 gets CreateSessionClick, which keeps the dialog open while
 * the name is invalid (a plain dialog button would close it), and the name field gets the focus.
 */
public final class NewSessionShowListener implements DialogInterface.OnShowListener {
    public final long sessionId;
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final AiChatPage page;

    public NewSessionShowListener(long sessionId, AlertDialog dialog, EditText nameInput, AiChatPage page) {
        this.sessionId = sessionId;
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.page = page;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        // getButton answers null before the dialog is shown, so this is the first moment it can
        // be set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new CreateSessionClick(sessionId, dialog, nameInput, page));
        AiChatPage.postUpdate(nameInput);
    }
}
