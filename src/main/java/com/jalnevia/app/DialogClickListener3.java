/*
 * Handles clicks on two chat page buttons. Mode 0 opens a single-choice model picker, and any
 * other mode asks for confirmation before clearing the conversation. Either dialog, when it
 * closes, hands the same button to a DismissButtonHandler.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public final class DialogClickListener3 implements View.OnClickListener {
	public final int mode;
	public final AiChatPage host;
	public final Button button;
	public DialogClickListener3(AiChatPage host, Button button, int mode) {
		this.mode = mode;
		this.host = host;
		this.button = button;
	}
	@Override public final void onClick(View v) {
		switch (mode) {
		case 0: {
		MainActivity activity = host.activity;
		AlertDialog.Builder builder = activity.dialogBuilder(activity)
			.setTitle("选择模型");
		String[] labels = AiChatPage.modelList();
		// Only the fresh array's last two labels are renamed. The preselected index is looked up
		// in a second, unmodified list, and an unknown model gives -1, which is clamped to 0.
		labels[labels.length - 2] = "豆包 Pro（收费）";
		labels[labels.length - 1] = "豆包 Turbo（收费）";
		builder.setSingleChoiceItems(labels, Math.max(0, Arrays.asList(AiChatPage.modelList()).indexOf(host.model)),
					new DialogClickHandler2(host, button, 0))
			.setNegativeButton("取消", null)
			.setOnDismissListener(new DismissButtonHandler(host, button, 1))
			.show();
	return;
	}
		default: {
		// Conversation id, revision and request sequence are captured when the dialog opens and
		// handed to the clear listener as they were at that moment.
		long id = host.conversationId; long rev = host.revision; long req = host.requestSeq;
		ai.onnxruntime.b_2.c(host.activity, host.activity, "清空会话", "确定清空当前会话的全部消息吗？")
			.setNegativeButton("取消", null)
			.setPositiveButton("清空", new SessionClearListener(host, id, rev, req))
			.setOnDismissListener(new DismissButtonHandler(host, button, 0))
			.show();
				return;
	}
	}
	}
}
