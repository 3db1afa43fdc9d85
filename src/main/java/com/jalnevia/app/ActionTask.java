package com.jalnevia.app;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * Kind 3 (ClockTimerHelper.requestStart, the request slot that may prompt): once the timer store
 * is loaded, asks whether to stop the run given by runKey (any run when it is empty). 停止 ends
 * that run only, keeping its record (MainActivity.stopTimerRun), then runs action so the clock page
 * shows the change; 继续计时 changes nothing. The dialog is kept in ClockTimerHelper.dialogRef, so a
 * second request does not open another while it is shown.
 */
public final class ActionTask implements ClockTimerHelper.RequestCallback {
    public final int kind;
    public final MainActivity activity;
    public final String runKey;
    public final ClockRunnable action;

    public ActionTask(MainActivity activity, String runKey, ClockRunnable action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.runKey = runKey == null ? "" : runKey;
        this.action = action;
    }

    @Override
    public void onReady(AccountStore store) {
        ClockTimerData.RunningTimer current = store.getRecord();
        // The run asked about has ended meanwhile, or another one runs now: there is nothing to stop.
        if (current == null || !runKey.isEmpty() && !runKey.equals(current.id)) {
            activity.showMessage("计时已结束。");
            return;
        }
        String runId = current.id;
        String owner = store.ownerId;
        // The login and session the question is asked for; a stop confirmed after a change is refused.
        long generation = SessionManager.generation;
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "停止计时";
        builder.message = "确定停止“" + current.project.name + "”的计时吗？计时记录会保留。";
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "停止", (dialog, which) -> {
            activity.stopTimerRun(runId, owner, generation);
            if (action != null) action.run();
        });
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "继续计时", null);
        AppDialog dialog = new AppDialog(builder);
        ClockTimerHelper.dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }
}
