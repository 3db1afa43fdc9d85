/*
 * Runs one of several MainActivity actions chosen by the integer code fixed at construction, so a
 * single Runnable type can be posted for refreshes, back navigation, launching the xiangqi screen,
 * account checks, layout, playback and reading-record updates. Apart from the shared preferences
 * read when launching the xiangqi screen, each case reads or writes only the activity passed in.
 */
package com.jalnevia.app;

import android.content.Intent;

public final class ActionRunnable2 implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable2(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 9 have their own cases; any other value, including a negative one, falls to
        // the default branch.
        switch (action) {
            case 0:
                activity.refreshContent();
                break;
            case 1:
                activity.onBackPressed();
                break;
            case 2:
                // Both preference reads use the same "subtitle_voice" file in mode 0 (private), so
                // the launched screen gets the quiet-mode flag, speech settings and
                // rate-multiplier index as they stand at this moment.
                activity.startActivity(new Intent(activity, XiangqiUnityActivity.class).putExtra("jalnevia_xiangqi", true)
                        .putExtra("quiet", QuietModeHelper.isQuietModeEnabled(activity))
                        .putExtra("speech_settings", SpeechPrefs.readSettings(activity.getSharedPreferences("subtitle_voice", 0)))
                        .putExtra("speech_rate_multiplier_index",
                                app.core.MediaUtils.readRateMultiplierIndex(activity.getSharedPreferences("subtitle_voice", 0))));
                break;
            case 3:
                // continueFlow runs only when ActivityChecks.canContinue approves the activity;
                // otherwise the action is dropped with no retry.
                if (ActivityChecks.canContinue(activity)) {
                    activity.continueFlow();
                }
                break;
            case 4: {
                MainActivity.Account account = activity.currentAccount;
                // Returns early when there is no account or it is still current; reloadAccountPage
                // further needs screen 4 with section 3 showing.
                if (account == null || activity.isAccountCurrent(account)) return;
                activity.refreshAccount();
                if (activity.currentScreen == 4 && activity.currentSection == 3) {
                    activity.reloadAccountPage();
                }
                break;
            }
            case 5:
                activity.updateLayout();
                break;
            case 6:
                activity.showToast("\u4e0b\u8f7d\u8def\u5f84\u5df2\u4fdd\u5b58\u3002");
                break;
            case 7:
                activity.updatePlayback(false);
                break;
            case 8:
                ReadingRecordSaver.enqueue(activity, null, false, true);
                break;
            case 9:
                activity.refreshState(false);
                break;
            default:
                // pendingRefresh is cleared before refreshNow runs, so the flag already reads
                // false during the refresh.
                activity.pendingRefresh = false;
                activity.refreshNow();
                break;
        }
    }
}
