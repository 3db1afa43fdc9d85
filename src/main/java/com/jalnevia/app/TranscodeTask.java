/*
 * Asks the server to start transcoding a media item in the background. Back on the UI thread, it
 * either reports the failure or starts video playback from the returned playUrl. doInBackground
 * runs inside a usage trace span and retries once with a refreshed session key when the first call
 * fails with an expired session. onPostExecute always clears transcodeRunning. It then drops the
 * result unless requestId still equals videoRequestId and the player is in mode 3, active and
 * showing, so a reply to an older request cannot change the current playback.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class TranscodeTask extends AsyncTask<Void, Void, JSONObject> {
  public final MainActivity activity;
  public final int requestId;
  public final String media;
  public final String sourceKey;
  public final String profile;
  public final JSONObject options;
  public Throwable error;

  public TranscodeTask(MainActivity activity, String media, String sourceKey, String profile, JSONObject options, int requestId) {
    this.activity = activity;
    this.media = media;
    this.sourceKey = sourceKey;
    this.profile = profile;
    this.options = options;
    this.requestId = requestId;
  }

  @Override
  public final JSONObject doInBackground(Void... ignored) {
    // try-with-resources closes the span whether the call returns, retries or throws.
    try (AudioDownloader.TraceSpan ignoredSpan = AudioDownloader.beginUsage(activity, "play", activity.videoTitle, activity.usageSource(), "")) {
      try {
        return MainActivity.ApiClient.startTranscode(activity.requireSessionKey(), media, sourceKey, profile, options);
      } catch (Exception e) {
        // Retry once with a refreshed session key when the server rejected the current one.
        if (!MainActivity.isSessionExpired(e)) throw e;
        String backupBaseUrl;
        // The refresh runs under the shared SessionManager.sessionLock, so refreshes from
        // different threads happen one at a time.
        synchronized (SessionManager.sessionLock) {
          backupBaseUrl = activity.refreshSessionKey();
        }
        // There is a single retry. If this call fails too, the outer catch records that error.
        return MainActivity.ApiClient.startTranscode(backupBaseUrl, media, sourceKey, profile, options);
      }
    } catch (Throwable e) {
      // A null return with error set tells onPostExecute that the call failed.
      error = e;
      return null;
    }
  }

  @Override
  public final void onPostExecute(JSONObject result) {
    activity.transcodeRunning = false;
    if (requestId != activity.videoRequestId || activity.playbackMode != 3 || !activity.videoActive || !activity.isPlayerShowing()) return;
    if (result == null) {
      // Cancellations end silently, without a message or a failure state.
      if (MainActivity.isCancellation(error)) return;
      if (MainActivity.isLoginExpired(error)) activity.handleSessionExpired(activity.currentAccount());
      String message;
      if (MainActivity.isLoginExpired(error)) {
        message = "登录已过期，请重新登录后再试服务器转码。";
      } else if (error instanceof MainActivity.ApiClient.ApiException) {
        // Known server error codes map to specific messages. Unknown codes, and errors that are
        // not ApiException, get the generic text.
        String code = ((MainActivity.ApiClient.ApiException) error).code;
        if ("vip_required".equals(code)) {
          message = "您还未开通 VIP，请联系开发者。";
        } else if ("ffmpeg_missing".equals(code)) {
          message = "服务器还没安装 ffmpeg，暂时不能转码播放。";
        } else if ("transcode_busy".equals(code)) {
          message = "服务器转码正忙，请稍后再试或返回换线路。";
        } else if ("bad_url".equals(code)) {
          message = "当前线路不支持服务器转码，请返回换线路。";
        } else if ("transcode_timeout".equals(code)) {
          message = "服务器转码等待超时，请返回换线路或稍后再试。";
        } else if ("transcode_failed".equals(code) || "transcode_start_failed".equals(code)) {
          message = "服务器转码启动失败，请返回换线路。";
        } else {
          message = "服务器转码失败，请返回换线路或稍后再试。";
        }
      } else {
        message = "服务器转码失败，请返回换线路或稍后再试。";
      }
      // The media URL goes through maskUrl before it is logged.
      MainActivity.logEvent(activity, "transcode_failed", "media=" + MainActivity.maskUrl(media) + ", error=" + MainActivity.describeError(error));
      activity.playbackFailed = true;
      // Only this error path sets the transcode block. The empty-playUrl path below marks failure
      // without blocking.
      activity.setTranscodeBlocked(true);
      activity.refreshPlayerUi();
      activity.showMessage(message);
      return;
    }
    // A missing field becomes "" through optString and orDefault, and hasText then decides whether
    // the URL is usable.
    String playUrl = MainActivity.orDefault(result.optString("playUrl", ""), "");
    if (!MainActivity.hasText(playUrl)) {
      MainActivity.logEvent(activity, "transcode_failed", "media=" + MainActivity.maskUrl(media) + ", error=empty_play_url");
      activity.playbackFailed = true;
      activity.refreshPlayerUi();
      activity.showMessage("服务器转码未返回可播放地址，请返回换线路。");
      return;
    }
    activity.setTranscodedUrl(playUrl);
    // The retry and error counters restart from zero for the new transcoded stream.
    activity.playRetryCount = 0;
    activity.playErrorCount = 0;
    activity.playbackFailed = false;
    activity.refreshPlayerUi();
    MainActivity.logEvent(activity, "transcode_play_start", "jobId=" + MainActivity.orDefault(result.optString("jobId", ""), "")
        + ", ready=" + result.optBoolean("ready", false)
        + ", playUrl=" + MainActivity.maskUrl(playUrl));
    activity.showVideoStatus("转码已开始，正在播放兼容版本。");
    // Playback of the transcoded URL starts from position 0.
    activity.startVideoPlayback(0, playUrl);
  }
}
