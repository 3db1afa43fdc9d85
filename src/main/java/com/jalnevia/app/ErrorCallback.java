package com.jalnevia.app;

import android.view.View;
import android.widget.Button;

/**
 * What a novel catalogue load does when it fails, by kind: the button it hid while loading comes
 * back, so the user can try again. Kind 0 is CatalogLoadTask's 目录 load, kind 1 the restore of a
 * saved chapter list (SongListLoadCallback); both hand in the same button.
 */
public final class ErrorCallback implements Runnable {
    public final int kind;
    public final Button button;

    public ErrorCallback(int kind, Button button) {
        if (kind != 0 && kind != 1) throw new IllegalArgumentException("ErrorCallback kind " + kind);
        this.kind = kind;
        this.button = button;
    }

    @Override
    public final void run() {
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
    }
}
