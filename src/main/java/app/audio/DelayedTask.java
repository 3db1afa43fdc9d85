package app.audio;

import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.callback.CallbackDispatcher;
import app.callbacks.FlowCallback;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.AlarmPlaylistPlayer;
import com.jalnevia.app.ChapterPrefetcher;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.ConversationCallback2;
import com.jalnevia.app.CountdownCreator;
import com.jalnevia.app.DeadlineReader;
import com.jalnevia.app.DoudizhuUnityActivity;
import com.jalnevia.app.GestureController;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.NovelSearchPanel;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.ReadingRecordSaver;
import com.jalnevia.app.SessionManager;
import com.jalnevia.app.SongRecognitionActivity;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.TimerSoundPlayer;

/**
 * One of the app's merged lambda groups: a Runnable that is posted, scheduled or run on a thread
 * of its own, and does one step chosen by kind on its target:
 * 0 tells the player that audio is becoming noisy (BecomingNoisyReceiver), 11 breaks the
 * connections of a DeadlineReader whose time is up, 12 moves focus to a view once it is laid out,
 * 13 ends a TimerSoundPlayer sound that never finished, 14 is the timer page's 开始计时/停止 button,
 * 15 saves an AccountStore's pending settings after the debounce, 16 turns a Dou Dizhu hover held
 * in place into a long press, 17 reports the Dou Dizhu screen's state to the host once, 18 stops
 * an AlarmPlaylistPlayer that ran past its limit, 19 runs one coalesced ReadingRecordSaver load,
 * 23 continues a chapter prefetch, 24 loads the next page of a novel search, 25 polls a paid chat
 * request that is being recovered, 26 ends a song recording at its maximum length.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Posted by the receiver instead of running inside onReceive.
                BecomingNoisyHandler.BecomingNoisyReceiver receiver = (BecomingNoisyHandler.BecomingNoisyReceiver) target;
                receiver.listener.onAudioBecomingNoisy();
                return;
            }
            case 11:
                // Runs on its own daemon thread, so a blocked disconnect never holds the reader.
                DeadlineReader.runSafely((DeadlineReader) target);
                return;
            case 12: {
                View view = (View) target;
                // A view that left the screen meanwhile keeps the focus where it is.
                if (!view.isAttachedToWindow() || !view.isShown()) return;
                view.requestFocus();
                // Screen readers follow accessibility focus, which requestFocus alone does not move.
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
            case 13: {
                // The sound ran past its limit: it is ended like a finished one, so the action
                // waiting for it still runs.
                TimerSoundPlayer player = (TimerSoundPlayer) target;
                player.finishGeneration(player.generation);
                return;
            }
            case 14: {
                // The page's start button reads 停止 while a timer runs (TimerPage.refreshUi).
                TimerPage page = (TimerPage) target;
                page.runGuarded(() -> {
                    ClockTimerData.RunningTimer running = page.requireData().getRecord();
                    if (running != null) {
                        // Stopping asks first; the confirmed stop keeps the record as 停止.
                        page.activity.confirmTimerStop(running.id);
                        return;
                    }
                    // startTimer anchors the run on elapsedRealtime and keeps the wall clock as
                    // its start time.
                    long now = SystemClock.elapsedRealtime();
                    long wallClock = System.currentTimeMillis();
                    AccountStore.StateEditor start;
                    if (page.quickMode) {
                        long amount;
                        boolean clock;
                        try {
                            String text = page.quickInput.trim();
                            // 分:秒 is read as a project's duration is, whatever the unit.
                            clock = text.contains(":");
                            amount = clock ? ClockTimerData.parseDuration(text) : Long.parseLong(text);
                        } catch (IllegalArgumentException e) {
                            throw new IllegalArgumentException("倒计时时长须为1至599940秒；直接填秒数，例如1就是1秒，也可填写分:秒。");
                        }
                        start = new CountdownCreator(page, page.minuteUnit && !clock ? amount * 60L : amount, now, wallClock);
                    } else {
                        ClockTimerData.TimerProject item = page.currentItem();
                        if (item == null) throw new IllegalStateException("尚无项目，请先添加计时项目。");
                        start = new ConversationCallback2(page, item, page.store.down, now, wallClock);
                    }
                    String owner = page.account;
                    long generation = SessionManager.generation;
                    page.save(new FlowCallback(page.requireData(), start, 3), () -> {
                        // The clock service runs the timer: it ticks, and plays the start alert
                        // for this run only.
                        ClockTimerData.RunningTimer started = page.requireData().getRecord();
                        if (started == null
                                || !JalneviaClockService.resumeTimerStart(generation, page.activity, started.id, owner)) {
                            throw new IllegalStateException("无法启动后台计时，请返回应用后重试。");
                        }
                    }, page.statusView, null);
                });
                return;
            }
            case 16: {
                // A hover held 600 ms in place counts as a long press (ReaderGestureListener), so
                // it passes; a moved, finished or already answered hover does nothing.
                GestureController gestures = (GestureController) target;
                if (gestures.idle || !gestures.hovering || gestures.moved || gestures.consumed
                        || gestures.holdPending || gestures.longPressArmed || gestures.gestureStarted) {
                    return;
                }
                gestures.holdPending = true;
                if (!gestures.touchBlocked && !gestures.gestureBlocked) {
                    ((CallbackDispatcher) gestures.listener).sendToUnity("pass");
                }
                return;
            }
            case 15:
                try {
                    // providers.a_2 kind 10 edits nothing: committing applies the pending draft.
                    ((AccountStore) target).commitPending(new ai.onnxruntime.providers.a_2(10));
                } catch (RuntimeException e) {
                    // commitPending already reported the failure through the draft's error
                    // callback; the draft stays pending for the next save.
                }
                return;
            case 17:
                // Off the main thread, because it calls the host's provider.
                ((DoudizhuUnityActivity) target).reportForeground();
                return;
            case 18:
                // false: the playlist did not complete.
                ((AlarmPlaylistPlayer) target).stop(false);
                return;
            case 19:
                ReadingRecordSaver.runLoad((ReadingRecordSaver.PendingLoad) target);
                return;
            case 23:
                ChapterPrefetcher.runPrefetch((ChapterPrefetcher) target);
                return;
            case 24:
                // The novel search's 加载更多 button: the next page of the same query.
                ((NovelSearchPanel) target).search(true);
                return;
            case 25:
                // A silent recover request; its answer reschedules the next poll while the
                // request is still open.
                ((PaidChatPendingController) target).queryOrStop(false, true);
                return;
            case 26:
                ((SongRecognitionActivity) target).finishRecording();
                return;
            default:
                throw new IllegalStateException("DelayedTask kind " + kind);
        }
    }
}
