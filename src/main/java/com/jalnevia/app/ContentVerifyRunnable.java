/*
 * Mode 0 shows the text as a verification result on the activity. Any other mode sends the text to
 * the app's own content provider through a "verify" call whose authority is built from the package
 * name, discarding the returned bundle and any runtime exception.
 */
package com.jalnevia.app;

import android.net.Uri;

public final class ContentVerifyRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;
    public ContentVerifyRunnable(int mode, MainActivity activity, String text) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }
    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        MainActivity activity = this.activity;
        switch (mode) {
case 0:
activity.showVerifyResult(text);
return;
default:
try {
    activity.getContentResolver().call(Uri.parse("content://" + activity.getPackageName() + ".doudizhu.auth"), "verify", text, null);
}
catch (RuntimeException runtimeException) {
    // a failed verification call is ignored
}
        }
    }
}
