/*
 * Mirrors a compound button's checked state onto autoReadCheck of the NovelSearchPanel reached
 * through the ChapterReader's owner, so the two toggles stay in step.
 */
package com.jalnevia.app;

import android.widget.CompoundButton;

public final class CheckedSyncListener implements CompoundButton.OnCheckedChangeListener {
    public final NovelSearchPanel.ChapterReader owner;

    public CheckedSyncListener(NovelSearchPanel.ChapterReader owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.owner.owner.autoReadCheck.setChecked(isChecked);
    }
}
