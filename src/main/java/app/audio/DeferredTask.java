/*
 * Runnable that dispatches on kind to one of several targets held in payload, passing arg along.
 * Kind 2 finishes a timer sound generation. Kind 3 opens the system document picker for an audio
 * file for slot arg. Any kind from 4 up starts the speech engine for arg if arg is still current.
 */
package app.audio;

import android.content.Intent;

import com.jalnevia.app.SpeechTask;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.TimerSoundPlayer;

public final class DeferredTask implements Runnable {
    public final int arg;
    public final int kind;
    public final Object payload;

    public DeferredTask(int arg, int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int taskKind = this.kind;
        int taskArg = this.arg;
        Object taskPayload = this.payload;
        switch (taskKind) {
            case 0:
            case 1:
                ai.onnxruntime.a_2.m(taskPayload);
                throw null;
            case 2:
                ((TimerSoundPlayer) taskPayload).finishGeneration(taskArg);
                return;
            case 3:
                TimerPage timerPage = (TimerPage) taskPayload;
                // A non-negative selectedIndex means a picker is already pending, so a second one
                // is not opened.
                if (timerPage.selectedIndex < 0) {
                    try {
                        timerPage.pendingData = timerPage.requireData();
                        timerPage.dialogLayout = timerPage.rootLayout;
                        timerPage.dialogText = timerPage.statusView;
                        timerPage.previousAccount = timerPage.account + ":" + timerPage.accountTime;
                        // These values are saved before the launch so they are already in place
                        // when the picker's result comes back.
                        timerPage.selectedIndex = taskArg;
                        timerPage.slotIndex = timerPage.soundStates.incrementAndGet(taskArg);
                        timerPage.activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("audio/*").addCategory("android.intent.category.OPENABLE"), 7431);
                        return;
                    } catch (Exception e) {
                        // Resetting to -1 lets a later tap try again, and the status view shows
                        // the error text.
                        timerPage.selectedIndex = -1;
                        timerPage.statusView.setText("无法打开音效文件选择器。");
                        return;
                    }
                }
                return;
            default:
                SpeechEngine subtitleSpeaker = (SpeechEngine) taskPayload;
                SpeechEngine.SpeechHost speechHost = SpeechEngine.defaultHost;
                // A stale arg that no longer matches the engine's current one is ignored.
                if (subtitleSpeaker.isCurrent(taskArg)) {
                    subtitleSpeaker.initEngine(new SpeechTask(subtitleSpeaker, taskArg, 1));
                    return;
                }
                return;
        }
    }
}
