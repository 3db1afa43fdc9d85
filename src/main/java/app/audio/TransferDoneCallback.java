package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import android.widget.CheckBox;

import app.callback.CallbackDispatcher;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockScheduler;
import com.jalnevia.app.ClockSettingsStore;
import com.jalnevia.app.EpisodeDownloadService;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.NovelSearchPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One of the app's merged lambda groups: a Runnable, posted or run at once, that finishes one
 * step chosen by kind with its two captured values:
 * 17 hands an already loaded AccountStore to the listener that asked for it (withInstance),
 * 18 ends a batch download's failed start (EpisodeDownloadService.abortStart) and tells its
 * DownloadCallbacks,
 * 20 starts the hourly announcement once its sound files are ready (ClockSyncTask),
 * 23 ends a clock broadcast that goAsync kept open (JalneviaClockAlarmReceiver's timeout, also run
 * early once the alarm is set), 24 puts the 12-hour checkbox back to the stored setting when the
 * change was not applied, 27 is the reader's 下一章 button.
 */
public final class TransferDoneCallback implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public TransferDoneCallback(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17: {
                // A cached store needs no load, so it goes to the listener as a success.
                ((AccountStore.FailureListener) first).onFailure((AccountStore) second, null);
                return;
            }
            case 18: {
                // A batch download's start failed: the start flag and the preparing state go (so a
                // later 下载 can start), the waiting service stops, and its callback hears the error.
                EpisodeDownloadService.abortStart((EpisodeDownloadService.StartCallback) first, (Throwable) second);
                return;
            }
            case 20: {
                ClockScheduler.AlarmSession session = (ClockScheduler.AlarmSession) first;
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) second;
                // The files were checked on the prepare thread; the session may have been
                // cancelled, signed out or outlived its minute since.
                if (!ClockScheduler.isSessionValid(session) || !ClockScheduler.isSessionFresh(session)
                        || !ClockScheduler.isViewAlive(session)) {
                    ClockScheduler.releaseSession(session, false, true);
                    return;
                }
                AudioManager manager = (AudioManager) session.appContext.getSystemService(Context.AUDIO_SERVICE);
                // Without focus (a call, another app's alarm) nothing is played, and the hour is
                // not marked as announced, so a later trigger may still announce it.
                if (manager == null || !ClockScheduler.requestAudioFocus(manager)) {
                    ClockScheduler.releaseSession(session, false, false);
                    return;
                }
                session.prepared = true;
                // The dispatcher carries the session to PostResultTask when the playlist ends.
                if (!ClockScheduler.clockPlayback.start(session.appContext, new ArrayList<>(files),
                        new CallbackDispatcher(20, session))) {
                    ClockScheduler.releaseSession(session, false, false);
                }
                return;
            }
            case 23: {
                // Runs from the 8 s backstop or from the finished schedule, whichever comes first;
                // the flag lets only the first finish the broadcast.
                if (((AtomicBoolean) first).compareAndSet(false, true)) {
                    ((BroadcastReceiver.PendingResult) second).finish();
                }
                return;
            }
            case 24: {
                MainActivity activity = (MainActivity) first;
                CheckBox checkBox = (CheckBox) second;
                // The click toggled the box before the change was tried; it shows the stored
                // value again, and so does the page's in-memory copy.
                boolean stored = ClockSettingsStore.loadSettings(activity).twelveHour;
                if (activity.clockSettings != null) {
                    activity.clockSettings = activity.clockSettings.withTwelveHour(stored);
                }
                checkBox.setChecked(stored);
                return;
            }
            case 27: {
                // skip checks the bounds against the reader's own chapter list.
                ((NovelSearchPanel.ChapterReader) first).skip(1);
                return;
            }
            default:
                throw new IllegalStateException("TransferDoneCallback kind " + kind);
        }
    }
}
