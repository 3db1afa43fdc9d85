/*
 * Handles a choice from a subtitle options dialog by its index. Indexes 3 and 4 copy the title and
 * subtitle or open the payload straight away. Any other index first goes through ensureReady,
 * which receives a TaskRunnable built from this listener, the dialog and the index, and stops if
 * ensureReady returns false. Index 0 applies the option at position, 1 clears it, and 2 toggles or
 * reports subtitle recognition on the ScanSession captured at construction.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.core.PrefsSaveTask;
import app.callback.TaskRunnable;

import org.json.JSONObject;

public final class SubtitleOptionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String title;
    public final String subtitle;
    public final JSONObject payload;
    public final int position;
    public final ScanSession subtitles;
    public final boolean enabled;

    public SubtitleOptionClickListener(MainActivity activity, String title, String subtitle, JSONObject payload, int position, ScanSession scanSession, boolean enabled) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.payload = payload;
        this.position = position;
        this.subtitles = scanSession;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        if (i == 3) {
            MainActivity mainActivity = activity;
            String trackTitle = title;
            String trackSubtitle = subtitle;
            String tag = MainActivity.TAG;
            mainActivity.copyToClipboard(trackTitle, trackSubtitle, null);
            return;
        }
        if (i == 4) {
            MainActivity mainActivity = activity;
            JSONObject jsonObject = payload;
            String tag = MainActivity.TAG;
            mainActivity.openPayload(jsonObject);
            return;
        }
        TaskRunnable retry = new TaskRunnable(this, dialogInterface, i, 6);
        String tag = MainActivity.TAG;
        if (!activity.ensureReady(retry, null)) {
            return;
        }
        if (i == 0) {
            MainActivity.applySubtitleOption(activity, position);
        } else if (i == 1) {
            MainActivity.clearSubtitleOption(activity);
        } else if (i == 2) {
            ScanSession scanSession = subtitles;
            // Index 2 acts only while the captured session is still the activity's current
            // scanSession, so a replaced or null session makes the click do nothing.
            if (scanSession != null && scanSession == activity.scanSession) {
                if (enabled) {
                    // A toggle while the session is loading or saving does nothing.
                    if (!scanSession.loading && !scanSession.saving) {
                        if (!scanSession.ready) {
                            // A session that is not ready starts loading, and the user is asked to
                            // try again instead of toggling against unread settings.
                            scanSession.start();
                            ((MainActivity.SubtitleHost) scanSession.callback).showMessage("字幕识别设置正在读取，请稍候再试。");
                        } else {
                            boolean wasEnabled = scanSession.subtitleEnabled;
                            SharedPreferences sharedPreferences = scanSession.prefs;
                            // saving is set before the task is queued, so another tap before the
                            // save finishes lands in the ignored case above.
                            scanSession.saving = true;
                            // PrefsSaveTask receives the inverted value and the previous one, and
                            // runs on ScanSession.executor.
                            ScanSession.executor.execute(new PrefsSaveTask(scanSession, sharedPreferences, !wasEnabled, wasEnabled, 1));
                        }
                    }
                } else if (!scanSession.loading) {
                    // When toggling is not enabled, a ready session only reports its state,
                    // checking for an ongoing save first and then whether recognition is on or
                    // off.
                    if (!scanSession.ready) {
                        scanSession.start();
                    } else {
                        MainActivity.SubtitleHost statusListener = (MainActivity.SubtitleHost) scanSession.callback;
                        String message = scanSession.saving ? "字幕设置正在保存，请稍候。" : scanSession.subtitleEnabled ? "字幕识别当前已开启。" : "字幕识别当前已关闭。";
                        statusListener.showMessage(message);
                    }
                }
            }
        }
    }
}
