/*
 * Runs one deferred step chosen by kind, with a target, one object operand and an int code. The
 * steps forward a session-acquired event, show beta download progress, finish a timer speech,
 * update and speak a game overlay, and deliver a result. Others prepare clock assets, forward a
 * subtitle choice, fetch a chapter with retries, or queue speech. In several steps the code is a
 * request or generation number compared with the owner's current one, so a task that arrives late
 * does nothing.
 */
package app.callback;

import android.content.DialogInterface;
import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.source.MediaSource;

import com.jalnevia.app.ChapterPrefetcher;
import com.jalnevia.app.ClockAssets;
import com.jalnevia.app.DoudizhuUnityActivity;
import com.jalnevia.app.DownloadFailureNotifier;
import com.jalnevia.app.PrepareFinishedRunnable;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.SpeechTask2;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.SubtitleOptionClickListener;
import com.jalnevia.app.ChapterLoader;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.BetaUpdater;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target, arg;
    public final int code;

    /**
     * Argument order (target, code, arg, kind); both constructors fill the same fields.
     */
    public TaskRunnable(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.target = obj;
        this.code = i;
        this.arg = obj2;
    }

    /**
     * Argument order (target, arg, code, kind).
     */
    public TaskRunnable(Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.arg = obj2;
        this.code = i;
    }

    @Override
    public final void run() {
        int K = this.kind;
        switch (K) {
            case 0: {
                SourceList.Forwarder forwarder = (SourceList.Forwarder) this.target;
                Pair pair = (Pair) this.arg;
                // The code is passed as the third argument of onSessionAcquired.
                forwarder.owner.eventSink.onSessionAcquired((Integer) pair.first, (MediaSource.PeriodId) pair.second, this.code);
                return;
            }
            case 1: {
                ProgressBar progressBar = (ProgressBar) this.target;
                TextView textView = (TextView) this.arg;
                var httpClient = BetaUpdater.clientConfig;
                // The code is a percentage shown on the bar and in the label, e.g. 42 shows as
                // 42%.
                progressBar.setProgress(this.code);
                textView.setText("正在下载Beta版：" + this.code + "%");
                return;
            }
            case 2: {
                TimerController timerController = (TimerController) this.target;
                Runnable onSuccess = (Runnable) this.arg;
                String str2 = TimerController.errorMessage;
                timerController.finishSpeech(this.code, onSuccess);
                return;
            }
            case 3: {
                DoudizhuUnityActivity doudizhuUnityActivity = (DoudizhuUnityActivity) this.target;
                int i2 = this.code;
                String str3 = (String) this.arg;
                // All four must hold: not exiting, overlay present, code equal to overlayRemovals
                // so a task from an earlier overlay is dropped, and a fresh auth check accepted,
                // which runs only after the first three pass; the text is spoken only while in the
                // foreground.
                if (!doudizhuUnityActivity.exiting && doudizhuUnityActivity.overlayView != null && i2 == doudizhuUnityActivity.overlayRemovals && doudizhuUnityActivity.applyAuthResponse(doudizhuUnityActivity.callAuthProvider("check"))) {
                    doudizhuUnityActivity.overlayText.setText(str3);
                    if (doudizhuUnityActivity.inForeground) {
                        doudizhuUnityActivity.speech.speak(str3, null, null);
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                int i3 = this.code;
                String str4 = (String) this.arg;
                String str5 = MainActivity.TAG;
                mainActivity.deliverResult(i3, str4);
                return;
            }
            case 5: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                int i4 = this.code;
                ClockAssets.ProgressCallback downloadCallback = (ClockAssets.ProgressCallback) this.arg;
                String str6 = MainActivity.TAG;
                try {
                    // Request id and page are checked before isReady and again after it, so a
                    // result for a superseded request is not used.
                    if (i4 == mainActivity2.clockRequestId && mainActivity2.isClockPageShown()) {
                        mainActivity2.getApplicationContext();
                        boolean ready = ClockAssets.isReady();
                        if (i4 == mainActivity2.clockRequestId && mainActivity2.isClockPageShown()) {
                            if (ready) {
                                // downloadCallback must be a MainActivity.ItemCallbackImpl, whose
                                // activity runs the notice on the UI thread.
                                MainActivity.ItemCallbackImpl readyCallback = (MainActivity.ItemCallbackImpl) downloadCallback;
                                readyCallback.activity.runOnUiThread(new PrepareFinishedRunnable(readyCallback));
                                return;
                            }
                            ClockAssets.startDownload(mainActivity2.getApplicationContext(), downloadCallback);
                            return;
                        }
                    }
                    // Reached when either check fails: the callback hears an expired-operation
                    // failure rather than nothing.
                    MainActivity.ItemCallbackImpl itemCallbackImpl = (MainActivity.ItemCallbackImpl) downloadCallback;
                    itemCallbackImpl.activity.runOnUiThread(new DownloadFailureNotifier(itemCallbackImpl, "操作已失效。"));
                    return;
                } catch (Exception unused) {
                    MainActivity.ItemCallbackImpl itemCallbackImpl2 = (MainActivity.ItemCallbackImpl) downloadCallback;
                    itemCallbackImpl2.activity.runOnUiThread(new DownloadFailureNotifier(itemCallbackImpl2, "素材读取失败，请重试。"));
                    return;
                }
            }
            case 6: {
                ((SubtitleOptionClickListener) this.target).onClick((DialogInterface) this.arg, this.code);
                return;
            }
            case 7: {
                ChapterPrefetcher chapterPrefetcher = (ChapterPrefetcher) this.target;
                int i5 = this.code;
                ChapterPrefetcher.PendingLoad pendingLoad = (ChapterPrefetcher.PendingLoad) this.arg;
                ExecutorService executorService = ChapterPrefetcher.loadPool;
                int retries = 0;
                // I/O failures are retried twice with a growing pause; anything else fails the load.
                try {
                    while (true) {
                        // Cancellation is checked before each fetch attempt, before each retry
                        // pause and after a successful fetch.
                        pendingLoad.progress.throwIfCancelled();
                        JSONObject jSONObject;
                        try {
                            ChapterPrefetcher.ChapterSource chapterLoader = chapterPrefetcher.source;
                            MainActivity.ReaderHost chapterHost = pendingLoad.progress;
                            jSONObject = ((ChapterLoader) chapterLoader).fetchChapter(i5, chapterHost);
                        } catch (IOException e) {
                            if (retries >= 2) {
                                throw e;
                            }
                            pendingLoad.progress.throwIfCancelled();
                            retries++;
                            // Pauses 250 ms after the first IOException and 500 ms after the
                            // second; a third is rethrown.
                            Thread.sleep(retries * 250L);
                            continue;
                        }
                        pendingLoad.progress.throwIfCancelled();
                        // Under the prefetcher's lock the result counts only if the prefetcher is
                        // open and this PendingLoad is still registered for the chapter; otherwise
                        // the load fails as cancelled.
                        synchronized (chapterPrefetcher) {
                            if (chapterPrefetcher.closed || chapterPrefetcher.pending.get(i5) != pendingLoad) {
                                throw new CancellationException();
                            }
                            // A chapter outside the window still completes the future but is not
                            // cached.
                            if (chapterPrefetcher.isInWindow(i5)) {
                                chapterPrefetcher.cache.put(i5, jSONObject);
                            }
                            chapterPrefetcher.pending.remove(Integer.valueOf(i5));
                            pendingLoad.future.complete(jSONObject);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // The pending entry is removed only if it is still this load, so a newer load
                    // for the same chapter keeps its slot; the future completes with the
                    // exception, including cancellation and interruption of the pause.
                    synchronized (chapterPrefetcher) {
                        if (chapterPrefetcher.pending.get(i5) == pendingLoad) {
                            chapterPrefetcher.pending.remove(Integer.valueOf(i5));
                        }
                        pendingLoad.future.completeExceptionally(e);
                    }
                }
                return;
            }
            default: {
                SpeechEngine speechEngine = (SpeechEngine) this.target;
                String str7 = (String) this.arg;
                SpeechEngine.SpeechHost defaultHost = SpeechEngine.defaultHost;
                int requestId = this.code;
                // Only the current request id may queue speech; runSerially receives a task
                // carrying the text and that id.
                if (speechEngine.isCurrent(requestId)) {
                    speechEngine.runSerially(new SpeechTask2(speechEngine, str7, requestId));
                }
                return;
            }
        }
    }
}
