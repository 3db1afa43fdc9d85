package app.core;

import android.widget.TextView;

import com.jalnevia.app.ActivityAliveCheck;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.CountdownModeJob;
import com.jalnevia.app.DateRanges;
import com.jalnevia.app.IntConsumerClickListener;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.MediaCuePlayer;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.TimerAlertUtil;
import com.jalnevia.app.TimerPage;

import java.util.function.IntConsumer;

/**
 * One of the app's merged lambda groups: a Runnable whose kind picks what it does with target and
 * arg. 15, 16 and 19 are buttons of the timer page that open a picker (统计范围, 正计时/倒计时,
 * 提醒方式); 20 ends the lottery sound that never finished; 26 reports a downloaded AI audio on
 * the screen; 28 keeps a text view's spoken text naming the control it explains.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public TimeoutTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 15: {
                // The choice goes to StatsRangeSelector, which stores it and refreshes the stats.
                showPicker((TimerPage) target, "统计范围", DateRanges.LABELS, (IntConsumer) arg);
                return;
            }
            case 16: {
                TimerPage page = (TimerPage) target;
                ActivityAliveCheck guard = (ActivityAliveCheck) arg;
                // Same effect as choosing on the button with the volume keys (bindSelection): the
                // page checks the account, a running timer and a save in flight.
                showPicker(page, "计时方式", new String[]{"正计时", "倒计时"}, index -> {
                    if (guard.getAsBoolean()) page.runGuarded(new CountdownModeJob(page, index == 1));
                });
                return;
            }
            case 19: {
                // Indexes follow TimerAlertUtil.alertOrder; SelectionHandler saves the mode.
                showPicker((TimerPage) target, "计时提醒方式", TimerAlertUtil.alertLabels, (IntConsumer) arg);
                return;
            }
            case 20: {
                MediaCuePlayer cue = (MediaCuePlayer) target;
                // Only the sound this task was made for: a newer sound has its own timeout.
                if (cue.pendingTimeout != this) return;
                // Ended like a finished sound, so the draw waiting for it still goes on.
                cue.stopAndRelease();
                ((Runnable) arg).run();
                return;
            }
            case 26: {
                MainActivity activity = (MainActivity) target;
                AudioTaskController controller = (AudioTaskController) arg;
                // VideoLoadCallback stored the file; a page that was left meanwhile says nothing.
                if (!activity.isAudioControllerActive(controller) || controller.cacheFile == null) return;
                TextSetter.setTextIfChanged(controller.statusView, "音频已保存：" + controller.cacheFile.getAbsolutePath());
                return;
            }
            case 28: {
                TextView view = (TextView) target;
                String shown = view.getText().toString();
                String name = (String) arg;
                // The explanation is read with the name of its control, so it makes sense when a
                // screen reader reaches it on its own. Empty text, or text that already starts
                // with the name (a plain field label), is read as it is.
                view.setContentDescription(shown.isEmpty() || shown.startsWith(name) ? null : name + "：" + shown);
                return;
            }
            default:
                throw new IllegalStateException("TimeoutTask kind " + kind);
        }
    }

    /** A list of choices; the dialog closes on a click and hands the index on. */
    public static void showPicker(TimerPage page, String title, String[] items, IntConsumer onChoice) {
        AppDialog.Builder builder = new AppDialog.Builder(page.activity);
        builder.title = title;
        builder.items = items;
        builder.clickListener = new IntConsumerClickListener(onChoice, 1);
        builder.show();
    }
}
