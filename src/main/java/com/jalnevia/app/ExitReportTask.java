package com.jalnevia.app;

import android.net.Uri;
import android.os.Bundle;

/**
 * Work the Dou Dizhu screen hands to the access provider's request executor, by kind:
 * 0 tells the host that the table was left, so the access token stops counting as in play.
 */
public final class ExitReportTask implements Runnable {
    public final int kind;
    public final DoudizhuUnityActivity activity;
    public final String token;

    public ExitReportTask(int kind, DoudizhuUnityActivity activity, String token) {
        this.kind = kind;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // The same provider call the screen uses for "check" and "activity"; the
                    // answer is not needed, the activity is already on its way out.
                    activity.getContentResolver().call(Uri.parse("content://" + activity.getPackageName() + ".doudizhu.auth"), "exit", token, (Bundle) null);
                } catch (Exception ignored) {
                    // An unreachable host lets the token run out by its own deadline.
                }
                return;
            default:
                throw new IllegalStateException("ExitReportTask kind " + kind);
        }
    }
}
