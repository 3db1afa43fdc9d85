/*
 * Deletes a given file when the dialog this listener is attached to is cancelled.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.io.File;

public final class DeleteFileOnCancel implements DialogInterface.OnCancelListener {
    public final File file;

    public DeleteFileOnCancel(File file) {
        this.file = file;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // If the file is already gone, delete simply returns false.
        file.delete();
    }
}
