/*
 * Runnable that dispatches on kind to one action on target, so one class can be posted to handlers
 * and executors across the app. Each case casts target to its own type. The actions include
 * releasing media players and LibVLC, unregistering the noisy receiver, counting down pending work
 * and polling for pending audio tasks. Others turn a held touch into a browse or menu command,
 * read the subtitle preference and build the local novel bookshelf dialog. A target of the wrong
 * type fails with a ClassCastException.
 */
package app.audio;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.callback.CallbackDispatcher;
import app.callback.RelayHost;
import app.core.ListenerSet;
import app.core.PrefsReadTask;
import app.episode.EpisodeLoadResult;
import app.future.ResultFuture;
import app.loader.ProgressiveLoader;
import app.player.PendingAction;
import app.player.PlaybackDefaults;
import app.sync.PendingCounter;
import app.tracks.RenderState;
import app.tracks.TrackWorker;

import com.jalnevia.app.AlarmPlaylistPlayer;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.BoardGestureHandler;
import com.jalnevia.app.ChapterPrefetcher;
import com.jalnevia.app.ClickHandler2;
import com.jalnevia.app.DeferredUiRunnable;
import com.jalnevia.app.DismissActionListener;
import com.jalnevia.app.TaskRunnable3;
import com.jalnevia.app.ItemClickHandler3;
import com.jalnevia.app.LocalNovelStore;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.MediaPlayerHolder;
import com.jalnevia.app.NovelSearchPanel;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.DeadlineReader;
import com.jalnevia.app.GestureController;
import com.jalnevia.app.ReadProgressStore;
import com.jalnevia.app.ScanSession;
import com.jalnevia.app.SessionManager;
import com.jalnevia.app.StateValidator;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.XiangqiUnityActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.videolan.libvlc.LibVLC;

public final class TaskRunnable implements Runnable {
    public final int kind;

    public final Object target;

    public TaskRunnable(int taskKind, Object taskTarget) {
        this.kind = taskKind;
        this.target = taskTarget;
    }

