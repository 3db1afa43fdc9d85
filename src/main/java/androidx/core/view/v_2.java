package androidx.core.view;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.callbacks.FlowCallback;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.CloudFilesActivityController;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.ListPanel;
import com.jalnevia.app.PermissionPanel;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.TimerPage;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

import util.memoize.Supplier2;

/**
 * One of the app's merged lambda groups with one captured value, b_4; the kind picks what the
 * instance does and what b_4 holds:
 * 0 looks up the AudioManager of the context b_4; 11 rolls back the timer start whose id is in
 * the slot b_4; 12 pauses or resumes the running timer of the TimerPage b_4; 13 speaks the
 * remaining time through the TimerController b_4; 14 closes the timer session b_4 that a reboot
 * interrupted; 15 lists the cloud files of the controller b_4; 16 shows the speech engine's
 * messages on the activity b_4; 17 asks the clock service to reconcile once the store of the
 * context b_4 is loaded; 19 applies the lucky-draw status to the ListPanel b_4; 20 reports the
 * exact-alarm permission for the PermissionPanel b_4; 22 carries the PackageManager b_4 that reads
 * update archives.
 */
public final class v_2 implements Supplier2, AccountStore.StateEditor, TimerPage.Job,
        AccountStore.FailureListener, CloudFilesActivityController.Task, SpeechEngine.MessageListener,
        ListPanel.ResultCallback, PermissionPanel.StatusSource {
    public final int a;
    public final Object b_4;

    public v_2(int i, Object obj) {
        a = i;
        b_4 = obj;
    }

    /**
     * Kind 0: looked up on first use only, through Memoizers.
     */
    @Override
    public Object supply() {
        return (AudioManager) ((Context) b_4).getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void edit3(ClockTimerData state) {
        ClockTimerData.RunningTimer run = state.run;
        switch (a) {
            case 11: {
                // The service could not take over the timer just started, so that start is undone
                // without a history entry: it never ran. A timer with another id is left alone.
                String[] startedId = (String[]) b_4;
                if (run != null && run.id.equals(startedId[0])) state.run = null;
                return;
            }
            case 12: {
                // Kind 12 edits through run() below: pausing banks the elapsed time, resuming
                // starts a new anchor, so the paused span is not counted.
                if (run == null) throw new IllegalStateException("当前没有进行中的计时。");
                long now = SystemClock.elapsedRealtime();
                if (run.paused) {
                    run.anchorMillis = now;
                    run.paused = false;
                } else {
                    run.accumulatedMillis = run.elapsedMillis(now);
                    run.checkpointAt = run.accumulatedMillis;
                    run.paused = true;
                }
                return;
            }
            default: {
                // Kind 14: the elapsed clock restarted with the reboot, so the time since the
                // anchor is lost; the session is frozen at its last checkpoint and recorded as
                // interrupted, as a migration does.
                ClockTimerData.RunningTimer session = (ClockTimerData.RunningTimer) b_4;
                if (run == null || !run.id.equals(session.id)) return;
                run.accumulatedMillis = run.checkpointAt;
                run.paused = true;
                state.recordHistory(0L, System.currentTimeMillis(), "中断");
                return;
            }
        }
    }

    /**
     * Kind 12: the page's pause button; the store applies the edit3 case above.
     */
    @Override
    public void run() {
        TimerPage page = (TimerPage) b_4;
        // Saved like the page's other edits: off the main thread, behind the page's saving state,
        // and only for the account the page was built for. The running clock service reads the
        // new state on its next tick.
        page.save(new FlowCallback(page.requireData(), this, 3), new ai.onnxruntime.providers.a_2(9),
                page.statusView, null);
    }

    @Override
    public void onFailure(AccountStore store, Exception error) {
        switch (a) {
            case 13: {
                TimerController controller = (TimerController) b_4;
                if (error instanceof CancellationException) return;
                if (error != null) {
                    controller.requestPlayback("计时操作失败，请重试。", null);
                    return;
                }
                controller.requestPlayback(
                        ClockTimerData.remainingText(store.getRecord(), SystemClock.elapsedRealtime()), null);
                return;
            }
            default: {
                // Kind 17: the store is loaded now, so the service finds it cached when it
                // reconciles its alarms, shake sensor and notification.
                Context context = (Context) b_4;
                if (error != null) {
                    if (!(error instanceof CancellationException)) Log.w("JalneviaClock", "Clock store load failed", error);
                    return;
                }
                JalneviaClockService.startServiceSafely(context,
                        new Intent(context, JalneviaClockService.class).setAction("com.jalnevia.app.clock.RECONCILE"));
                return;
            }
        }
    }

    /**
     * Kind 15: the first load of the cloud file list when the page opens.
     */
    @Override
    public JSONObject execute() {
        return ((CloudFilesActivityController) b_4).listFiles();
    }

    /**
     * Kind 16: the game has no status line, so the message goes through the app's message path.
     */
    @Override
    public void onMessage(String message) {
        TextSetter.showMessage((Context) b_4, message);
    }

    /**
     * Kind 19: the answer to refreshStatus. A new status also reloads the record list.
     */
    @Override
    public void onResult(JSONObject status) throws IOException, JSONException {
        ListPanel panel = (ListPanel) b_4;
        panel.applyStatus(status);
        panel.loading = false;
        panel.updateButtons();
        panel.loadRecords(false);
    }

    /**
     * Kind 20: exact alarms need a grant from Android 12 on.
     */
    @Override
    public String get() {
        if (Build.VERSION.SDK_INT < 31) return "无需单独授权";
        AlarmManager manager = (AlarmManager) ((PermissionPanel) b_4).activity.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms() ? "已允许" : "未允许";
    }
}
