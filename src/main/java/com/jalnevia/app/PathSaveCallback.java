package com.jalnevia.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * The end of a download-folder save (ClickHandler kind 0): DispatchTask2 hands it the failure, or
 * null once the path is stored, on the UI thread and only while the dialog is still on top. It
 * clears starting and gives the inputs back; a saved path closes the dialog and runs the action
 * that was waiting for a folder, a failure stays in the dialog so the user can correct the path.
 */
public final class PathSaveCallback implements Consumer<Exception> {
    public final boolean[] starting;
    public final Button confirmButton;
    public final EditText pathInput;
    public final Button cancelButton;
    public final boolean[] saved;
    public final AppDialog dialog;
    public final Runnable onSaved;
    public final TextView statusText;

    public PathSaveCallback(boolean[] starting, Button confirmButton, EditText pathInput, Button cancelButton,
            boolean[] saved, AppDialog dialog, Runnable onSaved, TextView statusText) {
        this.starting = starting;
        this.confirmButton = confirmButton;
        this.pathInput = pathInput;
        this.cancelButton = cancelButton;
        this.saved = saved;
        this.dialog = dialog;
        this.onSaved = onSaved;
        this.statusText = statusText;
    }

    @Override
    public final void accept(Exception error) {
        starting[0] = false;
        confirmButton.setEnabled(true);
        pathInput.setEnabled(true);
        cancelButton.setEnabled(true);
        if (error != null) {
            TextSetter.setTextIfChanged(statusText, MainActivity.orDefault(error.getMessage(), "路径保存失败，请检查后重试。"));
            return;
        }
        // Marked before the dialog closes, so its dismiss handling sees a finished save.
        saved[0] = true;
        dialog.dismiss();
        if (onSaved != null) onSaved.run();
    }
}
