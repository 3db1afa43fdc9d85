package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

/**
 * The 积分 dialog of the account menu was closed (kind 0, AccountMenuClickListener): the requests
 * it started are dropped (requestSerial moves on, the result poll stops), the page forgets the
 * dialog so the next tap opens a new one, and the focus goes back to the menu row that opened it.
 */
public final class DismissCallback implements DialogInterface.OnDismissListener {
    public final PaidChatPendingController page;
    public final View anchor;
    public final int kind;

    public DismissCallback(PaidChatPendingController page, View anchor, int kind) {
        this.page = page;
        this.anchor = anchor;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PaidChatPendingController page = this.page;
        // Only the dialog this listener was set on is forgotten; a newer one stays.
        if (page.dialog == dialog) {
            page.requestSerial++;
            page.cancelPoll();
            page.dialog = null;
        }
        if (anchor != null && anchor.isShown()) page.activity.requestFocusFor(anchor);
    }
}
