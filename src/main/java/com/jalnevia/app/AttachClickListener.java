/*
 * Serves two buttons of an AI chat page, told apart by kind: kind 0 toggles the image attachment,
 * and any other kind reloads the current conversation. Removing an image clears it and relabels
 * the button; adding one records request and conversation, then opens the system image picker when
 * the page is the activity's current panel.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.view.View;

public final class AttachClickListener implements View.OnClickListener {
    public final int kind;
    public final AiChatPage owner;

    public AttachClickListener(AiChatPage owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        AiChatPage panel = this.owner;
        switch (i) {
            case 0:
                if (!panel.imageData.isEmpty()) {
                    panel.imageData = "";
                    panel.imageButton.setText("添加图片");
                    return;
                }
                // Both ids are set before the current-panel check, so they change even when no
                // picker opens.
                panel.pendingImageConversationId = panel.requestSeq;
                panel.imageConversationId = panel.conversationId;
                MainActivity activity = panel.activity;
                if (panel == activity.currentPanel) {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                    try {
                        activity.startActivityForResult(intent, 7303);
                        return;
                    } catch (RuntimeException e) {
                        panel.loadImage(null);
                        activity.showMessageDialog("添加图片", "无法打开图片选择器。");
                        return;
                    }
                }
                return;
            default:
                panel.showConversation(panel.conversationId, 0L, false);
                return;
        }
    }
}
