package com.jalnevia.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * 确定 of the rename dialog of an AI conversation (DialogFocusListener puts it on the positive
 * button, so a rejected name keeps the dialog open). The new name is checked here as the server
 * checks it (1 to 60 characters), then sent as POST /api/ai/conversations/{id} {title}; the
 * conversation list is read again with the renamed row selected.
 */
public final class RenameConfirmListener implements View.OnClickListener {
    public final long itemId;
    public final AlertDialog dialog;
    public final EditText input;
    public final AiChatPage panel;

    public RenameConfirmListener(long itemId, AlertDialog dialog, EditText input, AiChatPage panel) {
        this.itemId = itemId;
        this.dialog = dialog;
        this.input = input;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        String title = input.getText().toString().trim();
        if (title.isEmpty()) {
            input.setError("请输入会话名称");
            input.requestFocus();
            return;
        }
        if (title.length() > 60) {
            input.setError("会话名称不超过60个字");
            input.requestFocus();
            return;
        }
        // The rename is offered from the conversation list (id 0); once the list page was left or
        // another request runs, the dialog only closes.
        long generation = panel.requestSeq;
        dialog.dismiss();
        if (panel.busy || !panel.isCurrent(generation, 0L)) return;
        final long id = itemId;
        panel.runLoad("正在重命名会话", () -> {
            String token = panel.loadToken();
            return MainActivity.ApiClient.request("POST", "/api/ai/conversations/" + id,
                    new JSONObject().put("title", title), (token == null ? "" : token).trim(), 20);
        }, result -> panel.showConversationList(0L, id, false), generation, 0L);
    }
}
