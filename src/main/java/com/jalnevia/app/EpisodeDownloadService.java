/*
 * Runs a saved batch of episode and audio downloads as an Android foreground service and reports
 * progress through a shared static DownloadState, an ongoing notification and a broadcast limited
 * to the app's own package. Callers use static entry points (launchTask, refreshState,
 * cancelDownload) that hand work to two single-thread executors, while onStartCommand either
 * resumes a batch held in resumeTask or queues a load task. resumeFrom then starts an
 * EpisodeDownloadRunnable at most once on the service's worker. runDownloadLoop walks the batch
 * from nextIndex and saves it after every item so a restart continues where it stopped. It ends
 * through finishTask, failRemaining or finishIdle, which reset the shared state, release the wake
 * lock and stop the service. Static fields guarded by LOCK coordinate callers with whichever
 * service instance is live.
 */
package com.jalnevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.AtomicFile;

import android.graphics.drawable.Icon;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * onStartCommand publishes the live service in the static instance field and onDestroy clears it,
 * so the static helpers reach the running service only through that field.
 */
public final class EpisodeDownloadService extends Service {
    private static final String ACTION_CANCEL = "com.jalnevia.app.action.CANCEL_EPISODE_DOWNLOAD";
    private static final String ACTION_STATE = "com.jalnevia.app.action.EPISODE_DOWNLOAD_STATE";
    private static final String CHANNEL_ID = "jalnevia_downloads";
    private static final int NOTIFICATION_ID = 1002;

    /**
     * Has three states: null means the state has not been settled yet, so getState and
     * isDownloadActive start a refresh only while it is null. TRUE is set when a resume begins,
     * and FALSE when a batch finishes or the service goes idle.
     */
    public static volatile Boolean finishedFlag;
    /**
     * Incremented under LOCK by setState and cancelDownload; refreshState reads it and passes the
     * current value to the refresh task it queues.
     */
    public static long stateGeneration;
    /**
     * refreshState ORs new requests into this flag, so a forced request made while a refresh is
     * already queued is kept rather than dropped; setState and cancelDownload clear it.
     */
    public static boolean refreshForced;
    /**
     * Future for the most recent launchTask; isTaskRunning reports a task while this future is
     * unfinished.
     */
    public static CompletableFuture<Void> pendingTask;
    /**
     * Read and written only under LOCK; while true, onStartCommand and cancelDownload record a
     * stop in stopRequested instead of starting a new batch.
     */
    public static boolean taskActive;
    public static boolean stopRequested;
    public static IllegalStateException notificationError;
    /**
     * Batch handed to onStartCommand, which takes it and sets this back to null before resuming
     * it.
     */
    public static volatile DownloadStore.DownloadBatch resumeTask;
    public static volatile EpisodeDownloadService instance;
    public static volatile DownloadState currentState = DownloadState.idle();
    /**
     * State loading and refreshes run one at a time, in the order they were submitted, on this
     * thread, separate from the launchTask thread below.
     */
    public static final ExecutorService stateExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * refreshState queues a refresh only when it can switch this flag from false to true, so at
     * most one refresh is queued at a time.
     */
    public static final AtomicBoolean refreshing = new AtomicBoolean(false);
    public static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public static final Object LOCK = new Object();

    /**
     * Set once by resumeFrom right before it submits the download runnable, so a second resume
     * cannot start a parallel loop; abortStart and onStartCommand also check it.
     */
    public final AtomicBoolean finishing = new AtomicBoolean(false);
    public ExecutorService worker;
    public PowerManager.WakeLock wakeLock;
    public CryptoUtil.SecureSessionStore cookieStore;
    public volatile boolean running;
    public volatile boolean cancelRequested;
    public volatile boolean destroyed;
    /**
     * Incremented on every fresh start and on destroy; resumeFrom ignores any call that carries an
     * older token.
     */
    public volatile long token;
    /**
     * The last notified time, progress and message, which updateProgress compares against to
     * throttle notification updates.
     */
    public long lastNotifyTime;
    public int lastNotifyProgress = -1;
    public String lastNotifyMessage = "";

    /**
     * Resets taskActive and the state to idle under LOCK, stops the live service unless it is
     * already finishing a batch, and only then reports the error, so the callback runs without
     * LOCK held.
     */
    public static void abortStart(StartCallback callback, Throwable error) {
        synchronized (LOCK) {
            taskActive = false;
            setState(DownloadState.idle(), null);
        }
        EpisodeDownloadService service = instance;
        if (service != null && !service.finishing.get()) {
            try {
                // A failing stopForeground is ignored so that stopSelf still runs.
                service.stopForeground(true);
            } catch (RuntimeException ignored) {}
            service.stopSelf();
        }
        callback.onError(error);
    }

