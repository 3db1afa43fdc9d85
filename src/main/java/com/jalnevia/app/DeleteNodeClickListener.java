/*
 * Confirms deletion of a program node from a dialog. On click it checks, in order, that the voice
 * account and displayed item still match the dialog's context, that the API session is valid, and
 * that no delete is in progress; the first failing check becomes the message. Otherwise it
 * prepares the delete, increments the activity's request id, sets voiceBusDeleting and starts
 * DeleteNodeTask on the thread pool.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;

public final class DeleteNodeClickListener implements DialogInterface.OnClickListener {
    public final DeleteDialogContext outerListener;
    public final AudioService.ProgramDetail node;
    public DeleteNodeClickListener(DeleteDialogContext outerListener, AudioService.ProgramDetail node) {
        this.outerListener = outerListener;
        this.node = node;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final DeleteDialogContext request = outerListener;
        MainActivity owner = request.activity;
        AudioService.ProgramDetail target = node;
        VBusAccountHelper.AccountSession session = owner.currentVoiceAccount();
        String message;
        if (session == null || !request.account.uid.equals(session.uid) || !owner.isShowingItem(request.item)) {
            message = "声音巴士账号或页面已变更，未执行删除。";
        } else if (!owner.voiceBusApi.hasValidSession()) {
            message = "声音巴士登录会话已失效，请退出后重新登录再删除。";
        } else if (owner.voiceBusDeleting) {
            message = "声音巴士删除操作正在处理，请稍候。";
        } else {
            ProgramDeleteHelper.PreparedDelete prepared;
            try {
                // If preparation throws, its message is shown and voiceBusDeleting and the request
                // id are left unchanged.
                prepared = ProgramDeleteHelper.prepareDelete(request.plan, target, session.token);
            } catch (RuntimeException e) {
                owner.showMessage(MainActivity.textOrDefault(e.getMessage(), "节目删除无法安全准备"));
                return;
            }
            // The incremented id is handed to the task together with the prepared delete and the
            // session.
            int nextRequest = ++owner.voiceBusDeleteRequestId;
            owner.voiceBusDeleting = true;
            owner.showMessage("正在删除节目");
            new DeleteNodeTask(owner, prepared, session, nextRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        owner.showMessage(message);
    }
}
