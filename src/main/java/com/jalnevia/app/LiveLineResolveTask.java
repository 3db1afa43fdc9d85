/*
 * Resolves a live channel's line URLs into playable addresses off the main thread, then either
 * starts playback or falls back once back on the UI thread. doInBackground sends every URL to
 * /api/live/resolve in batches and checks each answer against its request. It then builds a copy
 * of the channel with aligned playUrls and playNames, or stores the failure in error and returns
 * null. onPostExecute drops results that no longer match the activity's current request, then
 * plays, retries through reloadChannel and tryFallback, or shows a message.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveLineResolveTask extends AsyncTask<Void, Void, MainActivity.ChannelInfo> {
    /**
     * Set only by doInBackground when it fails, and read in onPostExecute to choose between
     * retrying and which message to show.
     */
    public Exception error;
    public final MainActivity activity;
    public final MainActivity.ChannelInfo channel;
    public final ArrayList urls;
    public final String playlistId;
    /**
     * Together with sourceId, mode, playlistId and tabType, these identify the request, so
     * onPostExecute can drop a result that no longer applies.
     */
    public final long sequence;
    public final long epoch;
    public final int sourceId;
    public final int mode;
    public final int tabType;
    public final boolean autoPlay;

    public LiveLineResolveTask(MainActivity activity, MainActivity.ChannelInfo channelInfo, ArrayList urls, String playlistId, long sequence, long epoch, int sourceId, int mode, int tabType, boolean autoPlay) {
        this.activity = activity;
        this.channel = channelInfo;
        this.urls = urls;
        this.playlistId = playlistId;
        this.sequence = sequence;
        this.epoch = epoch;
        this.sourceId = sourceId;
        this.mode = mode;
        this.tabType = tabType;
        this.autoPlay = autoPlay;
    }

    @Override
    public final MainActivity.ChannelInfo doInBackground(Void... voids) {
        try {
            MainActivity mainActivity = activity;
            ArrayList urlList = urls;
            MainActivity.ChannelInfo channelInfo = channel;
            // The span is closed on success and on every failure path below. A failure in close is
            // attached as a suppressed exception to the original error.
            AudioDownloader.TraceSpan traceSpan = AudioDownloader.beginPlay(mainActivity, "haokan", "live://" + channelInfo.id);
            try {
                HashMap resolvedUrls = new HashMap();
                ArrayList pendingUrls = new ArrayList();
                // A channel with an empty lineSpec fails before any request is sent.
                if (channelInfo.lineSpec.isEmpty()) {
                    throw new IOException("当前线路已从直播配置移除");
                }
                // Every URL is sent for resolution.
                pendingUrls.addAll(urlList);
                // Resolve in batches of up to 256 lines per request.
                for (int start = 0; start < pendingUrls.size(); start += 256) {
                    JSONArray requestLines = new JSONArray();
                    // For 600 URLs this makes three requests, covering indexes 0–255, 256–511 and
                    // 512–599, because end caps the last batch at the list size.
                    int end = Math.min(start + 256, pendingUrls.size());
                    for (int j = start; j < end; j++) {
                        // The part after the fixed-length prefix (CatalogCache.baseUrl + "/api/live/line/") is "source/line.m3u8".
                        String[] parts = ((String) pendingUrls.get(j)).substring(64).split("/");
                        // For a remainder such as "src/line1.m3u8", parts[0] gives source "src"
                        // and parts[1] gives line "line1".
                        requestLines.put(new JSONObject().put("source", parts[0]).put("line", parts[1].replace(".m3u8", "")));
                    }
                    JSONArray responseLines = mainActivity.postJson("POST", "/api/live/resolve", playlistId, new JSONObject().put("lines", requestLines)).getJSONArray("lines");
                    // Answers are matched to requests by position. A count mismatch, or a
                    // differing source or line, aborts the whole resolution rather than mapping
                    // URLs to the wrong lines.
                    if (responseLines.length() != requestLines.length()) {
                        throw new IOException("直播地址返回不完整");
                    }
                    for (int j = 0; j < responseLines.length(); j++) {
                        JSONObject responseLine = responseLines.getJSONObject(j);
                        JSONObject requestLine = requestLines.getJSONObject(j);
                        if (!requestLine.getString("source").equals(responseLine.getString("source"))
                                || !requestLine.getString("line").equals(responseLine.getString("line"))) {
                            throw new IOException("直播线路不匹配");
                        }
                        String playUrl = responseLine.optString("url");
                        // An empty url is stored as is and treated below as an unusable line. A
                        // non-empty one must pass LiveUrlUtils.isPlayUrlForLine for its original
                        // URL.
                        if (!playUrl.isEmpty() && !LiveUrlUtils.isPlayUrlForLine((String) pendingUrls.get(start + j), playUrl)) {
                            throw new IOException("直播播放地址无效");
                        }
                        resolvedUrls.put((String) pendingUrls.get(start + j), playUrl);
                    }
                }
                MainActivity.ChannelInfo result = MainActivity.createResult(channelInfo);
                result.playUrls = new ArrayList();
                result.playNames = new ArrayList();
                // Walks the original URL order so playUrls and playNames stay aligned. A URL
                // without a resolved entry keeps its original value.
                for (int index = 0; index < urlList.size(); index++) {
                    String url = (String) urlList.get(index);
                    if (resolvedUrls.containsKey(url)) {
                        url = (String) resolvedUrls.get(url);
                    }
                    if (url == null || url.isEmpty()) {
                        // Only an empty first line is fatal. Later empty lines are skipped, and
                        // each kept line's name is built from its original index.
                        if (index == 0) {
                            throw new IOException("频道目录已更新，正在同步，请稍后重新选择频道。");
                        }
                    } else {
                        result.playUrls.add(url);
                        result.playNames.add(MainActivity.buildPlayName(channelInfo.group, index, MainActivity.nowKey()));
                    }
                }
                // If every line is empty, or urls was empty to begin with, no playable line
                // remains and resolution fails.
                if (result.playUrls.isEmpty()) {
                    throw new IOException("暂无可用直播线路");
                }
                result.url = (String) result.playUrls.get(0);
                traceSpan.close();
                return result;
            } catch (Throwable th) {
                try {
                    traceSpan.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            // Only Exception subclasses are caught here, and storing error plus returning null is
            // how a failure reaches onPostExecute.
            error = e;
            return null;
        }
    }

    @Override
    public final void onPostExecute(MainActivity.ChannelInfo result) {
        // A changed sequence or epoch, source, mode, playlist or tab, or a finishing activity,
        // means this result no longer applies, so it is dropped without touching the UI.
        if (!MainActivity.isCurrent(activity, sequence, epoch) || sourceId != activity.currentSourceId || mode != activity.currentMode || !activity.isSamePlaylist(playlistId) || activity.playbackMode != tabType || activity.isFinishing()) {
            return;
        }
        MainActivity mainActivity = activity;
        mainActivity.loading = false;
        // On tab type 3, nothing more is done once the fallback view has been shown.
        if (tabType == 3 && mainActivity.fallbackShown) {
            return;
        }
        if (result == null) {
            Exception exc = error;
            boolean isRequestException = exc instanceof MainActivity.RequestException;
            // A retry through reloadChannel and tryFallback happens only for errors other than
            // request failures, HTTP 401 or 403 API errors and daily-limit errors, and only once
            // the catalog is ready. If tryFallback returns true, it takes over.
            if (!isRequestException && (!(exc instanceof MainActivity.ApiClient.ApiException) || ((MainActivity.ApiClient.ApiException) exc).status != 401)
                    && (!(exc instanceof MainActivity.ApiClient.ApiException) || ((MainActivity.ApiClient.ApiException) exc).status != 403)
                    && !isRequestException && !AudioDownloader.isDailyLimitError(exc) && activity.isCatalogReady()) {
                activity.reloadChannel(channel, false, 0L);
                if (activity.tryFallback(channel, urls, autoPlay, null)) {
                    return;
                }
            }
            MainActivity lockedActivity;
            // pendingId is reset while holding activity.lock, before the busy state is cleared.
            synchronized (activity.lock) {
                lockedActivity = activity;
                lockedActivity.pendingId = 0L;
            }
            lockedActivity.setBusy(false);
            if (tabType == 3) {
                MainActivity fallbackActivity = activity;
                fallbackActivity.fallbackShown = true;
                fallbackActivity.showFallback();
            }
            MainActivity messageActivity = activity;
            // Uses the error's message when there is one, and otherwise the generic retry text via
            // messageOr.
            messageActivity.showMessage(error == null ? "直播地址获取失败，请重试。" : MainActivity.messageOr(error.getMessage(), "直播地址获取失败，请重试。"));
            return;
        }
        // A successful result is still rejected when the channel's lineSpec no longer equals what
        // the catalog now resolves for its kind and key, because the lines were resolved from the
        // older configuration.
        if (!channel.lineSpec.equals(mainActivity.catalogCache().resolveSegmentUrl(channel.kind, channel.key))) {
            if (activity.tryFallback(channel, urls, autoPlay, null)) {
                return;
            }
            activity.showMessage("直播配置已更新，请重新选择频道");
            return;
        }
        // Playback gets result.playUrls, the list built in doInBackground with empty later lines
        // dropped.
        activity.startLivePlayback(result, result.playUrls, autoPlay, null);
    }
}
