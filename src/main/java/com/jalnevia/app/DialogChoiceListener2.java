/*
 * Click handler for a route list whose first row may be a header: the header opens the route
 * group, and any other row selects a route by its position.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DialogChoiceListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean hasHeader;
    public final MainActivity.ChannelItem item;
    public final MainActivity.RouteGroup option;

    public DialogChoiceListener2(MainActivity activity, boolean hasHeader, MainActivity.ChannelItem item, MainActivity.RouteGroup option) {
        this.activity = activity;
        this.hasHeader = hasHeader;
        this.item = item;
        this.option = option;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A header shifts positions by one, so with hasHeader a click on which 3 selects index 2;
        // without a header, which is the index itself.
        int index = which - (this.hasHeader ? 1 : 0);
        if (!this.hasHeader || which != 0) {
            this.activity.selectRoute(this.item, this.option, index);
        } else {
            MainActivity.openRouteGroup(this.activity, this.item, this.option);
        }
    }
}
