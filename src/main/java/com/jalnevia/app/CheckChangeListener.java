/*
 * Keeps the owning PaidChatPendingController. On each checked-state change it only reads that
 * controller's conversation field; it ignores the button and the new state.
 */
package com.jalnevia.app;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final PaidChatPendingController owner;

    public CheckChangeListener(PaidChatPendingController contentState) {
        this.owner = contentState;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.owner.conversation.getClass();
    }
}
