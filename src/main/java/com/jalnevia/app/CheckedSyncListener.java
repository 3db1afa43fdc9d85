package com.jalnevia.app;

import android.widget.CompoundButton;

/**
 * Mirrors this switch onto the outer autoReadCheck.
 */
public final class CheckedSyncListener implements CompoundButton.OnCheckedChangeListener {
    public final JsonLoader.Editor owner;

    public CheckedSyncListener(JsonLoader.Editor owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.owner.outer.autoReadCheck.setChecked(isChecked);
    }
}
