package app.core;

import com.jalnevia.app.CloudFilesActivityController;
import com.jalnevia.app.TextSetter;

import org.json.JSONObject;

/**
 * Kind 20 runs one task of the 直链工具 (CloudFilesActivityController.runTask) on its executor:
 * every task answers the file list as it stands afterwards, which is shown once back on the main
 * thread; a failure shows its message instead. Either way the controller is idle again and its
 * buttons come back.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final Object task;
    public final int kind;

    public TaskRunnable(Object target, Object task, int kind) {
        if (kind != 20) throw new IllegalArgumentException("TaskRunnable kind " + kind);
        this.target = target;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final CloudFilesActivityController owner = (CloudFilesActivityController) target;
        JSONObject result = null;
        Throwable failure = null;
        try {
            result = ((CloudFilesActivityController.Task) task).execute();
        } catch (Throwable t) {
            // request() rethrows checked exceptions unwrapped, so anything may arrive here.
            failure = t;
        }
        final JSONObject list = result;
        final Throwable error = failure;
        owner.handler.post(() -> {
            owner.busy = false;
            owner.connection = null;
            owner.cancelButton.setVisibility(android.view.View.GONE);
            owner.refreshButton.setEnabled(true);
            if (!owner.isUsable()) return;
            String message = null;
            if (error != null) {
                message = error.getMessage() == null || error.getMessage().isEmpty()
                        ? "直链操作失败，请重试。" : error.getMessage();
            } else {
                try {
                    owner.updateList(list);
                } catch (Exception e) {
                    message = "直链服务返回的文件列表无效，请刷新重试。";
                }
            }
            // Uploading stays off unless the last good list allowed it.
            owner.uploadButton.setEnabled(owner.canUpload);
            if (message != null) TextSetter.setTextIfChanged(owner.hintText, message);
        });
    }
}
