/*
 * Prepares one playback start for PlaybackKeepAliveService and hands it off. It may move to
 * another queue entry, rewrite the intent's queue and song extras, pick a quality and label for
 * the chosen song, and build the playback intent with a saved position. It then posts a
 * PlaybackRunnable through postIfCurrent. startId is checked between stages, so a start that is no
 * longer current returns early. Any Throwable posts an AudioQueueRetry that carries the retry
 * count, the error and the original inputs.
 */
package com.jalnevia.app;

import android.content.Intent;

import app.callback.CallbackDispatcher;

import java.io.IOException;

public final class PlaybackStartTask implements Runnable {

    public final PlaybackKeepAliveService playbackService;

    public final int startId;

    /**
     * 0 plays the entry already in the intent; any other value asks PlaybackQueue.findNext for
     * another entry.
     */
    public final int sourceMode;

    public final MainActivity.PlaybackCallback source;

    public final Intent intent;

    public final PlaybackQueue session;

    public final int retryCount;

    public final boolean keepAlive;

    public PlaybackStartTask(PlaybackKeepAliveService playbackService, int startId, int sourceMode,
                             MainActivity.PlaybackCallback source, Intent intent, PlaybackQueue session,
                             int retryCount, boolean keepAlive) {
        this.playbackService = playbackService;
        this.startId = startId;
        this.sourceMode = sourceMode;
        this.source = source;
        this.intent = intent;
        this.session = session;
        this.retryCount = retryCount;
        this.keepAlive = keepAlive;
    }

    @Override
public void run() {
        PlaybackKeepAliveService playbackService = this.playbackService;
        int startId = this.startId;
        int sourceMode = this.sourceMode;
        MainActivity.PlaybackCallback source = this.source;
        Intent intent = this.intent;
        PlaybackQueue session = this.session;
        int retryCount = this.retryCount;
        boolean keepAlive = this.keepAlive;
        MainActivity.PlaybackCallback current = null;
        MainActivity.SongInfo song;
        Intent request;
        try {
            // Stops at once when a newer start has replaced this one.
            if (!playbackService.isCurrentStart(startId)) {
                return;
            }
            // A non-zero mode moves to another queue entry before playback starts.
            current = sourceMode == 0
                    ? null
                    : PlaybackQueue.findNext(source,
                            sourceMode,
                            "list".equals(intent.getStringExtra("queue_loop_mode")),
                            new CallbackDispatcher(17, playbackService));
            // When a move was asked for but no entry came back, PlaybackTimeoutTask with mode 0 is
            // posted instead of playback.
            if (sourceMode != 0 && current == null) {
                playbackService.postIfCurrent(startId, new PlaybackTimeoutTask(playbackService, startId, 0));
                return;
            }
            if (current != null) {
                // The queue extras and index are replaced, so the steps below read the new entry,
                // not the one the intent arrived with.
                intent.putStringArrayListExtra("queue_urls", PlaybackQueue.getSongSubtitles(current));
                intent.putStringArrayListExtra("queue_titles", PlaybackQueue.getSongNames(current));
                intent.putExtra("queue_index", current.index);
                song = current.songs.get(current.index);
                intent.putExtra("url", PlaybackQueue.getDisplayName(song));
                intent.putExtra("title", PlaybackQueue.describeSong(song));
            }
            // Checked again because the start may have been replaced during the queue step.
            if (!playbackService.isCurrentStart(startId)) {
                return;
            }
            MainActivity.PlaybackCallback queue = current == null ? source : current;
            // A missing index reads as -1, and an out-of-range index skips the quality step,
            // leaving the intent's url as it was.
            int index = intent.getIntExtra("queue_index", -1);
            if (queue != null && index >= 0 && index < queue.songs.size()) {
                song = queue.songs.get(index);
                intent.putExtra("usage_resource", AudioDownloader.musicUri(song));
                // Local songs skip quality resolution and get a fixed label.
                MainActivity.QualityOption selected = "local".equals(song.source)
                        ? null : QualityPrefs.resolveQuality(playbackService, song, "");
                String label;
                if ("local".equals(song.source)) {
                    label = "本地原文件";
                } else if (selected != null) {
                    label = selected.label;
                } else {
                    // Without an explicit quality the label tells apart no saved choice from a
                    // saved choice that cannot be used; a failed read counts as the second case.
                    try {
                        label = QualityPrefs.loadSavedQuality(playbackService, song.source) == null
                                ? "默认（自动）" : "默认（已记住的音质暂不可用）";
                    } catch (IOException ignored) {
                        label = "默认（已记住的音质暂不可用）";
                    }
                }
                intent.putExtra("music_quality_label", label);
                intent.putExtra("music_quality_explicit", selected != null);
                // Only an explicitly resolved quality replaces the url with its own.
                if (selected != null) intent.putExtra("url", selected.url);
            }
            if (!playbackService.isCurrentStart(startId)) return;
            request = playbackService.buildPlaybackIntent(intent, false);
            // The resume position comes from saved progress for the chosen queue and the index in
            // the built request.
            request.putExtra("position", PlaybackProgressStore.getSavedProgressAt(playbackService, queue,
                    request.getIntExtra("queue_index", -1)));
            playbackService.postIfCurrent(startId,
                    new PlaybackRunnable(playbackService, startId, current, session, source, request));
        } catch (Throwable first) {
            playbackService.postIfCurrent(startId,
                    new AudioQueueRetry(playbackService, startId, retryCount, first, keepAlive, intent, source,
                            sourceMode, session));
        }
    }
}
