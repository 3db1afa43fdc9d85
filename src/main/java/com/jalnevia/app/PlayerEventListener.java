/*
 * Reacts to playback events from one player instance on behalf of MainActivity, mostly by reading
 * and writing the activity's shared playback fields, timers and UI. Each callback first checks
 * that this listener's player id and holder still match the activity's current generation and
 * player, and that the activity is in playback mode 3, so events from a replaced player are
 * dropped. Ready, buffering and ended states update stall and buffer tracking, and first-frame and
 * video-size events clear loading state and set the aspect ratio. Errors are logged with a cause
 * chain built by describePlayerError, then pass through an ordered chain of recovery steps that
 * ends with releasing the player and showing an error message.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.Locale;

import org.json.JSONObject;

import ai.onnxruntime.a_2;
import http.HttpException;
import media.CodeException;
import media.FrameSize;
import media.PlaybackEvents;
import app.callback.PlayerHolder;

public final class PlayerEventListener implements PlaybackEvents.Listener {
    public final MainActivity activity;
    /**
     * Generation number this listener was created for; every callback compares it with
     * activity.videoGeneration to discard events from a player that has since been replaced.
     */
    public final int playerId;
    public final PlayerHolder player;
    /**
     * Set once the start toast has been shown, so a later ready transition of the same player does
     * not show it again.
     */
    public boolean startNotified = false;
    /**
     * Set once an error or the end of playback has been dealt with. onStateChanged and onError
     * return early while it is true; onFirstFrame and onVideoSize do not check it.
     */
    public boolean errorHandled = false;

    public PlayerEventListener(int playerId, PlayerHolder player, MainActivity activity) {
        this.activity = activity;
        this.playerId = playerId;
        this.player = player;
    }

    @Override
    public final void onStateChanged(int state) {
        // Stale listeners stop here: after a new player is created the activity's generation or
        // player reference no longer matches, so this listener's events change nothing.
        if (playerId != activity.videoGeneration || activity.player != player || activity.playbackMode != 3 || errorHandled) {
            return;
        }
        PlayerHolder holder = (PlayerHolder) player;
        MainActivity.logEvent(activity, "player_state", a_2.j("playerId=", playerId, ", state=").append(MainActivity.stateName(activity, state)).append(", live=").append(activity.isLive).append(", playWhenReady=").append(holder.getPlayWhenReady()).append(", position=").append(MainActivity.formatTime(holder.getCurrentPosition())).append(", buffered=").append(holder.getBufferedPercentage()).append("%, media=").append(MainActivity.maskUrl(activity.currentMediaUrl)).toString());
        // Ready state: stall, buffer and loading tracking are cleared so the watchers started in
        // the buffering branch start fresh on the next buffering phase.
        if (state == 3) {
            activity.readyPlayerId = playerId;
            activity.stallTimer.reset();
            activity.stallDetected = false;
            activity.bufferTimer.reset();
            activity.loadingState.clear();
            activity.recoveryPending = false;
            // A non-negative pendingResumeMs, set for example before a URL refresh reload, is
            // applied here once the new player can seek.
            if (activity.pendingResumeMs >= 0) {
                // Seek failures are swallowed so the rest of the ready handling still runs.
                try {
                    activity.seekPlayer(activity.pendingResumeMs, player);
                }
                catch (Exception ignored) {}
            }
            activity.updateLoadingTimeout(0L);
            // Ready but not set to play means the user paused, so progress updates are started
            // only when playback is actually running.
            activity.playbackStopped = !holder.getPlayWhenReady();
            activity.markPlayerReady(playerId);
            activity.refreshPlayerUi();

            activity.refreshPlayerUi();
            if (!activity.playbackStopped) {
                activity.startProgressUpdates();
            }
            // Any earlier first-frame check is removed before a new one is posted, so at most one
            // check referenced by activity.firstFrameCheck is pending, firing 3500 ms after the
            // latest ready state.
            if (activity.firstFrameCheck != null) {
                activity.mainHandler.removeCallbacks(activity.firstFrameCheck);
            }
            activity.firstFrameCheck = new FirstFrameCheckRunnable(playerId, player, activity);
            activity.mainHandler.postDelayed(activity.firstFrameCheck, 3500L);
            MainActivity.refreshPlayerUi(playerId, player, activity);
            if (!startNotified) {
                MainActivity.PlaybackItem item = activity.currentItem;
                // Silent sources never set startNotified, so no start toast is shown for them.
                if (item == null || !MainActivity.isSilentSource(item.source)) {
                    startNotified = true;
                    activity.showToast("开始播放");
                }
            }
        } else if (state == 4) {
            MainActivity.logEvent(activity, "player_ended", a_2.j("playerId=", playerId, ", live=").append(activity.isLive).append(", position=").append(activity.currentPositionMs()).toString());
            // If handlePlaybackEnded reports true, errorHandled blocks any later state or error
            // events from this player.
            errorHandled = activity.handlePlaybackEnded(playerId, "player_ended");
        } else if (state == 2) {
            // Buffering state starts the stall and buffer watchers with this player's id and
            // holder, so those watchers can also tell when this player has been replaced.
            activity.showBuffering();
            activity.startStallCheck(playerId, player);
            activity.startBufferWatch(playerId, player);
            if (playerId == activity.videoGeneration && activity.player == player) {
                MainActivity.refreshPlayerUi(playerId, player, activity);
            }
        }
    }

    @Override
    public final void onFirstFrame() {
        if (playerId != activity.videoGeneration || activity.player != player || activity.playbackMode != 3) {
            return;
        }
        // The first decoded frame means loading succeeded, so the loading timeout and all stall
        // and recovery state are cleared.
        activity.cancelLoadingTimeout();
        activity.firstFrameShown = true;
        if (activity.scanSession != null) {
            activity.scanSession.resetScan();
        }
        activity.stallDetected = false;
        activity.recoveryPending = false;
        activity.stallTimer.reset();
        activity.bufferTimer.reset();
        activity.loadingState.clear();
        // Only on-demand playback hides the loading overlay here; live and replay playback leave
        // it to other code.
        if (!activity.isLive && !activity.isReplay) {
            activity.setLoadingOverlay(false);
        }
        if (activity.currentItem != null && MainActivity.isSilentSource(activity.currentItem.source)) {
            activity.showVideoStatus("正在播放");
        }
        // The live start time is restarted at the first frame and the lag report flag is cleared,
        // so live lag is measured from when the picture actually appeared.
        if (activity.isLive && !activity.externalPlayback) {
            activity.liveStartTime = System.currentTimeMillis();
            activity.liveLagReported = false;
        }
        MainActivity.reportEvent(activity, "player_first_frame", "playerId=" + playerId + ", live=" + activity.isLive + ", position=" + activity.currentPositionMs());
        activity.syncPlayerTracks(playerId, player);
        MainActivity.refreshPlayerUi(playerId, player, activity);
    }

    @Override
    public final void onVideoSize(FrameSize size) {
        if (playerId != activity.videoGeneration || activity.player != player || activity.playbackMode != 3) {
            return;
        }
        // A null size is logged as 0x0 with ratio 0 and then ignored by the check below.
        MainActivity.logEvent(activity, "player_video_size", a_2.j("playerId=", playerId, ", width=").append(size == null ? 0 : size.width).append(", height=").append(size == null ? 0 : size.height).append(", pixelRatio=").append(size == null ? 0.0f : size.pixelRatio).append(", rotationAppliedByDecoder=true").toString());
        if (size == null || size.width <= 0 || size.height <= 0) {
            return;
        }
        // A non-positive or NaN pixel ratio counts as square pixels.
        float pixelRatio = size.pixelRatio > 0.0f ? size.pixelRatio : 1.0f;
        // Example: a 1440x1080 frame with pixel ratio 1.3333 gives 1440 * 1.3333 / 1080 ≈ 1.78,
        // the same as a 1920x1080 frame with square pixels.
        activity.videoAspectRatio = size.width * pixelRatio / size.height;
        activity.applyAspectRatio();
    }

    @Override
    public final void onError(CodeException error) {
        // The errorHandled check keeps a second error from the same player from running recovery
        // again after one step has taken over.
        if (playerId != activity.videoGeneration || activity.player != player || activity.playbackMode != 3 || errorHandled) {
            return;
        }
        activity.cancelLoadingTimeout();
        // The description is built before any recovery so the reported event carries the full
        // cause chain even when playback is later stopped.
        String detail = describePlayerError(error);
        StringBuilder logBuilder = new StringBuilder("playerId=");
        logBuilder.append(playerId).append(", live=").append(activity.isLive).append(", replay=").append(activity.isReplay).append(", title=");
        a_2.n(activity.videoTitle, "", logBuilder, ", media=");
        // The source index logged is the replay index during replay, otherwise the normal source
        // index.
        MainActivity.reportEvent(activity, "player_error", logBuilder.append(MainActivity.maskUrl(activity.currentMediaUrl)).append(", sourceIndex=").append(activity.isReplay ? activity.replaySourceIndex : activity.sourceIndex).append(", network=").append(activity.networkType()).append(", ").append(detail).toString());
        // Recovery is only attempted while playback is still active.
        if (activity.playbackStopped || !activity.autoRecoveryEnabled || activity.externalPlayback) {
            return;
        }
        // Decoder failures switch to software decoding before any other recovery.
        boolean decoderFailure = false;
        // Codes 4001 to 4005 count as decoder failures; 4006 and all other codes go straight to
        // the general recovery chain.
        if (error != null) {
            switch (error.errorCode) {
                case 4001:
                case 4002:
                case 4003:
                case 4004:
                case 4005:
                    decoderFailure = true;
                    break;
                default:
                    break;
            }
        }
        // Software fallback is tried only for on-demand playback on the internal player, once per
        // URL as checked by isSoftwareFallbackTried, and only while hardware decoding is in use;
        // otherwise a decoder error falls through to the steps below.
        if (decoderFailure
                && !activity.isLive
                && !activity.isReplay
                && !activity.externalPlayback
                && !activity.isExternalOutput()
                && !activity.playbackStopped
                && activity.autoRecoveryEnabled
                && activity.playbackMode == 3
                && !activity.softwareDecoding
                && activity.canUseSoftwareDecoder()
                && !activity.currentMediaUrl.isEmpty()
                && !activity.isSoftwareFallbackTried(activity.currentMediaUrl)) {
            String fallbackUrl = activity.currentMediaUrl;
            // A negative position is clamped to 0 so the fallback starts at the beginning instead
            // of an invalid offset.
            int resumeMs = Math.max(0, activity.currentPositionMs());
            activity.fallbackMediaUrl = fallbackUrl;
            // The fallback URL and the current request id are recorded together, tying the
            // fallback to this load request.
            activity.fallbackRequestId = activity.videoRequestId;
            MainActivity.logEvent(activity, "video_software_fallback", "code=" + error.errorCode + ", resumeMs=" + resumeMs);
            activity.showVideoStatus("正在切换兼容解码。");
            // The failed decoder shows no picture any more; a frame it showed before must not
            // make VlcLoadTask take the loaded fallback for stale.
            activity.firstFrameShown = false;
            // An existing LibVLC instance starts playback immediately; otherwise a load task is
            // prepared with the current generation and run on the shared thread pool.
            if (activity.libVlc != null) {
                activity.startVlcPlayback(resumeMs, fallbackUrl);
            } else {
                int requestId = activity.videoRequestId;
                int currentId = activity.videoGeneration;
                String userAgent = MainActivity.orDefault(activity.userAgent, "Dalvik/2.1.0 (Linux; U; Android 10)");
                activity.prepareVlcLoad(userAgent, fallbackUrl, currentId, resumeMs)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            // The fallback now owns playback, so further errors and state changes from the failed
            // player are ignored.
            errorHandled = true;
            return;
        }
        int errorCode = error.errorCode;
        int httpCode = 0;
        Throwable cause = error;
        // Walks at most eight causes and keeps the response code of the first HttpException found;
        // httpCode stays 0 when none is found within that depth.
        for (int depth = 0; cause != null && depth < 8; depth++) {
            if (cause instanceof HttpException) {
                httpCode = ((HttpException) cause).responseCode;
                break;
            }
            cause = cause.getCause();
        }
        // A bad HTTP status other than 401/403 skips this recovery step.
        boolean skipRecovery = errorCode == 2004 && httpCode != 0 && httpCode != 401 && httpCode != 403;
        // Example: code 2004 with HTTP 404 skips tryRecoverFromError, while 2004 with 403, or with
        // no HTTP cause found, still tries it.
        if (!skipRecovery && activity.tryRecoverFromError(errorCode)) {
            return;
        }
        // Live and replay each get their own retry; if it declines, control continues to the steps
        // below, which for live and replay reach only the final failure branch.
        if (activity.isLive && activity.retryLive()) {
            return;
        }
        if (activity.isReplay && activity.retryReplay()) {
            return;
        }
        // Codes 3001 to 3004 mark a parsing error, which never switches source but may still retry
        // the current one.
        boolean parsingError = error.errorCode >= 3001 && error.errorCode <= 3004;
        if (!activity.isLive && !activity.isReplay && !parsingError && activity.switchToNextSource("player_error")) {
            errorHandled = true;
            return;
        }
        if (!activity.isLive && !activity.isReplay && !parsingError && activity.switchToNextSource("player_error")) {
            return;
        }
        // Retrying the current source does not set errorHandled, so the next error from this
        // player runs the chain again.
        if (!activity.isLive && !activity.isReplay && activity.retryCurrentSource("player_error")) {
            return;
        }
        // The URL refresh is allowed only once: canRefreshUrl is cleared before reloading, and the
        // current position is kept in pendingResumeMs for the ready handler to seek to.
        if (!activity.isLive && !activity.isReplay && activity.canRefreshUrl && MainActivity.canRefresh(activity.currentItem)) {
            activity.canRefreshUrl = false;
            activity.pendingResumeMs = Math.max(0, activity.currentPositionMs());
            errorHandled = true;
            activity.showToast("正在重新获取播放地址。");
            activity.loadItem(activity.currentItem, false);
            return;
        }
        if (!activity.isLive && !activity.isReplay) {
            boolean transcodeHandled = false;
            // Server transcoding is considered only for non-content URIs and error 4003, and only
            // when its detail text matches one of the listed decoder or capability phrases.
            if (!AudioFileHelper.isContentUri(activity.currentMediaUrl)) {
                boolean unsupportedFormat = false;
                if (error.errorCode == 4003) {
                    String lowerDetail = MainActivity.orDefault(detail, "").toLowerCase(Locale.US);
                    unsupportedFormat = lowerDetail.contains("no_exceeds_capabilities") || lowerDetail.contains("format_supported=no")
                            || lowerDetail.contains("mediacodecvideorenderer") || lowerDetail.contains("decoder failed");
                }
                if (unsupportedFormat && !activity.externalPlayback) {
                    String mediaUrl = MainActivity.orDefault(activity.currentMediaUrl, "");
                    // URLs already on the transcode HLS path are not sent for transcoding again,
                    // so such an error falls through to the final failure branch.
                    if (mediaUrl.length() != 0 && !MainActivity.orDefault(mediaUrl, "").contains("/transcode/hls/")) {
                        // A transcode already in progress counts as handled, so repeated errors
                        // wait for it instead of stopping playback.
                        if (activity.transcodeRequested) {
                            transcodeHandled = true;
                        } else if (!mediaUrl.equals(activity.lastTranscodeUrl)) {
                            activity.lastTranscodeUrl = mediaUrl;
                            // With no saved token no request is made; playback stops and the error
                            // asks the user to log in or switch lines, and the branch still counts
                            // as handled.
                            if (activity.savedToken().length() == 0) {
                                MainActivity.logEvent(activity, "transcode_skipped", "reason=login_required, media=" + MainActivity.maskUrl(mediaUrl));
                                activity.playbackStopped = true;
                                activity.showErrorOverlay(true);
                                activity.refreshPlayerUi();
                                activity.showPlayerError("当前线路编码不支持，登录后可尝试服务器转码播放，也可以返回换线路。");
                            } else {
                                // Incrementing videoRequestId gives the transcode job a fresh id.
                                int transcodeJobId = ++activity.videoRequestId;
                                JSONObject headers = activity.buildHeaders();
                                String referer = MainActivity.orDefault(activity.referer, MainActivity.REFERER);
                                String title = MainActivity.orDefault(activity.videoTitle, activity.currentItem == null ? "" : MainActivity.itemTitle(activity.currentItem, activity.episodeIndex));
                                activity.transcodeRequested = true;
                                MainActivity.logEvent(activity, "transcode_start", "media=" + MainActivity.maskUrl(mediaUrl) + ", referer=" + MainActivity.maskUrl(referer) + ", title=" + MainActivity.orDefault(title, ""));
                                activity.showPlayerError("当前线路编码不支持，正在请求服务器转码。");
                                new TranscodeTask(activity, mediaUrl, referer, title, headers, transcodeJobId).execute(new Void[0]);
                            }
                            transcodeHandled = true;
                        }
                    }
                }
            }
            // Any transcode outcome above ends error handling here without releasing the player.
            if (transcodeHandled) {
                errorHandled = true;
                return;
            }
        }
        // Final failure: every recovery step declined, so the player is released, the loading
        // timeout is cleared and a message matching live, replay or on-demand playback is shown.
        errorHandled = true;
        activity.releasePlayer();
        activity.playbackStopped = true;
        activity.updateLoadingTimeout(0L);
        activity.showErrorOverlay(true);
        activity.refreshPlayerUi();
        activity.showPlayerError(activity.isLive ? "直播播放失败，请返回后重新打开频道。" : activity.isReplay ? "回看播放失败，可返回复制或分享链接。" : "播放失败，请返回换线路，或重新打开当前剧集。");
    }

    /**
     * Builds the text logged for an error: code and symbolic name, the message cut to 600
     * characters, then up to six causes, each with class name, message cut to 500 characters and
     * any HTTP response code.
     */
    private String describePlayerError(CodeException error) {
        StringBuilder builder = new StringBuilder();
        if (error == null) {
            builder.append("unknown_error");
            return builder.toString();
        }
        builder.append("errorCode=").append(error.errorCode)
                .append(", name=").append(mediaPlayerErrorName(error.errorCode));
        String errorMessage = MainActivity.orDefault(error.getMessage(), "");
        if (errorMessage.length() > 0) {
            builder.append(", message=").append(MainActivity.truncate(600, errorMessage));
        }
        // Depth starts at 0 with the error itself, so cause0 is always the error's own class.
        Throwable cause = error;
        int depth = 0;
        while (cause != null && depth < 6) {
            builder.append(", cause").append(depth)
                    .append("=").append(cause.getClass().getName());
            String causeMessage = MainActivity.orDefault(cause.getMessage(), "");
            if (causeMessage.length() > 0) {
                builder.append(":").append(MainActivity.truncate(500, causeMessage));
            }
            if (cause instanceof HttpException) {
                HttpException httpException = (HttpException)cause;
                builder.append(", httpCode=").append(httpException.responseCode);
            }
            cause = cause.getCause();
            depth++;
        }
        return builder.toString();
    }

    /**
     * Maps a numeric player error code to its constant name for logs; for example 2004 yields
     * "ERROR_CODE_IO_BAD_HTTP_STATUS".
     */
    private static String mediaPlayerErrorName(int errorCode) {
        switch (errorCode) {
            case -100:
                return "ERROR_CODE_DISCONNECTED";
            case -6:
                return "ERROR_CODE_NOT_SUPPORTED";
            case -4:
                return "ERROR_CODE_PERMISSION_DENIED";
            case -3:
                return "ERROR_CODE_BAD_VALUE";
            case -2:
                return "ERROR_CODE_INVALID_STATE";
            case 7000:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case 7001:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            case -110:
                return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            case -109:
                return "ERROR_CODE_END_OF_PLAYLIST";
            case -108:
                return "ERROR_CODE_SETUP_REQUIRED";
            case -107:
                return "ERROR_CODE_SKIP_LIMIT_REACHED";
            case -106:
                return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            case -105:
                return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            case -104:
                return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            case -103:
                return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            case -102:
                return "ERROR_CODE_AUTHENTICATION_EXPIRED";
            case 1000:
                return "ERROR_CODE_UNSPECIFIED";
            case 1001:
                return "ERROR_CODE_REMOTE_ERROR";
            case 1002:
                return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case 1003:
                return "ERROR_CODE_TIMEOUT";
            case 1004:
                return "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case 2000:
                return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2003:
                return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case 2004:
                return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 2005:
                return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case 2006:
                return "ERROR_CODE_IO_NO_PERMISSION";
            case 2007:
                return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case 2008:
                return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case 3001:
                return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case 3002:
                return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case 3003:
                return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case 3004:
                return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case 4001:
                return "ERROR_CODE_DECODER_INIT_FAILED";
            case 4002:
                return "ERROR_CODE_DECODER_QUERY_FAILED";
            case 4003:
                return "ERROR_CODE_DECODING_FAILED";
            case 4004:
                return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case 4005:
                return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case 4006:
                return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            case 5001:
                return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case 5002:
                return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case 5003:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case 5004:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case 6000:
                return "ERROR_CODE_DRM_UNSPECIFIED";
            case 6001:
                return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case 6002:
                return "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case 6003:
                return "ERROR_CODE_DRM_CONTENT_ERROR";
            case 6004:
                return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case 6005:
                return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case 6006:
                return "ERROR_CODE_DRM_SYSTEM_ERROR";
            case 6007:
                return "ERROR_CODE_DRM_DEVICE_REVOKED";
            case 6008:
                return "ERROR_CODE_DRM_LICENSE_EXPIRED";
            default:
                // Unlisted codes of 1000000 or more are labelled as custom codes; all other
                // unlisted codes, such as 4007 or -1, are labelled invalid.
                if (errorCode >= 1000000) return "custom error code";
                return "invalid error code";
        }
    }
}
