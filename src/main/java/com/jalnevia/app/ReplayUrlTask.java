/*
 * Builds replay playback URLs for a record's channel and time window as a Callable. It first
 * collects base URLs from the primary and secondary APIs. It then probes the two timeshift
 * endpoints at start offsets 0, 30 and 60 s. Only if a probe reports the stream playable does it
 * add the base URLs with appended time ranges for each valid start and end offset pair. It returns
 * an empty list for a null record, an invalid channel or an empty window, and throws when no base
 * URL is found.
 */
package com.jalnevia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.core.MediaUtils;
import org.json.JSONObject;

public final class ReplayUrlTask implements Callable<ArrayList<String>> {
    public final Context context;
    public final MainActivity.ReplayRecord record;

    public ReplayUrlTask(Context context, MainActivity.ReplayRecord record) {
        this.context = context;
        this.record = record;
    }

    @Override
    public ArrayList<String> call() throws Exception {
        Context context = this.context;
        MainActivity.ReplayRecord record = this.record;
        ArrayList<String> result = new ArrayList<String>();
        if (record == null) {
            return result;
        }
        // The channel is trimmed and lower-cased, and must then be ASCII letters or digits. For
        // example, " CCTV1 " becomes "cctv1", while "cctv-1" returns empty.
        String channel = MainActivity.orDefault(record.channel, "").trim().toLowerCase(Locale.US);
        if (!channel.matches("[a-z0-9]+")) {
            return result;
        }
        long safeEnd = MediaUtils.computeSafeEnd(record.startMillis, record.endMillis, System.currentTimeMillis());
        // 只有开始时间有效且早于安全结束时间时才生成回看地址
        if (record.startMillis <= 0 || safeEnd <= record.startMillis) {
            return result;
        }
        ArrayList<String> playUrls = new ArrayList<String>();
        Exception primaryError = null;
        // Both APIs are queried even when the first succeeds, and their results are merged. A
        // failure is logged and only the latest error is kept.
        for (String api : new String[]{MainActivity.primaryApi, MainActivity.secondaryApi}) {
            try {
                MainActivity.addResults(playUrls, MainActivity.fetchPlayUrls(context, channel, api));
            } catch (Exception error) {
                primaryError = error;
                NetworkUtils.checkCurrent();
                MainActivity.logEvent(context, "replay_api_try_failed", "channel=" + channel
                        + ", api=" + MainActivity.apiLabel(api) + ", error=" + MainActivity.describeError(primaryError));
            }
        }
        // With no URLs, the last API error is rethrown, or a generic error if both calls returned
        // nothing.
        if (playUrls.size() == 0) {
            if (primaryError != null) {
                throw primaryError;
            }
            throw new RuntimeException("回看播放地址不可用");
        }

        boolean needTimeshiftVerify = false;
        if (record.startMillis > 0 && safeEnd > record.startMillis) {
            // Probing stops at the first offset whose start would reach safeEnd.
            for (long offset : new long[]{0L, 30000L, 60000L}) {
                NetworkUtils.checkCurrent();
                if (record.startMillis + offset >= safeEnd) break;
                String verifyChannel = MainActivity.orDefault(channel, "").trim().toLowerCase(Locale.US);
                boolean playable = false;
                if (verifyChannel.length() != 0 && record.startMillis + offset > 0) {
                    for (String api : new String[]{MainActivity.timeshiftApi, MainActivity.timeshiftFallbackApi}) {
                        try {
                            JSONObject json = MainActivity.fetchTimeshift(context, verifyChannel, api, record.startMillis + offset, true);
                            String play = json.optString("play", "");
                            String ack = json.optString("ack", "");
                            // Playable means ack is "yes" (case ignored) and play is absent or
                            // "1". The first playable response ends both loops.
                            if ("yes".equalsIgnoreCase(ack) && (play.length() == 0 || "1".equals(play))) {
                                playable = true;
                                break;
                            }
                            MainActivity.logEvent(context, "replay_timeshift_not_playable", "channel=" + verifyChannel
                                    + ", api=" + MainActivity.apiLabel(api) + ", ack=" + ack + ", play=" + play
                                    + ", status=" + json.optString("status", ""));
                        } catch (Exception error) {
                            NetworkUtils.checkCurrent();
                            MainActivity.logEvent(context, "replay_timeshift_check_failed", "channel=" + verifyChannel
                                    + ", api=" + MainActivity.apiLabel(api) + ", error=" + MainActivity.describeError(error));
                        }
                    }
                }
                if (playable) {
                    needTimeshiftVerify = true;
                    break;
                }
            }
        }

        // Without a playable probe the result stays empty, even though base URLs were fetched.
        if (needTimeshiftVerify && record.startMillis > 0 && safeEnd > record.startMillis) {
            long[] startOffsets = new long[]{0L, 30000L, 60000L};
            long[] endOffsets = new long[]{0L, 30000L, 60000L};
            // Tries up to 3×3 start/end pairs and skips any pair whose range is empty. For
            // example, start 1000000 and safeEnd 1050000 give the ranges 1000000–1050000,
            // 1000000–1020000 and 1030000–1050000.
            for (long startOffset : startOffsets) {
                long adjustedStart = record.startMillis + startOffset;
                if (adjustedStart >= safeEnd) {
                    continue;
                }
                for (long endOffset : endOffsets) {
                    long adjustedEnd = safeEnd - endOffset;
                    if (adjustedEnd <= adjustedStart) {
                        continue;
                    }
                    ArrayList<String> adjusted = new ArrayList<String>();
                    for (String base : playUrls) {
                        String candidate;
                        if (adjustedStart > 0 && adjustedEnd > adjustedStart) {
                            candidate = MediaUtils.appendTimeRange(base, String.valueOf(adjustedStart), String.valueOf(adjustedEnd));
                        } else {
                            candidate = (base == null ? "" : base).trim();
                        }
                        // Duplicates within one pair are dropped here; each surviving URL is then
                        // handed to addUrl.
                        if (candidate.length() > 0 && !adjusted.contains(candidate)) {
                            adjusted.add(candidate);
                        }
                    }
                    for (String url : adjusted) {
                        MainActivity.addUrl(url, result);
                    }
                }
            }
        }
        return result;
    }
}
