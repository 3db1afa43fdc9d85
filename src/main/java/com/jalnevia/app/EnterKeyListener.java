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
        // Submits once per press, on the key-down, for the IME Go action or an Enter key; a null
        // event counts only through the Go action.
        if (id == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) MainActivity.handleEditorSubmit(activity);
            return true;
        }
        return false;
    }
}
