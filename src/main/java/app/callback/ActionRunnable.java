/*
 * Packs one deferred action into a Runnable: the constructor stores a kind number and three
 * untyped operands, and run() switches on the kind, casts the operands to the types that branch
 * expects and performs one step. The branches forward load events, release an audio track and
 * notify its listeners, dispatch a video format change, and show or dismiss dialogs. Others guard
 * timer, player and service callbacks against stale owners, report a background edit's outcome, or
 * refresh a playback-mode label. The creator must pair each kind with operands of the matching
 * types, because a mismatch throws ClassCastException on whichever thread runs the action.
 */
package app.callback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.audio.AudioOutput;
import app.audio.DelayedTask;
import app.core.ListenerSet;
import app.core.PlatformInfo;
import app.event.EventRunnable;
import app.event.EventTask;
import app.player.TrackFormat;
import app.source.LoadData;
import app.source.MediaSource;
import app.video.VideoEvents;

import com.jalnevia.app.SessionManager;
import com.jalnevia.app.AccountSessions;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.ClockTimerHelper;
import com.jalnevia.app.IntConsumerClickListener;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PlaybackKeepAliveService;
import com.jalnevia.app.SongRecognitionActivity;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.BetaUpdater;
import com.jalnevia.app.VideoPlaybackMode;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case, including 10, falls to the
     * default branch that refreshes the video playback-mode label.
     */
    public final int kind;
    /**
     * Runtime types depend on kind: target is usually the object acted on, and the two args carry
     * its inputs.
     */
    public final Object target, arg1, arg2;

    public ActionRunnable(Object target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SourceList.Forwarder forwarder = (SourceList.Forwarder) this.target;
                Pair pair = (Pair) this.arg1;
                LoadData loadData = (LoadData) this.arg2;
                // The pair is unpacked as (window index, period id) and passed to the owner's
                // event sink together with the load data.
                forwarder.owner.eventSink.onLoadData((Integer) pair.first, (MediaSource.PeriodId) pair.second, loadData);
                return;
            }
            case 1: {
                AudioTrack audioTrack = (AudioTrack) this.target;
                Handler handler2 = (Handler) this.arg1;
                ListenerSet listenerSet = (ListenerSet) this.arg2;
                Object obj2 = AudioOutput.releaseLock;
                // Whatever the outcome, notify the owner thread if it still runs and drop the
                // shared release executor once no release is pending.
                try {
                    // flush discards audio still queued in the track before release frees it.
                    audioTrack.flush();
                    audioTrack.release();
                } catch (Throwable th) {
                    // The listener notice is posted only while the handler's looper thread is
                    // alive; the failure path posts EventTask kind 3, while the success path below
                    // posts EventRunnable kind 5.
                    if (handler2.getLooper().getThread().isAlive()) {
                        handler2.post(new EventTask(3, listenerSet));
                    }
                    // The pending-release counter and the shared executor are guarded by
                    // releaseLock; whichever release brings the count to 0 shuts the executor down
                    // and leaves the field null.
                    synchronized (AudioOutput.releaseLock) {
                        if (--AudioOutput.pendingReleaseCount == 0) {
                            ExecutorService executor = AudioOutput.releaseExecutor;
                            executor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                    // The original failure is rethrown only after the bookkeeping, so the counter
                    // drops by exactly one on either path.
                    throw th;
                }
                if (handler2.getLooper().getThread().isAlive()) {
                    handler2.post(new EventRunnable(5, listenerSet));
                }
                synchronized (AudioOutput.releaseLock) {
                    if (--AudioOutput.pendingReleaseCount == 0) {
                        ExecutorService executor = AudioOutput.releaseExecutor;
                        executor.shutdown();
                        AudioOutput.releaseExecutor = null;
                    }
                }
                return;
            }
            case 2: {
                VideoEvents.Dispatcher dispatcher = (VideoEvents.Dispatcher) this.target;
                TrackFormat format = (TrackFormat) this.arg1;
                ReuseDecision decision = (ReuseDecision) this.arg2;
                String summary = PlatformInfo.summary;
                // The new format and the reuse decision go to the dispatcher's listener on
                // whatever thread runs this action.
                dispatcher.listener.onVideoFormatChanged(format, decision);
                return;
            }
            case 3: {
                Context context = (Context) this.target;
                String str = (String) this.arg1;
                MainActivity.ApiClient.ApiException apiException = (MainActivity.ApiClient.ApiException) this.arg2;
                // The logout runs while holding the session lock, so it cannot interleave with
                // other code synchronizing on SessionManager.sessionLock.
                synchronized (SessionManager.sessionLock) {
                    AccountSessions.logoutOnAuthError(context, str, apiException);
                }
                return;
            }
            case 4: {
                final BetaUpdater updateManager = (BetaUpdater) this.target;
                final Dialog dialog = (AlertDialog) this.arg1;
                final String str1 = (String) this.arg2;
                // The flag is cleared and the dialog dismissed first; the follow-up dialog for
                // str1 appears only if the updater is still available and not cancelled, while
                // checkAccess runs in either case.
                updateManager.pendingDismiss = false;
                dialog.dismiss();
                if (updateManager.isAvailable() && !updateManager.cancelled.get()) {
                    updateManager.showDialog(str1);
                }
                updateManager.checkAccess();
                return;
            }
            case 5: {
                TimerPage timerPage = (TimerPage) this.target;
                String str2 = (String) this.arg1;
                IntConsumer intConsumer = (IntConsumer) this.arg2;
                // Builds a list dialog over the shared status messages, titled by a_2.g applied to
                // str2 and a fixed label; a tapped item reaches the IntConsumer through
                // IntConsumerClickListener kind 3.
                AppDialog.Builder builder = new AppDialog.Builder(timerPage.activity);
                builder.title = ai.onnxruntime.a_2.g(str2, "计时操作");
                String[] statusMessages = ClockTimerHelper.statusMessages;
                IntConsumerClickListener clickListener = new IntConsumerClickListener(intConsumer, 3);
                builder.items = statusMessages;
                builder.clickListener = clickListener;
                builder.show();
                return;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) this.target;
                View view = (View) this.arg1;
                AppDialog appDialog = (AppDialog) this.arg2;
                String str4 = MainActivity.TAG;
                // Shows the dialog only while the activity is not finishing and the anchor view,
                // when one is given, is still on screen; a null view skips the visibility check.
                if (!mainActivity.isFinishing() && (view == null || view.isShown())) {
                    appDialog.show();
                    return;
                }
                return;
            }
            case 7: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                AppDialog appDialog2 = (AppDialog) this.arg1;
                Consumer consumer = (Consumer) this.arg2;
                String str5 = MainActivity.TAG;
                // The consumer hears TRUE only when dismissDialog reports success; otherwise it is
                // not called at all.
                if (mainActivity2.dismissDialog(appDialog2, null)) {
                    consumer.accept(Boolean.TRUE);
                    return;
                }
                return;
            }
            case 8: {
                PlaybackKeepAliveService playbackKeepAliveService = (PlaybackKeepAliveService) this.target;
                DelayedTask gestureTask = (DelayedTask) this.arg1;
                Runnable runnable2 = (Runnable) this.arg2;
                String str6 = PlaybackKeepAliveService.TAG;
                synchronized (PlaybackKeepAliveService.LOCK) {
                    // The stored runnable runs only if this gesture task is still the service's
                    // current one and the service is not destroyed; the check is made under LOCK,
                    // but the runnable runs after the lock is released.
                    if (PlaybackKeepAliveService.currentTask != gestureTask || playbackKeepAliveService.destroyed) {
                        return;
                    }
                }
                runnable2.run();
                return;
            }
            case 9: {
                SongRecognitionActivity songRecognitionActivity = (SongRecognitionActivity) this.target;
                MediaPlayer mediaPlayer = (MediaPlayer) this.arg1;
                Runnable runnable3 = (Runnable) this.arg2;
                // Acts only if the activity still holds this same player, so a callback for a
                // replaced player does nothing; the follow-up runnable may be null.
                if (songRecognitionActivity.mediaPlayer == mediaPlayer) {
                    songRecognitionActivity.releasePlayer();
                    if (runnable3 != null) {
                        runnable3.run();
                        return;
                    }
                    return;
                }
                return;
            }
            case 11: {
                // Posted by ActionRunnable2 kind 3 with the outcome of a store edit run off the main
                // thread: null on success. The consumer always hears back, since it clears the
                // page's saving state; a success whose owner went stale meanwhile counts as
                // cancelled.
                Consumer consumer = (Consumer) this.target;
                BooleanSupplier stillActive = (BooleanSupplier) this.arg1;
                Exception error = (Exception) this.arg2;
                // Example: a null error with stillActive false reaches the consumer as a
                // CancellationException, while any error passed in is forwarded unchanged whatever
                // stillActive reports.
                if (error == null && !stillActive.getAsBoolean()) error = new CancellationException();
                consumer.accept(error);
                return;
            }
            default: {
                MainActivity mainActivity3 = (MainActivity) this.target;
                Button button = (Button) this.arg1;
                TextView textView = (TextView) this.arg2;
                // The stored mode indexes both ORIENTATION_NAMES and ORIENTATION_HINTS, so it must
                // be in range for each; the content description copies the button text for
                // accessibility.
                int videoPlaybackMode = VideoPlaybackMode.getVideoPlaybackMode(mainActivity3);
                StringBuilder sb = new StringBuilder();
                sb.append("视频播放模式：");
                sb.append(VideoPlaybackMode.ORIENTATION_NAMES[videoPlaybackMode]);
                button.setText(sb.toString());
                button.setContentDescription(button.getText());
                textView.setText(VideoPlaybackMode.ORIENTATION_HINTS[videoPlaybackMode] + " 从下次打开视频生效，切集沿用当前显示；不影响听歌和广播。");
                return;
            }
        }
    }
}
