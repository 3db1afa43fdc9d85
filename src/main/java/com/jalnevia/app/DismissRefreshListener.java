package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

/**
 * 管理中心 (opened over the account menu) was closed: what was done there may have changed the
 * signed-in account (a VIP granted to oneself, a password reset), so the account is read again
 * from the server; the focus goes back to the menu row while the menu is still open.
 */
public final class DismissRefreshListener implements DialogInterface.OnDismissListener {
    public final AccountMenuClickListener menu;
    public final String[] items;
    public final AppDialog menuDialog;
    public final View anchor;

    public DismissRefreshListener(AccountMenuClickListener menu, String[] items, AppDialog menuDialog, View anchor) {
        this.menu = menu;
        this.items = items;
        this.menuDialog = menuDialog;
        this.anchor = anchor;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity activity = menu.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.startAccountRefresh();
        if (menuDialog.isActive() && anchor != null && anchor.isShown()) activity.requestFocusFor(anchor);
    }
}
