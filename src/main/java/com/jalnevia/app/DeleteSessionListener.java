/*
 * Dialog click listener that deletes one AI chat conversation on any button. It calls the page's
 * runLoad with a progress label, a kind-7 MultiCallback for the entry, a kind-2 ConversationLoader
 * for the session id, the stored timestamp and 0.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DeleteSessionListener implements DialogInterface.OnClickListener
{
	public final AiChatPage owner;
	public final AiChatPage.Conversation entry;
	public final long sessionId;
	public final long timestamp;
	public DeleteSessionListener(AiChatPage owner, AiChatPage.Conversation entry, long sessionId, long timestamp)
	{
		this.owner = owner;
		this.entry = entry;
		this.sessionId = sessionId;
		this.timestamp = timestamp;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		long timestamp = this.timestamp;
		owner.runLoad("正在删除会话", new app.callbacks.MultiCallback(owner, entry, 7)::call, new ConversationLoader(owner, sessionId, 2), timestamp, 0L);
	}
}
