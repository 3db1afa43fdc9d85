package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EnterKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // Submits on the IME Go action or on an Enter key event; a null event counts only through
        // the Go action.
        if (id == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            MainActivity.handleEditorSubmit(activity); return true;
        }
        return false;
    }
}
