/*
 * A switch listener with two uses, chosen by constructor. Kind 0 clears the remembered login when
 * the switch is turned off and reports a failed clear. The other kind saves the auto_read
 * preference and stops the current chapter reader when auto-read is switched off.
 */
package com.jalnevia.app;

import android.widget.CompoundButton;

public final class CheckedChangeListener2 implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a RememberedLoginStore for kind 0 or a NovelSearchPanel for the other kind; the cast
     * in onCheckedChanged must match.
     */
    public final Object data;

        public CheckedChangeListener2(MainActivity a, RememberedLoginStore store) {
            this.kind = 0;
            this.activity = a;
            this.data = store;
        }
        public CheckedChangeListener2(NovelSearchPanel p, MainActivity a) {
            this.kind = 1;
            this.data = p;
            this.activity = a;
        }

                @Override
                public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        switch (kind) {
            case 0: {
                RememberedLoginStore store = (RememberedLoginStore) data;
                MainActivity a = activity;
                            // Turning the switch on does nothing here. The dialog appears only
                            // when the switch is turned off and clearLogin returns false.
                            if (!checked && !store.clearLogin()) {
                                a.showMessageDialog("记住密码", "清除已保存的密码失败，请重试。");
                            }
                break;
            }
            default: {
                NovelSearchPanel p = (NovelSearchPanel) data;
                MainActivity a = activity;
                // The preference is written for both on and off, in private mode; apply commits in
                // the background without blocking the click.
                a.getSharedPreferences("novel_reader", 0)
                                    .edit().putBoolean("auto_read", checked).apply();
                            // The session is read at change time; null means nothing to stop, and
                            // turning the switch on does not start reading.
                            NovelSearchPanel.ChapterReader rs = p.readerSession;
                            if (!checked && rs != null) {
                                rs.stopReading();
                            }
                break;
            }
                    }
                }
}
