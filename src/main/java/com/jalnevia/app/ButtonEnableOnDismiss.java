/*
 * Holds a dialog-dismiss callback that passes the button to AiChatPage.postUpdate, but only while
 * the owning page still reports the captured stamp as current.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

public final class ButtonEnableOnDismiss implements DialogInterface.OnDismissListener {
    public final AiChatPage owner;
    public final long stamp;
    public final Button button;

    public ButtonEnableOnDismiss(AiChatPage owner, long stamp, Button button) {
        this.owner = owner;
        this.stamp = stamp;
        this.button = button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A stamp that is no longer current means the page has moved on since this listener was
        // made, so the button is left as it is.
        if (owner.isCurrent(stamp, 0L)) {
            AiChatPage.postUpdate(
                    button);
        }
    }
}
