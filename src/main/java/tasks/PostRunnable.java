package tasks;

import android.widget.TextView;

import com.jalnevia.app.TextSetter;

/**
 * Runs after a finished VIP转移 (kind 25, the only one): the source account's membership has
 * moved, so the user page that opened the form says so and reloads the user (onChanged).
 */
public final class PostRunnable implements Runnable {
    public final Runnable onChanged;
    public final TextView status;
    public final int kind;

    public PostRunnable(Runnable onChanged, TextView status, int kind) {
        this.onChanged = onChanged;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TextSetter.setTextIfChanged(status, "VIP已转移，用户信息已更新。");
        if (onChanged != null) onChanged.run();
    }
}
