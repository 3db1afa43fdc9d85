/*
 * When a dialog is dismissed, asks AiChatPage to post an update for the stored button. Both mode
 * branches make the same static postUpdate call, so the outcome does not depend on mode.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

public final class DismissButtonHandler implements DialogInterface.OnDismissListener {

    public final int mode;

    public final AiChatPage host;

    public final Button button;

    public DismissButtonHandler(AiChatPage host, Button button, int mode) {
        this.mode = mode;
        this.host = host;
        this.button = button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0: {
                Button button = this.button;
                // host.getClass() acts only as a null check on host, because postUpdate is static
                // and does not use the instance.
                host.getClass();
                AiChatPage.postUpdate(button);
                break;
            }
            default: {
                host.getClass();
                AiChatPage.postUpdate(button);
                break;
            }
        }
    }
}
