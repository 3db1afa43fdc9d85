/*
 * Handles a pick from a channel's choice list by sending the chosen index to one of three
 * MainActivity actions for the stored channel item.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ChoiceClickListener3 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.ChannelItem item;
    public ChoiceClickListener3(MainActivity activity, MainActivity.ChannelItem item) {
        this.activity = activity; this.item = item;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.ChannelItem item = this.item;
        MainActivity owner = activity;
        // Choice 0 opens the channel, choice 2 its replay hours. Any other index opens channel management.
        if (which == 0) { owner.openLiveChannel(item, owner.liveGroup); return; }
        if (which == 2) { owner.showReplayChooser(item); return; }
        owner.manageChannel(item);
    }
}
