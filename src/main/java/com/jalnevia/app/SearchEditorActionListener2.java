/*
 * Sends the chat message when the keyboard's send action fires, or when Enter is pressed down
 * without Shift, and reports the event as handled only in those cases, so Shift+Enter and other
 * actions keep their default behaviour.
 */
package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorActionListener2 implements TextView.OnEditorActionListener
{
    public final AiChatPage owner;

    public SearchEditorActionListener2(AiChatPage owner)
    {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
    {
        AiChatPage page = owner;

        {
            boolean handled = actionId == EditorInfo.IME_ACTION_SEND
                    || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN && !keyEvent.isShiftPressed());

            if (handled)
            {
                page.sendMessage(false);
            }

            return handled;
        }
    }
}
