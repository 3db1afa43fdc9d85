/*
 * Adapts one of two activity option lists to a selection callback, chosen by accountMode. Account
 * mode matches against the speed label of the custom speed; the other mode matches against the
 * current loop mode. Each call reads optionValues afresh, so the count, the selection and the
 * applied choice all reflect the list at call time.
 */
package com.jalnevia.app;

public final class SelectableItemsModel implements MainActivity.SelectionCallback {
    public final MainActivity activity;
    public final boolean accountMode;

    public SelectableItemsModel(MainActivity activity, boolean accountMode) {
        this.activity = activity;
        this.accountMode = accountMode;
    }

    @Override
    public final int getItemCount() {
        return this.activity.optionValues(this.accountMode).length;
    }

    @Override
    public final int getSelectedIndex() {
        java.lang.String[] options = this.activity.optionValues(this.accountMode);
        java.lang.String selected = this.accountMode ? MainActivity.speedLabel(this.activity.getCustomSpeed()) : this.activity.currentLoopMode();
        return app.util.MediaUtils.indexOfString(options, selected);
    }

    @Override
    public final void onItemSelected(int index) {
        java.lang.String[] options = this.activity.optionValues(this.accountMode);
        if (index < 0 || index >= options.length) return;
        if (this.accountMode) MainActivity.applyAccountOption(this.activity, options[index], true);
        else this.activity.applyOption(options[index], true);
    }
}
