/*
 * Applies one page of conversation history to an AiChatPage when a load returns. The reload flag
 * decides whether the page is put in front of the existing messages as older history or replaces
 * the whole list. During a reload, a revision mismatch aborts with a pending-state notice instead.
 * After rebuilding the list, the callback scrolls back to a remembered message, shows or hides the
 * retry button for a pending request, and asks the paid-chat helper to resume checking a stored
 * pending request.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatPageCallback implements AiChatPage.ResultCallback {
  public final AiChatPage chat;
  public final boolean reload;
  public final Button loadMoreButton;
  public final long revision, savedOffset, savedPosition;

  public ChatPageCallback(AiChatPage chat, long revision, boolean reload, Button loadMoreButton, long savedOffset, long savedPosition) {
    this.chat = chat;
    this.revision = revision;
    this.reload = reload;
    this.loadMoreButton = loadMoreButton;
    this.savedOffset = savedOffset;
    this.savedPosition = savedPosition;
  }

  @Override public final void onResult(JSONObject result) {
    long offset = savedOffset, position = savedPosition;
    AiChatPage chat = this.chat;
    JSONObject conversation = result.optJSONObject("conversation");
    // With no conversation object the expected revision is assumed, so the mismatch check below
    // passes.
    long loadedRevision = conversation == null ? revision : conversation.optLong("revision", revision);
    if (reload && loadedRevision != revision) {
      chat.showPendingState("\u4f1a\u8bdd\u5185\u5bb9\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u67e5\u770b\u66f4\u65e9\u6d88\u606f\u3002", true);
      return;
    }
    chat.applySettings(conversation);
    ArrayList<AiChatPage.ChatMessage> incoming = AiChatPage.parseMessages(result.optJSONArray("items"));
    // Older pages go in front of the current messages, while a fresh load replaces them.
    if (reload) chat.messages.addAll(0, incoming);
    else {
      chat.messages.clear();
      chat.messages.addAll(incoming);
    }
    chat.canSend = true;
    // nextBeforeId becomes the cursor for the next older page; a value of 0 or a missing field
    // disables the load-more button.
    chat.lastRevision = result.optLong("nextBeforeId", 0L);
    loadMoreButton.setEnabled(chat.lastRevision > 0L);
    chat.rebuildList();
    long targetRevision = chat.imageRevisionHint;
    if (targetRevision > 0L) {
      ArrayList<AiChatPage.ChatMessage> loaded = chat.messages;
      int position0 = -1;
      // Finds the message that was first before loading; for example, id 42 sits at index 10 after
      // ten older messages are prepended.
      for (int index = 0; index < loaded.size(); index++)
        if (loaded.get(index).id == targetRevision) {
          position0 = index;
          break;
        }
      // The hint is cleared whether or not the message is found, so it applies to one load only.
      chat.imageRevisionHint = 0L;
      if (position0 >= 0) {
        ListView listView = chat.messageList;
        // The message index is doubled, so index 10 becomes row 20. The scroll is posted to the
        // list view so it runs after the current UI pass.
        listView.post(new ListItemTask(chat, offset, position, listView, position0 * 2, 0));
      }
    }
    chat.setStatus("");
    if (!chat.pendingRequestId.isEmpty() && chat.retryButton != null) {
      boolean completed = false;
      // The first message belonging to the pending request decides its state.
      for (AiChatPage.ChatMessage message : chat.messages)
        if (chat.pendingRequestId.equals(message.requestId)) {
          completed = "success".equals(message.status);
          break;
        }
      // If no message matches the request, it counts as not completed and the retry button stays
      // visible.
      if (completed) {
        chat.resetReplyState();
        chat.retryButton.setVisibility(View.GONE);
      } else chat.retryButton.setVisibility(View.VISIBLE);
    }
    PaidChatPendingController helper = chat.helper;
    if (helper.loadPending() != null && !helper.recovering) helper.queryOrStop(false, false);
  }
}
