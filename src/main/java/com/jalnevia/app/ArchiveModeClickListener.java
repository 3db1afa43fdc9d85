/*
 * Opens a dialog listing the given names so the user can choose how song downloads are archived.
 * The dialog's item clicks go to a ButtonChoiceListener built from the shared indices array, the
 * callback and the button. Once the dialog is shown, its list scrolls to the entry held in
 * indices[0].
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;

import app.callback.ActionRunnable2;

public final class ArchiveModeClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final String[] names;

    public final int[] indices;

    public final Runnable onSelect;

    public final Button button;

    public ArchiveModeClickListener(MainActivity activity, String[] names,
            int[] indices, ActionRunnable2 onSelect, Button button) {
        this.activity = activity;
        this.names = names;
        this.indices = indices;
        this.onSelect = onSelect;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        activity.getClass();
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "歌曲下载归档方式";
        Runnable callback = this.onSelect;
        Button btn = this.button;
        int[] indices = this.indices;
        ButtonChoiceListener listener =
                new ButtonChoiceListener(indices, callback, btn, 1);
        builder.items = this.names;
        builder.clickListener = listener;
        // With a null listener, the cancel button is given no action of its own.
        builder.setButton(-2, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.show();
        // This runs after show() and scrolls the list to the position stored in indices[0]; an
        // empty indices array would throw here.
        dialog.listView.setSelection(indices[0]);
    }
}