    @Override
    public final void run() {
        int i = 0;
        int taskKind = this.kind;
        SharedPreferences preferences = null;
        Object taskTarget = this.target;

        switch (taskKind) {
            case 0:
                // Runs on the handler that BecomingNoisyHandler.unregister posts to.
                BecomingNoisyHandler handler = (BecomingNoisyHandler) taskTarget;
                handler.context.unregisterReceiver(handler.receiver);
                return;
            case 1:
                // Null check on the target, then unconditional failure
                ((RelayHost.Relay) taskTarget).getClass();
                throw null;
            case 2:
                PendingAction action = (PendingAction) taskTarget;
                action.perform();
                return;
            case 3:
                ListenerSet listenerSet = (ListenerSet) taskTarget;
                Object placeholder = PlaybackDefaults.placeholder;
                listenerSet.getClass();
                // Off the playback thread the event is dropped rather than queued.
                boolean isPlaybackThread = Thread.currentThread() == listenerSet.playbackThread;
                if (isPlaybackThread) {
                    listenerSet.queueEventAndFlush(-1, new androidx.core.view.n_2(3));
                }
                return;
            case 4:
                ResultFuture future = (ResultFuture) taskTarget;
                future.complete(null);
                return;
            case 5:
                ProgressiveLoader loader = (ProgressiveLoader) taskTarget;
                ProgressiveLoader.TrackQueue[] queues = loader.queues;
                int length = queues.length;
                while (i < length) {
                    // Every queue is reset with the same resetArgument before the flag is set, so
                    // onQueuesReset sees all of them reset.
                    queues[i].reset(loader.resetArgument);
                    i++;
                }
                loader.queuesReset = true;
                loader.onQueuesReset();
                return;
            case 6:
                PendingCounter pendingCounter = (PendingCounter) taskTarget;
                // Counts down one completion per run. Example: with pendingCount 2, the first run
                // leaves 1 and returns, and the second reaches 0 and completes. A further run, if
                // finished is still false, reaches -1 and stores an IllegalStateException without
                // completing.
                synchronized (pendingCounter.lock) {
                    if (pendingCounter.finished) {
                        return;
                    }
                    long remaining = pendingCounter.pendingCount - 1;
                    pendingCounter.pendingCount = remaining;
                    if (remaining > 0) {
                        return;
                    }
                    if (remaining < 0) {
                        IllegalStateException e = new IllegalStateException();
                        // Re-entering the lock already held is allowed, since Java monitors are
                        // reentrant.
                        synchronized (pendingCounter.lock) {
                            pendingCounter.error = e;
                            return;
                        }
                    }
                    pendingCounter.complete();
                    return;
                }
            case 7:
                EpisodeLoadResult episode = (EpisodeLoadResult) taskTarget;
                Map<String, String> headers = EpisodeLoadResult.headers;
                episode.load();
                return;
            case 8:
                ((RenderState) taskTarget).pendingOperations--;
                return;
            case 9:
                ((TrackWorker.Task) taskTarget).execute();
                return;
            case 11:
                DeadlineReader host = (DeadlineReader) taskTarget;
                ScheduledThreadPoolExecutor executor = DeadlineReader.executor;
                host.startDisconnect();
                return;
            case 12:
                TimerController timer = (TimerController) taskTarget;
                String err = TimerController.errorMessage;
                timer.update();
                return;
            case 13:
                AudioTaskController controller = (AudioTaskController) taskTarget;
                // A fetch happens only while the controller is active, the activity is resumed,
                // not finishing or destroyed, and no fetch is busy; that path returns without
                // scheduling another poll.
                if (controller.active) {
                    MainActivity mainActivity = controller.activity;
                    boolean live = mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed();
                    if (live && !controller.busy) {
                        controller.fetchPending(false);
                        return;
                    }
                }
                // When the fetch was skipped, an active controller polls again later, so a paused
                // activity or busy fetch only delays it; an inactive one stops.
                if (controller.active) {
                    controller.schedulePoll();
                    return;
                }
                return;
            case 14:
                GestureController pointerGestureHandler = (GestureController) taskTarget;
                // The browse command goes out only when none of these flags is set and the
                // controller reports ready; browseSent is set before sending.
                if (pointerGestureHandler.idle || pointerGestureHandler.consumed || pointerGestureHandler.gestureStarted || pointerGestureHandler.holdPending || pointerGestureHandler.longPressArmed || !pointerGestureHandler.isReady()) {
                    return;
                }
                pointerGestureHandler.browseSent = true;
                // Coordinates are sent in ten-thousandths of the view size: lastRawX 540 on a
                // 1080-pixel-wide view rounds to 5000, and y is scaled by the height the same way.
                float width = pointerGestureHandler.lastRawX * 10000.0f;
                float height = pointerGestureHandler.view.getWidth();
                int roundedX = Math.round(width / height);
                float height2 = pointerGestureHandler.lastRawY * 10000.0f;
                ((CallbackDispatcher) pointerGestureHandler.listener).sendToUnity("pointer:browse:touch:" + roundedX + ":" + Math.round(height2 / pointerGestureHandler.view.getHeight()));
                return;
            case 15:
                MediaPlayer mediaPlayer = (MediaPlayer) taskTarget;
                ExecutorService executorService = AlarmPlaylistPlayer.executor;
                // reset and release each have their own try, so a failed reset still lets release
                // run; a null player is skipped.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.reset();
                    } catch (Exception e) {
                    }
                    try {
                        mediaPlayer.release();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case 16:
                LibVLC libVLC = (LibVLC) taskTarget;
                String tag = MainActivity.TAG;
                try {
                    // Exceptions from release are swallowed, so a failed release never reaches the
                    // posting thread.
                    libVLC.release();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 17:
                MainActivity.LoadTask loadTask = (MainActivity.LoadTask) taskTarget;
                int taskCounter = MainActivity.LoadTask.counter;
                loadTask.getClass();
                String activityTag = MainActivity.TAG;
                loadTask.activity.reloadContent(true);
                return;
            case 18:
                ChapterPrefetcher.runPrefetch((ChapterPrefetcher) taskTarget);
                return;
            case 19:
                NovelSearchPanel novelSearchPanel = (NovelSearchPanel) taskTarget;
                String[] sources = NovelSearchPanel.SOURCES;
                // Builds the local novel bookshelf: a column with a notice, a list view, and
                // import and refresh buttons, inside a dialog that cannot be cancelled.
                LinearLayout createColumn = novelSearchPanel.createColumn();
                TextView createTextView = novelSearchPanel.createTextView("TXT小说保存在本机，最大16MB。支持UTF-8、UTF-16和GB18030编码。");
                createColumn.addView(createTextView);
                ArrayList arrayList = new ArrayList();
                ListView listView = new ListView(novelSearchPanel.activity);
                listView.setContentDescription("本地小说书架");
                // Width -1 is MATCH_PARENT, and height 0 with weight 1 makes the list take all the
                // column's space left after the notice and buttons.
                createColumn.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                AppDialog.Builder builder = new AppDialog.Builder(novelSearchPanel.activity);
                builder.title = "阅读 · 本地小说";
                builder.view = createColumn;
                builder.cancelable = false;
                AppDialog dialog = new AppDialog(builder);
                String currentUserId = ReadProgressStore.currentUserId(novelSearchPanel.activity);
                long l = SessionManager.generation;
                LocalNovelStore localNovelStore = new LocalNovelStore(novelSearchPanel.activity, currentUserId);
                // Bound to the current user id and session generation, and shared by the import
                // handler, the refresher and item clicks.
                StateValidator stateValidator = new StateValidator(novelSearchPanel, dialog, currentUserId, l, 1);
                // One runnable serves as the refresh button's action, is handed to the import
                // click handler, and runs once after show.
                DeferredUiRunnable refresher = new DeferredUiRunnable(novelSearchPanel, createTextView, stateValidator, arrayList, listView);
                novelSearchPanel.addButton(createColumn, "导入TXT小说", new TaskRunnable3(3)).setOnClickListener(new ClickHandler2(novelSearchPanel, stateValidator, createTextView, refresher, localNovelStore));
                novelSearchPanel.addButton(createColumn, "刷新书架", refresher);
                listView.setOnItemClickListener(new ItemClickHandler3(novelSearchPanel, stateValidator, arrayList));
                dialog.dismissListener = new DismissActionListener(novelSearchPanel, 1);
                dialog.show();
                // Run after show, so the list fills while the dialog is already visible.
                refresher.run();
                return;
            case 20:
                ((PaidChatPendingController) taskTarget).processQueue();
                return;
            case 21:
                MediaPlayerHolder mediaPlayerHolder = (MediaPlayerHolder) taskTarget;
                mediaPlayerHolder.release(true);
                return;
            case 22:
                ScanSession scanSession = (ScanSession) taskTarget;
                ExecutorService sessionExecutor = ScanSession.executor;
                scanSession.getClass();
                boolean loaded = false;
                boolean enabled = false;
                // A closed session skips the read; the result is still posted, with loaded false.
                if (!scanSession.closed) {
                    try {
                        preferences = scanSession.context.getSharedPreferences("subtitle_recognition", 0);
                        enabled = preferences.getBoolean("enabled", false);
                        loaded = true;
                    } catch (RuntimeException e) {
                    }
                }
                // The outcome always goes to mainHandler, whichever branch ran above.
                scanSession.mainHandler.post(new PrefsReadTask(preferences, scanSession, loaded, enabled));
                return;
            case 23:
                SpeechEngine.drainQueue((SpeechEngine) taskTarget);
                return;
            case 24:
                BoardGestureHandler boardGestureHandler = (BoardGestureHandler) taskTarget;
                // Fires only once per press: setting dragging to true below makes later runs
                // return here, and the command needs pointerId equal to 2.
                if (boardGestureHandler.gestureCancelled || boardGestureHandler.dragging || boardGestureHandler.moved || boardGestureHandler.pointerId != 2) {
                    return;
                }
                boardGestureHandler.dragging = true;
                boardGestureHandler.commandSink.accept("menu");
                return;
            // Kind 10 has no case of its own, so it lands here along with every value outside
            // 0–24, and target must then be a XiangqiUnityActivity.
            default:
                XiangqiUnityActivity.pauseAndUnload((XiangqiUnityActivity) taskTarget);
                return;
        }
    }
}
