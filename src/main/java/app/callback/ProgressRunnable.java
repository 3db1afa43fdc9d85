package app.callback;

import com.jalnevia.app.CloudFilesActivityController;

/**
 * Kind 2 shows how far a 直链工具 upload has come (posted only when the percent changes). The
 * status line is set quietly: announcing every percent would drown the screen reader; the result
 * of the upload is announced when it ends.
 */
public final class ProgressRunnable implements Runnable {
    public final int percent;
    public final int kind;
    public final Object owner;

    public ProgressRunnable(int percent, int kind, Object owner) {
        if (kind != 2) throw new IllegalArgumentException("ProgressRunnable kind " + kind);
        this.percent = percent;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        CloudFilesActivityController controller = (CloudFilesActivityController) owner;
        // A progress post that arrives after the upload ended would overwrite the new status.
        if (!controller.busy || !controller.isUsable()) return;
        controller.statusText.setText("正在上传：" + percent + "%");
    }
}
