/*
 * Deletes the file given at construction when the dialog button this listener is attached to is
 * clicked; the button index passed to onClick plays no part.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.io.File;

public final class CancelDeleteListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final File file;

    public CancelDeleteListener(File file, int i) {
        mode = i;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: file.delete(); break;
            default: file.delete(); break;
        }
    }
}
