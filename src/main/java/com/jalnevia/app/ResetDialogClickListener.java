/*
 * Any button wired to this listener calls MainActivity.reset on the prompt's outer activity with
 * null for both other arguments; the button index is never checked.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ResetDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.ResetPrompt host;

    public ResetDialogClickListener(MainActivity.ResetPrompt host) {
        this.host = host;
    }

    @Override  public void onClick(DialogInterface d, int w) {
        MainActivity.reset(host.outer, null, null);
    }
}
