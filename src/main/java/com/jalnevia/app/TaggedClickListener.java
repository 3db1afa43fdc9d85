/*
 * Handles a click by switching on the id given at construction and casting receiver and argument
 * to the types that branch expects. Id 0 shows a source list from a JSON array, 1 dismisses a
 * dialog and then notifies the activity, 2 opens the system document picker for an upload, and any
 * other id syncs the favorites panel.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

// Click listener shared by several screens; id selects the action.
public final class TaggedClickListener implements View.OnClickListener {
    public final int id;
    public final Object receiver;
    public final Object argument;

    public TaggedClickListener(Object receiver, Object argument, int id) {
        this.id = id;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * A receiver or argument of the wrong type for the id throws ClassCastException inside the
     * click callback.
     */
    @Override public final void onClick(View v) {
        switch (id) {
            case 0:
                ((AiChatPage) receiver).helper.showSources("正文链接", (JSONArray) argument, v);
                return;
            case 1: {
                AppDialog dialog = (AppDialog) receiver;
                MainActivity activity = (MainActivity) argument;
                String[] values = ClockTimerHelper.statusMessages;
                // Dismisses first, so afterDialogDismiss runs with the dialog already closed.
                dialog.dismiss();
                activity.afterDialogDismiss();
                return;
            }
            case 2: {
                CloudFilesActivityController controller = (CloudFilesActivityController) receiver;
                MainActivity activity = (MainActivity) argument;
                // The click does nothing while the controller is busy, unusable or not allowed to
                // upload.
                if (controller.busy || !controller.isUsable() || !controller.canUpload) {
                    return;
                }
                try {
                    // The controller is stored as the pending picker before launch and cleared if
                    // the launch throws, so no stale entry remains; any failure only shows the
                    // hint.
                    activity.pendingFilePicker = controller;
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE),
                                7307);
                    } catch (RuntimeException launchFailure) {
                        activity.pendingFilePicker = null;
                        throw launchFailure;
                    }
                } catch (Exception ignored) {
                    TextSetter.setTextIfChanged(controller.hintText,
                            "无法打开文件选择器。");
                }
                return;
            }
            default:
                FavoritesPanel favoritesPanel = (FavoritesPanel) receiver;
                FavoritesPanel.FavoritesState state = (FavoritesPanel.FavoritesState) argument;
                // Passes the panel's pending action only when the state's type equals the selected
                // type, and null otherwise.
                favoritesPanel.sync(state.type == favoritesPanel.selectedType
                        ? favoritesPanel.pendingAction : null);
        }
    }
}