    /**
     * Processes the saved batch one request at a time. Each item ends as downloaded, skipped
     * because a verified file already exists, or recorded as failed; nextIndex then moves past it
     * and the batch is saved. A cancel noticed before an item, or a DownloadCancelledException
     * anywhere in an item's cause chain, marks the rest as cancelled. Reaching the end of the
     * method means the run was cancelled.
     */
    public static void runDownloadLoop(EpisodeDownloadService service) {
        PowerManager.WakeLock heldLock = service.wakeLock;
        // An already-held lock is reused. Otherwise a partial wake lock is created without
        // reference counting, so one release frees it, and it is capped at 6*60*60*1000 =
        // 21,600,000 ms in case it is never released.
        if (heldLock == null || !heldLock.isHeld()) {
            try {
                PowerManager pm = (PowerManager) service.getSystemService(POWER_SERVICE);
                if (pm != null) {
                    service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getPackageName() + ":episode_download");
                    service.wakeLock.setReferenceCounted(false);
                    service.wakeLock.acquire(6L * 60L * 60L * 1000L);
                }
            } catch (RuntimeException ignored) {
                // If the wake lock cannot be obtained, the download goes on without one.
                service.wakeLock = null;
            }
        }
        DownloadStore.DownloadBatch task;
        // Loads under TASK_LOCK, the same lock finishTask holds while deleting the task file, so a
        // load cannot interleave with that deletion.
        synchronized (DownloadStore.TASK_LOCK) {
            task = DownloadStore.loadBatch(service);
        }
        // No saved batch means there is nothing to resume, so the service goes idle.
        if (task == null) {
            service.finishIdle();
            return;
        }
        // If a cancel was requested before the loop starts, everything is skipped and the code at
        // the end cancels all items from nextIndex.
        if (!service.cancelRequested) {
            SharedPreferences lifecycle = service.getSharedPreferences("download_lifecycle", MODE_PRIVATE);
            long cancelledBefore = lifecycle.getLong("cancelled_before", 0L);
            // Batches created before the last global cancel are not resumed.
            if (!(cancelledBefore > 0L && task.createdAt <= cancelledBefore)) {
                SharedPreferences appPrefs = service.getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
                appPrefs.getString("username", "");
                String savedToken = appPrefs.getString("user_token", "");
                String token = savedToken == null ? "" : savedToken;
                appPrefs.getLong("user_vip_expires_at", 0L);
                long now = System.currentTimeMillis() / 1000L;
                // A missing token is thrown inside each item's try, so every remaining item is
                // recorded as a separate failure instead of aborting the whole batch.
                RuntimeException expiredTokenError = token.length() == 0 ? new RuntimeException("请先登录") : null;
                // Never below 1, so the percentage division cannot divide by zero; with 4
                // requests, the item at index 2 starts at 2*100/4 = 50%.
                final int total = Math.max(1, task.requests.size());
                try {
                    // A batch already past its last request is finished as completed right away.
                    if (task.nextIndex >= task.requests.size()) {
                        service.finishTask(task, false);
                        return;
                    }
                    // The loop has no exit condition of its own; it leaves only through the
                    // returns for end of list, cancellation or a cancelled failure.
                    for (int index = task.nextIndex; ; index++) {
                        if (index >= task.requests.size()) {
                            service.finishTask(task, false);
                            return;
                        }
                        // Cancellation is checked before each item; cancelFrom(index) marks this
                        // item and every later one.
                        if (service.cancelRequested) {
                            DownloadStore.cancelFrom(index, service, task.requests);
                            service.finishTask(task, true);
                            return;
                        }
                        MainActivity.DownloadCallback request = task.requests.get(index);
                        // A null entry is passed over without being counted, but the new position
                        // is still saved.
                        if (request == null) {
                            task.nextIndex = index + 1;
                            DownloadStore.saveDownloadBatch(service, task);
                            continue;
                        }
                        String requestKey = DownloadStore.episodeKey(request);
                        // Progress before parsing is based on the items already handled; index 1
                        // of 3 shows 33%.
                        service.updateProgress(task, index * 100 / total,
                                "正在解析 " + orDefault(request.title, "当前内容"), requestKey, true);
                        String saveUrl = "";
                        String saveCookie = "";
                        try {
                            // checkCancelled throws DownloadCancelledException, which the failure
                            // handler below finds by walking the cause chain.
                            service.checkCancelled();
                            if (expiredTokenError != null) throw expiredTokenError;
                            String saveSource = request.provider;
                            // The cookie comes from a stored login for the normalized source and
                            // is used only if that login is usable; lookup errors are ignored and
                            // the item continues without a cookie.
                            if (service.cookieStore != null) {
                                String sourceKey = CryptoUtil.normalizeSource(saveSource);
                                if (sourceKey.length() != 0) {
                                    try {
                                        CryptoUtil.LoginSession login = service.cookieStore.loadSessions().get(sourceKey);
                                        if (login != null && login.isUsable()) saveCookie = login.credential;
                                    } catch (RuntimeException ignored) {}
                                }
                            }
                            // May rewrite request.sourceUrl and request.quality before the
                            // playback address is resolved.
                            resolveQuality(request, saveCookie);
                            service.checkCancelled();
                            // A non-empty qualityError on the request fails this item with that
                            // message.
                            String qualityError = request.qualityError == null ? "" : request.qualityError;
                            if (!qualityError.isEmpty()) throw new RuntimeException(request.qualityError);
                            DownloadStore.markParsing(service, request);
                            File dir = DownloadStore.resolveSaveDir(request);
                            // mkdirs returning false for a missing directory fails only this item.
                            if (!dir.exists() && !dir.mkdirs()) throw new RuntimeException("创建下载目录失败");
                            task.saveDir = dir.getAbsolutePath();
                            String safeTitle = DownloadStore.buildDisplayTitle(request);
                            final boolean audioRequest = DownloadStore.isAudioRequest(request);
                            File existing = null;
                            // Only audio requests can reuse a file already on disk. With no
                            // extension guessed from the source, the file is searched for by
                            // title; otherwise the exact title plus extension is checked.
                            if (audioRequest) {
                                String source = request.sourceUrl;
                                String quality = request.quality;
                                String extension = MainActivity.ApiClient.guessExtension(source);
                                File candidate = extension.length() == 0
                                        ? AppUtils.findExistingFile(dir, safeTitle)
                                        : new File(dir, safeTitle + extension);
                                if (AppUtils.isNonEmptyFile(candidate)) {
                                    boolean verified;
                                    try {
                                        // Any exception from the quality check means the existing
                                        // file is not reused and the item is downloaded again.
                                        AudioTagWriter.verifyDownloadQuality(candidate, source, quality);
                                        verified = true;
                                    } catch (Exception ignored) {
                                        verified = false;
                                    }
                                    if (verified) {
                                        String actualExtension = AppUtils.fileExtension(candidate);
                                        String expected = MainActivity.ApiClient.guessExtension(source);
                                        // An existing file only counts when its extension matches the expected one.
                                        if (expected.length() == 0 || expected.equals(actualExtension)) existing = candidate;
                                    }
                                }
                            }
                            // No reusable file was found, so the address is resolved and the file
                            // is downloaded.
                            if (existing == null) {
                                String usageSource = request.provider == null ? "" : request.provider;
                                // The usage type depends only on whether a provider is set; the
                                // usage record is keyed as batchId:requestKey.
                                String usageType = !usageSource.isEmpty() ? "haoting" : "jalnevia";
                                String usageQuality = task.batchId + ":" + requestKey;
                                // try-with-resources closes the usage span when resolveUrl returns
                                // or throws.
                                try (AudioDownloader.TraceSpan usageOperation = AudioDownloader.beginUsage(service,
                                        "download", usageType, request.sourceUrl, usageQuality)) {
                                    saveUrl = service.resolveUrl(request, saveCookie);
                                }
                                service.checkCancelled();
                                // A null or blank address counts as a failure of this item.
                                if ((saveUrl == null ? "" : saveUrl).trim().length() == 0) throw new RuntimeException("解析不到播放地址");
                                DownloadStore.markRunning(service, request, saveUrl);
                                String provider = (request.provider == null ? "" : request.provider).trim();
                                // True only for provider "xmla" (compared case-insensitively) when
                                // chooseQuality returns empty for this source and quality; the
                                // same value is passed to the progress listener.
                                boolean transcodeDirectM4a = "xmla".equals(provider.toLowerCase(Locale.US))
                                        && AudioTagWriter.chooseQuality(request.sourceUrl, request.quality).isEmpty();
                                File target = MainActivity.ApiClient.downloadFile(saveUrl, dir, safeTitle,
                                        new DownloadProgressListener(service, transcodeDirectM4a, index, total, task, request, requestKey),
                                        audioRequest, audioRequest, request.sourceUrl, request.quality);
                                service.checkCancelled();
                                if (transcodeDirectM4a) {
                                    String providerCode = request.provider;
                                    String format = AppUtils.fileExtension(target);
                                    String providerName = providerCode == null ? "" : providerCode.trim().toLowerCase(Locale.US);
                                    String formatName = format.trim().toLowerCase(Locale.US);
                                    // Conversion happens only when the downloaded file really
                                    // ended up as .m4a; any other file is kept as it is.
                                    if ("xmla".equals(providerName) && ".m4a".equals(formatName)) {
                                        target = Mp3Converter.convertM4aToMp3(service.getApplicationContext(), target,
                                                new DownloadJob(service, index, total, task, request, requestKey), audioRequest);
                                    }
                                }
                                service.checkCancelled();
                                DownloadStore.markSuccess(service, request, saveUrl, TrackUrlResolver.resolveOutputFile(request, target));
                                task.successCount++;
                                task.nextIndex = index + 1;
                                // The percentage counts finished items; after the item at index 2
                                // of 4, nextIndex is 3 and the progress is 75%.
                                int percent = task.currentPercent = Math.min(100, task.nextIndex * 100 / total);
                                task.currentMessage = orDefault(request.title, "当前内容") + "已下载";
                                // The batch is saved before the notification, so a restart from
                                // here resumes at the next item.
                                DownloadStore.saveDownloadBatch(service, task);
                                service.updateProgress(task, percent, task.currentMessage, "", true);
                            } else {
                                // No address was resolved on this path, so the request's playUrl
                                // (or an empty string) is recorded with the existing file.
                                String playUrl = request.playUrl == null ? "" : request.playUrl;
                                DownloadStore.markSuccess(service, request, playUrl, existing);
                                task.successCount++;
                                int percent = (task.nextIndex = index + 1) * 100 / total;
                                task.currentPercent = Math.min(100, percent);
                                task.currentMessage = orDefault(request.title, "当前内容") + "已存在，已跳过";
                                DownloadStore.saveDownloadBatch(service, task);
                                service.updateProgress(task, task.currentPercent, task.currentMessage, "", true);
                            }
                        } catch (Throwable failure) {
                            // Walks the whole cause chain, so a cancellation wrapped by another
                            // exception is still treated as a cancellation.
                            Throwable errorCursor = failure;
                            boolean cancelFailure = false;
                            while (errorCursor != null) {
                                if (errorCursor instanceof DownloadCancelledException) { cancelFailure = true; break; }
                                errorCursor = errorCursor.getCause();
                            }
                            if (cancelFailure) {
                                // The interrupted item is marked failed with the cancelled flag,
                                // and every later item from index+1 is cancelled.
                                DownloadStore.markFailed(service, request, saveUrl, failure, true);
                                DownloadStore.cancelFrom(index + 1, service, task.requests);
                                service.finishTask(task, true);
                                return;
                            }
                            String failedSource = request.provider;
                            // Only failures that CryptoUtil recognises as an expired login, and
                            // only when a session store exists, can drop a stored login.
                            if (service.cookieStore != null && CryptoUtil.isLoginExpiredError(failure)) {
                                String sourceKey = CryptoUtil.normalizeSource(failedSource);
                                if (sourceKey.length() != 0) {
                                    try {
                                        // Forget the stored login only if it is the one that was just rejected.
                                        CryptoUtil.LoginSession login = service.cookieStore.loadSessions().get(sourceKey);
                                        if (login != null && login.isUsable()) {
                                            // A null cookie is compared as an empty string, so
                                            // equals cannot throw here.
                                            if (saveCookie == null) saveCookie = "";
                                            if (saveCookie.equals(login.credential)) service.cookieStore.removeSession(sourceKey);
                                        }
                                    } catch (RuntimeException ignored) {}
                                }
                            }
                            // An ordinary failure is recorded in the counts and lists, and the
                            // loop moves on to the next item without retrying this one.
                            DownloadStore.markFailed(service, request, saveUrl, failure, false);
                            task.failedCount++;
                            task.failedRequests.add(request);
                            task.failedMessages.add(DownloadMessages.buildFailureMessage(request, failure.getMessage()));
                            // For example, a failure on index 0 of 2 saves nextIndex 1 and shows
                            // 50%.
                            int percent = task.currentPercent = Math.min(100, (task.nextIndex = index + 1) * 100 / total);
                            task.currentMessage = orDefault(request.title, "当前内容") + "下载失败";
                            DownloadStore.saveDownloadBatch(service, task);
                            service.updateProgress(task, percent, task.currentMessage, "", true);
                        }
                    }
                } catch (Throwable fatal) {
                    // Reached by errors raised outside the per-item handling, such as when saving
                    // after a null entry or inside the failure handler itself.
                    Throwable errorCursor = fatal;
                    boolean cancelled = false;
                    while (errorCursor != null) {
                        if (errorCursor instanceof DownloadCancelledException) { cancelled = true; break; }
                        errorCursor = errorCursor.getCause();
                    }
                    // A fatal error that is not a cancellation marks every remaining item failed;
                    // a cancellation falls through to the cancel path below.
                    if (!cancelled && !service.cancelRequested) {
                        service.failRemaining(task, orDefault(fatal.getMessage(), "后台下载服务异常"));
                        return;
                    }
                }
            }
        }
        // Reached when a cancel came before the loop, when the batch was created before the last
        // global cancel, or when a cancellation escaped the loop; all items from nextIndex are
        // cancelled.
        ArrayList<MainActivity.DownloadCallback> requests = task.requests;
        DownloadStore.cancelFrom(task.nextIndex, service, requests);
        service.finishTask(task, true);
    }

    /**
     * Prefers the application context so that queued work does not keep an Activity alive, and
     * falls back to the given context when that is null.
     */
    public static Context appContext(Context context) {
        if (context == null) return null;
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * Reads under LOCK so the answer agrees with the check-and-set in launchTask.
     */
    public static boolean isTaskRunning() {
        synchronized (LOCK) {
            CompletableFuture<Void> future = pendingTask;
            return future != null && !future.isDone();
        }
    }

    /**
     * For example, clampProgress(130, 100) is 100 and clampProgress(-5, 100) is 0.
     */
    public static int clampProgress(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Null and empty values both give the fallback.
     */
    public static String orDefault(String value, String fallback) {
        if (value == null) value = "";
        return value.length() != 0 ? value : fallback;
    }

    /**
     * Uses steps of 1024 with US formatting: 500 gives "500 B", 1536 gives "1.5 KB", and negative
     * sizes give "0 B".
     */
    public static String formatSize(long bytes) {
        double size = Math.max(0L, bytes);
        if (size < 1024.0) {
            return String.format(Locale.US, "%.0f B", Double.valueOf(size));
        }
        double kb = size / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", Double.valueOf(kb));
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.US, "%.1f MB", Double.valueOf(mb));
        }
        return String.format(Locale.US, "%.2f GB", Double.valueOf(mb / 1024.0));
    }

    /**
     * Returns the snapshot read before any refresh; the refresh runs asynchronously and only
     * starts while the state is inactive and finishedFlag is null.
     */
    public static DownloadState getState(Context context) {
        DownloadState state = currentState;
        if (!state.active && finishedFlag == null) {
            refreshState(context, false);
        }
        return state;
    }

    /**
     * Reports active if the launch future is unfinished, the state is active, or finishedFlag is
     * TRUE; otherwise it may start a refresh and returns false.
     */
    public static boolean isDownloadActive(Context context) {
        if (!isTaskRunning() && !currentState.active && !Boolean.TRUE.equals(finishedFlag)) {
            if (finishedFlag == null) {
                refreshState(context, false);
            }
            return false;
        }
        return true;
    }

    /**
     * The check and the creation of the future happen under one LOCK, so a call made while the
     * previous future is unfinished does nothing.
     */
    public static void launchTask(Context context) {
        Context app = appContext(context);
        synchronized (LOCK) {
            if (isTaskRunning()) return;
            CompletableFuture<Void> future = pendingTask = new CompletableFuture<>();
            taskExecutor.execute(new DownloadStateRunnable(app, future));
        }
    }

    /**
     * Only for supported sources with an explicitly chosen, non-default quality: fetches the
     * track's quality list and compares labels after normalizing both sides. A match rewrites the
     * source URL and clears qualityError; no match throws instead of falling back to another
     * quality.
     */
    public static void resolveQuality(MainActivity.DownloadCallback request, String cookie) throws java.io.IOException {
        String source = request.provider;
        if (!CryptoUtil.isSupportedSource(source)) return;
        String selectedQuality = request.quality;
        if ((selectedQuality == null ? "" : selectedQuality).isEmpty() || request.quality.startsWith("默认")) return;
        // The track id comes from the "hash" parameter for "kg" and from "id" otherwise; for "qq",
        // a non-empty "mid" replaces it.
        String trackId = MainActivity.ApiClient.getQueryParam(request.sourceUrl, "kg".equals(source) ? "hash" : "id");
        if ("qq".equals(source)) {
            String mid = MainActivity.ApiClient.getQueryParam(request.sourceUrl, "mid");
            if (!mid.isEmpty()) trackId = mid;
        }
        String urlPayload = CryptoUtil.buildSongQualityQuery(source, trackId);
        if (urlPayload.isEmpty()) throw new RuntimeException("无法核验所选音质，请重新选择");
        // Removes a trailing size suffix and " VIP", then lowercases; for example, "HQ 320K"
        // becomes "hq" and "Lossless VIP 25.3M" becomes "lossless".
        String targetQuality = (request.quality == null ? "" : request.quality)
                .replaceAll("\\s+(?:VIP\\s*)?[0-9.]+[KMGkmg].*$", "").replace(" VIP", "").trim().toLowerCase(Locale.US);
        String textResponse = MainActivity.ApiClient.fetchText(urlPayload, cookie, null);
        for (CryptoUtil.TrackEntry option : CryptoUtil.parseQualityList(source, textResponse)) {
            String label = (option.label == null ? "" : option.label).replaceAll("\\s+(?:VIP\\s*)?[0-9.]+[KMGkmg].*$", "").replace(" VIP", "").trim().toLowerCase(Locale.US);
            if (!label.equals(targetQuality)) continue;
            // qn is always set to the option's value; hash is also set when the option carries
            // one.
            request.sourceUrl = option.hash.isEmpty() ? MainActivity.ApiClient.setQueryParam(request.sourceUrl, "qn", option.value)
                    : MainActivity.ApiClient.setQueryParam(MainActivity.ApiClient.setQueryParam(request.sourceUrl, "qn", option.value), "hash", option.hash);
            request.quality = option.label;
            request.qualityError = "";
            return;
        }
        throw new RuntimeException("此作品没有可用的“" + request.quality + "”，未替换其他品质。");
    }

    /**
     * The force flag is recorded even when a refresh is already queued; otherwise the current
     * generation is captured under LOCK and passed to the queued refresh.
     */
    public static void refreshState(Context context, boolean force) {
        Context app = appContext(context);
        if (app == null) return;
        long generation;
        synchronized (LOCK) {
            refreshForced = force | refreshForced;
            if (!refreshing.compareAndSet(false, true)) return;
            generation = stateGeneration;
        }
        stateExecutor.execute(new ActionRunnable(0, generation, app));
    }

    /**
     * Bumps the generation and signals the live service, whose loop stops at its next check. An
     * active start task just gets stopRequested and a cancelling state; otherwise ACTION_CANCEL is
     * delivered to the service, retrying with startForegroundService if startService throws.
     */
    public static void cancelDownload(MainActivity activity) {
        synchronized (LOCK) {
            stateGeneration += 1L;
            refreshForced = false;
        }
        EpisodeDownloadService service = instance;
        if (service != null) {
            service.cancelRequested = true;
        }
        synchronized (LOCK) {
            if (taskActive) {
                stopRequested = true;
                DownloadState state = currentState;
                // Keeps the current progress and counts while marking the state active and
                // cancelling.
                currentState = new DownloadState(true, true, state.progress, state.completedCount, state.totalCount,
                        state.albumName, state.currentItem, "正在终止下载");
                launchTask(activity);
                return;
            }
        }
        Context context = appContext(activity);
        DownloadState state = getState(context);
        currentState = new DownloadState(state.active, true, state.progress, state.completedCount, state.totalCount,
                state.albumName, state.currentItem, "正在终止下载");
        Intent intent = new Intent(context, EpisodeDownloadService.class);
        intent.setAction(ACTION_CANCEL);
        launchTask(context);
        try {
            context.startService(intent);
        } catch (RuntimeException startFailure) {
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * All four fields change together under LOCK, so readers holding LOCK never see a mix of old
     * and new values.
     */
    public static void setState(DownloadState state, Boolean flag) {
        synchronized (LOCK) {
            stateGeneration += 1L;
            refreshForced = false;
            finishedFlag = flag;
            currentState = state;
        }
    }

    /**
     * On Android Q and later it tries the data-sync service type and falls back to the untyped
     * call. It records the shown values so updateProgress throttles from here, and returns false
     * if going foreground throws.
     */
    public final boolean startForegroundNotice(DownloadState state) {
        createChannel();
        Notification notification = buildNotification(state);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); }
                catch (RuntimeException ignored) { startForeground(NOTIFICATION_ID, notification); }
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            lastNotifyTime = System.currentTimeMillis(); lastNotifyProgress = state.progress; lastNotifyMessage = state.statusMessage;
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    public final void broadcastState() { try { Intent intent = new Intent(ACTION_STATE); intent.setPackage(getPackageName()); sendBroadcast(intent); } catch (RuntimeException ignored) {} }

    /**
     * A null state is shown as idle. The content text is the first line of the message (cut at the
     * newline character), with "正在下载" used when the message is empty, while the expanded text
     * shows the full message. Priority -1 and visibility 1 are the platform's low-priority and
     * public values. The cancel action sends ACTION_CANCEL back to this service.
     */
    public final Notification buildNotification(DownloadState state) {
        DownloadState shown = state == null ? DownloadState.idle() : state;
        String title = shown.cancelling ? "正在终止下载" : "好追下载";
        String message = shown.statusMessage;
        String text = orDefault(orDefault(message, "正在下载"), "正在下载");
        int newline = text.indexOf(10);
        String firstLine = newline >= 0 ? text.substring(0, newline) : text;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(2130968587);
        builder.setContentTitle(title);
        builder.setContentText(firstLine);
        builder.setStyle(new Notification.BigTextStyle().bigText(message));
        builder.setCategory("progress");
        builder.setPriority(-1);
        builder.setVisibility(1);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setProgress(100, shown.progress, false);
        PendingIntent contentIntent = buildContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Intent cancelIntent = new Intent(this, EpisodeDownloadService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        PendingIntent cancelPending = PendingIntent.getService(this, 21, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                "终止下载", cancelPending).build());
        return builder.build();
    }

    /**
     * Unchecked, so it can be thrown from any depth of the download code.
     */
    public final void checkCancelled() { if (cancelRequested) throw new DownloadCancelledException(); }

    /**
     * Finishes the batch and shuts the service down. A completed batch is forced to 100%; the
     * result is saved, and the task file is deleted under TASK_LOCK (plain delete as fallback).
     * The state becomes idle with finishedFlag FALSE, and a dismissible summary replaces the
     * ongoing notification under the same id. For example, 10 requests with 7 successes cancelled
     * reads as 7 succeeded and 3 unfinished.
     */
    public final void finishTask(DownloadStore.DownloadBatch completed, boolean cancelled) {
        if (completed == null) { finishIdle(); return; }
        if (!cancelled) completed.currentPercent = 100;
        DownloadStore.saveBatchResult(this, completed, cancelled);
        synchronized (DownloadStore.TASK_LOCK) {
            File file = new File(DownloadStore.getDownloadDir(this), "episode_download_task.json");
            try {
                new AtomicFile(file).delete();
            } catch (Exception deleteFailure) {
                try {
                    file.delete();
                } catch (Exception ignored) {}
            }
        }
        setState(DownloadState.idle(), Boolean.FALSE);
        try { stopForeground(true); } catch (RuntimeException ignored) {}
        String title = cancelled ? "下载已终止" : completed.failedCount > 0 ? "下载已完成，有失败" : "下载完成";
        String unit = orDefault(completed.itemUnit, "个文件");
        String text = "成功 " + completed.successCount + " " + unit;
        if (cancelled) {
            text = text + "，未完成 " + Math.max(0, completed.requests.size() - completed.successCount) + " " + unit;
        } else if (completed.failedCount > 0) {
            text = text + "，失败 " + completed.failedCount + " " + unit;
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(2130968587);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        builder.setCategory("status");
        builder.setPriority(0);
        builder.setVisibility(1);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setShowWhen(true);
        PendingIntent contentIntent = buildContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        try { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager != null) manager.notify(NOTIFICATION_ID, builder.build()); } catch (RuntimeException ignored) {}
        broadcastState(); releaseWakeLock(); stopSelf();
    }

    /**
     * Uses low importance with no sound; creating a channel with an existing id does not add a
     * duplicate.
     */
    public final void createChannel() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "下载任务", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("显示视频和音频下载进度");
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Marks every request from the clamped nextIndex onward as failed, counts only the non-null
     * ones, then finishes as a completed batch with failures. With 5 requests, nextIndex 2 and no
     * null entries, failedCount rises by 3.
     */
    public final void failRemaining(DownloadStore.DownloadBatch failed, String message) {
        if (failed == null) { finishIdle(); return; }
        int start = clampProgress(failed.nextIndex, failed.requests.size());
        DownloadStore.failFrom(this, failed.requests, start, message);
        for (int i = start; i < failed.requests.size(); i++) {
            MainActivity.DownloadCallback request = failed.requests.get(i);
            if (request == null) continue;
            failed.failedCount++;
            failed.failedRequests.add(request);
            failed.failedMessages.add(DownloadMessages.buildFailureMessage(request, message));
        }
        failed.nextIndex = failed.requests.size(); failed.currentMessage = orDefault(message, "下载失败"); finishTask(failed, false);
    }

    /**
     * Like finishTask but with no batch: no summary notification and no task file handling.
     */
    public final void finishIdle() {
        setState(DownloadState.idle(), Boolean.FALSE);
        try { stopForeground(true); } catch (RuntimeException ignored) {}
        broadcastState(); releaseWakeLock(); stopSelf();
    }

    @Override public final IBinder onBind(Intent intent) { return null; }

    /**
     * The worker runs the download runnable; cookieStore is null if it cannot be built, and the
     * download loop checks for that before using it.
     */
    @Override public final void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        createChannel();
        try {
            cookieStore = new CryptoUtil.SecureSessionStore(this);
        } catch (RuntimeException ignored) {
            cookieStore = null;
        }
    }

    /**
     * Marks the service destroyed and bumps the token, so pending resumeFrom calls are ignored.
     * Only the published instance clears the static field and records a stop for an active task.
     * shutdown does not interrupt a running download. The state is reset only when no task is
     * active and no batch is finishing, with finishedFlag null so the next getState refreshes.
     */
    @Override public final void onDestroy() {
        destroyed = true;
        token++;
        running = false;
        boolean ownsService = instance == this;
        if (ownsService) instance = null;
        synchronized (LOCK) { if (ownsService && taskActive) stopRequested = true; }
        releaseWakeLock();
        ExecutorService executor = worker;
        if (executor != null) executor.shutdown();
        if (ownsService && !taskActive && !finishing.get()) setState(DownloadState.idle(), null);
        super.onDestroy();
    }

    /**
     * The branches run in order: a cancel action sets the flag and launches a task. An active
     * start task without a resume batch only returns to the foreground and returns not-sticky. A
     * finishing or already-running service keeps going. Otherwise a new token is taken, and either
     * the handed-over batch is resumed or a load task is queued.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (destroyed) return START_NOT_STICKY;
        instance = this;
        // A sticky restart can deliver a null intent, which is treated as an empty action.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelRequested = true;
            launchTask(this);
        }

        synchronized (LOCK) {
            if (taskActive && resumeTask == null) {
                if (ACTION_CANCEL.equals(action)) stopRequested = true;
                // If the notification cannot be shown, the error is stored in notificationError
                // rather than thrown.
                if (!startForegroundNotice(currentState)) {
                    notificationError = new IllegalStateException("无法显示后台下载通知");
                }
                instance = this;
                broadcastState();
                return START_NOT_STICKY;
            }
        }

        if (finishing.get()) {
            if (ACTION_CANCEL.equals(action)) cancelRequested = true;
            return START_STICKY;
        }
        if (running) {
            if (cancelRequested) {
                DownloadState state = currentState;
                currentState = new DownloadState(true, true, state.progress, state.completedCount, state.totalCount, state.albumName, state.currentItem, "正在终止下载");
            }
            return START_STICKY;
        }
        DownloadStore.DownloadBatch task = resumeTask;
        resumeTask = null;
        running = true;
        // The token passed on here lets resumeFrom reject results that belong to an earlier start.
        final long currentToken = ++token;
        if (task != null) {
            resumeFrom(task, currentToken, true);
            return START_STICKY;
        }
        // The state is marked active with finishedFlag TRUE before the load task runs, so
        // isDownloadActive reports true meanwhile.
        setState(new DownloadState(true, cancelRequested, 0, 0, 0, "集", "", "正在恢复下载"), Boolean.TRUE);
        boolean started = startForegroundNotice(currentState);
        broadcastState();
        stateExecutor.execute(new EpisodeLoadTask(this, currentToken, started));
        return START_STICKY;
    }

    /**
     * Returns null when the package has no launch intent; callers then leave the notification
     * without a tap action.
     */
    public final PendingIntent buildContentIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Always updates the batch fields and the shared state, then notifies and broadcasts unless
     * throttled. Synchronized on the service, so the progress listener and the loop cannot
     * interleave updates.
     */
    public final synchronized void updateProgress(DownloadStore.DownloadBatch target, int progress, String message, String currentItem, boolean force) {
        if (target == null) return;
        int clamped = clampProgress(progress, 100);
        String safeMessage = orDefault(message, "正在下载");
        target.currentPercent = clamped;
        target.currentMessage = safeMessage;
        DownloadState state = currentState = new DownloadState(true, cancelRequested, clamped, target.successCount,
                target.requests.size(), orDefault(target.itemUnit, "集"), currentItem, safeMessage);
        long now = System.currentTimeMillis();
        if (!force && clamped == lastNotifyProgress && safeMessage.equals(lastNotifyMessage) && now - lastNotifyTime < 500L) return;
        // Non-forced updates are throttled to one notification per 500 ms.
        if (!force && now - lastNotifyTime < 500L) return;
        lastNotifyTime = now; lastNotifyProgress = clamped; lastNotifyMessage = safeMessage;
        try { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(state)); } catch (RuntimeException ignored) {}
        broadcastState();
    }

    public final void releaseWakeLock() {
        // Releases only a lock that is still held and always clears the field afterwards.
        try { PowerManager.WakeLock held = wakeLock; if (held != null && held.isHeld()) wakeLock.release(); } catch (RuntimeException ignored) {}
        wakeLock = null;
    }

    /**
     * A direct media playUrl is used as it is. Audio requests from "vbus" go through that
     * account's stored session, and other audio is resolved with the cookie. Non-audio sources use
     * the direct resolver when it applies and the play-URL resolver otherwise.
     */
    public final String resolveUrl(MainActivity.DownloadCallback request, String cookie) {
        String direct = (request.playUrl == null ? "" : request.playUrl).trim();
        if (MainActivity.ApiClient.isDirectMediaUrl(direct)) {
            return direct;
        }
        String source = (request.sourceUrl == null ? "" : request.sourceUrl).trim();
        if (DownloadStore.isAudioRequest(request)) {
            if ("vbus".equals(MainActivity.normalizeSource(request.provider))) {
                VBusAccountHelper.AccountManager sessionStore = new VBusAccountHelper.AccountManager(this);
                VBusNetworkClient api = new VBusNetworkClient();
                VBusAccountHelper.StoredSession session = sessionStore.loadSession();
                if (session != null) {
                    String sessionCookie = session.cookies;
                    // An empty cookie string skips the restore; a restore that fails stops this
                    // item with an account error.
                    if (!sessionCookie.isEmpty() && !api.restoreCookies(sessionCookie)) {
                        throw new VBusAccountHelper.AccountException("声音巴士登录状态不可用，请重新登录。");
                    }
                }
                // With no stored session, the play URL is requested with an empty token.
                String resolved = api.getPlayUrl(VoiceUrlCodec.normalizeSourceUrl(source), session != null ? session.session.token : "");
                VBusAccountHelper.StoredSession current = sessionStore.loadSession();
                // The account must not change while the address is being resolved.
                if (session == null ? current != null : current == null || !session.session.equals(current.session)) {
                    throw new VBusAccountHelper.AccountException("声音巴士账号已改变，请重新下载。");
                }
                return resolved;
            }
            return MainActivity.ApiClient.resolveAudioUrl(source, cookie, true);
        }
        if (MainActivity.ApiClient.canResolveDirectly(source)) {
            return MainActivity.ApiClient.resolveDirect(source).url;
        }
        return MainActivity.ApiClient.resolvePlayUrl(source, null).url;
    }

    /**
     * Ignores calls from a destroyed or replaced service or with a stale token, and goes idle on a
     * null batch. Once the foreground notice is shown it starts the download runnable at most
     * once; otherwise the batch is handed to a DelayedAction on stateExecutor.
     */
    public final void resumeFrom(DownloadStore.DownloadBatch task, long currentToken, boolean showForeground) {
        if (destroyed || instance != this || currentToken != token) return;
        if (task == null) {
            running = false;
            finishIdle();
            return;
        }
        DownloadState state = DownloadState.fromTask(task);
        // While a cancel is pending, the message is replaced with the cancelling text so the
        // notification does not show stale progress text.
        currentState = new DownloadState(true, cancelRequested, state.progress, state.completedCount, state.totalCount, state.albumName, state.currentItem, cancelRequested ? "正在终止下载" : state.statusMessage);
        finishedFlag = Boolean.TRUE;
        if (showForeground && startForegroundNotice(currentState)) {
            // Clearing running lets a later start command reach the finishing check instead of the
            // running branch.
            running = false;
            broadcastState();
            if (finishing.compareAndSet(false, true)) worker.execute(new EpisodeDownloadRunnable(this));
            return;
        }
        stateExecutor.execute(new DelayedAction(this, currentToken, task, 1));
    }

    /**
     * Receives the error reported by abortStart after the service has been stopped.
     */
    public interface StartCallback { void onError(Throwable error); }

    /**
     * Immutable snapshot shown to the UI and the notification. The constructor clamps progress to
     * 0..100, raises negative counts to 0 and turns null strings into empty ones, so readers never
     * get nulls.
     */
    public static final class DownloadState {
        public final boolean active;
        public final boolean cancelling;
        public final int progress;
        public final int completedCount;
        public final int totalCount;
        public final String albumName;
        public final String currentItem;
        public final String statusMessage;

        public DownloadState(boolean active, boolean cancelling, int progress, int completedCount, int totalCount,
                             String albumName, String currentItem, String statusMessage) {
            this.active = active;
            this.cancelling = cancelling;
            this.progress = EpisodeDownloadService.clampProgress(progress, 100);
            this.completedCount = Math.max(0, completedCount);
            this.totalCount = Math.max(0, totalCount);
            this.albumName = albumName == null ? "" : albumName;
            this.currentItem = currentItem == null ? "" : currentItem;
            this.statusMessage = statusMessage == null ? "" : statusMessage;
        }

        /**
         * The current item key is filled in only when nextIndex points inside the request list; at
         * nextIndex == size it is empty.
         */
        public static DownloadState fromTask(DownloadStore.DownloadBatch task) {
            if (task == null) {
                return idle();
            }
            int next = task.nextIndex;
            ArrayList<MainActivity.DownloadCallback> requests = task.requests;
            String item = next >= 0 && next < requests.size() ? DownloadStore.episodeKey(requests.get(task.nextIndex)) : "";
            return new DownloadState(true, false, task.currentPercent, task.successCount, requests.size(),
                    EpisodeDownloadService.orDefault(task.itemUnit, "集"), item,
                    EpisodeDownloadService.orDefault(task.currentMessage, "正在恢复下载"));
        }

        public static DownloadState idle() {
            return new DownloadState(false, false, 0, 0, 0, "集", "", "");
        }
    }

    /**
     * The download loop detects this anywhere in a failure's cause chain and treats the item, and
     * every item after it, as cancelled instead of failed.
     */
    public static final class DownloadCancelledException extends RuntimeException {
        public DownloadCancelledException() {
            super("下载已取消");
        }
    }
}
