/*
 * Routes clicks on an AiChatPage's controls by action code. Code 0 opens the conversation list,
 * code 1 flips the continuous-conversation checkbox and saves the setting, code 2 loads the next
 * older page, and any other code sends the current message. Codes 0 to 2 do nothing while the page
 * is busy.
 */
package com.jalnevia.app;

import android.view.View;

public final class ClickActionListener2 implements View.OnClickListener {
  public final int action;
  public final AiChatPage owner;

  public ClickActionListener2(AiChatPage owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override public final void onClick(View view) {
    int action = this.action;
    AiChatPage owner = this.owner;
    switch (action) {
      case 0: {
        if (!owner.busy) owner.showConversationList(0L, 0L, false);
        break;
      }
      case 1: {
        if (!owner.busy) {
          boolean checked = owner.continuousCheckBox.isChecked();
          // The checkbox is flipped before the save request is built, and the request receives the
          // value the box had before the click.
          owner.continuousCheckBox.setChecked(!checked);
          long conversationId = owner.conversationId, revision = owner.revision;
          long requestSeq = owner.requestSeq;
          owner.runLoad("\u6b63\u5728\u4fdd\u5b58\u8fde\u7eed\u5bf9\u8bdd\u8bbe\u7f6e", new SettingsUpdateRequest(owner, conversationId, revision, checked),
                  new ConversationCallback(owner, 0), requestSeq, conversationId);
        }
        break;
      }
      case 2: {
        if (owner.lastRevision > 0 && !owner.busy) {
          // Storing the id of the current first message lets ChatPageCallback scroll back to it
          // once older messages are prepended.
          if (owner.messages.isEmpty()) owner.imageRevisionHint = 0L;
          else owner.imageRevisionHint = owner.messages.get(0).id;
          owner.showConversation(owner.conversationId, owner.lastRevision, true);
        }
        break;
      }
      default:
        owner.sendMessage(false);
        break;
    }
  }
}
