package app.callbacks;

import android.content.Context;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.TimerPage;

import java.util.function.BooleanSupplier;

/**
 * Saves which timer action a shortcut runs: key is the shortcut ("shake", "volume_up",
 * "volume_down") and action its choice in ClockTimerHelper.statusMessages (0 none, 1 choose a
 * project and start, 2 stop and keep the record, 3 speak the remaining time). TimerPage.save runs
 * it off the main thread; ClockTimerHelper.readIntPref reads the same preferences back.
 */
public final class TimerControlAction implements AccountStore.StateGuard {
    public final TimerPage page;
    public final String key;
    public final int action;

    public TimerControlAction(TimerPage page, String key, int action) {
        this.page = page;
        this.key = key;
        this.action = action;
    }

    @Override
    public final void edit2(BooleanSupplier stillActive) {
        // Only the four listed actions exist; anything else would read back as 0 anyway.
        if (action < 0 || action > 3) throw new IllegalArgumentException("计时快捷操作无效。");
        // A page that was left or an account that changed keeps its old setting.
        AccountStore.ensureActive(stillActive);
        Context context = page.activity.getApplicationContext();
        // commit is synchronous, so a failed write is reported instead of being lost.
        if (!context.getSharedPreferences("clock_timer_controls", Context.MODE_PRIVATE).edit()
                .putInt(key, action).commit()) {
            throw new IllegalStateException("快捷操作保存失败，请检查存储后重试。");
        }
        // The clock service registers the shake sensor only while a shortcut uses it, so it
        // reconciles with the new setting.
        JalneviaClockService.postRefresh(context);
    }
}
