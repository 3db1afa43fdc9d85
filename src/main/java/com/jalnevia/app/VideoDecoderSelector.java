/*
 * Reorders the decoders the lookup offers for a video MIME type so that software decoders come
 * first, and logs both the offered and chosen lists. Non-video types and lists with fewer than two
 * entries pass through unchanged.
 */
package com.jalnevia.app;

import codec.DecoderLookup;
import codec.DecoderSelector;
import codec.TrackInfo;
import app.core.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VideoDecoderSelector implements DecoderSelector {
    public final MainActivity activity;

    public VideoDecoderSelector(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final List<TrackInfo> selectDecoders(String str, boolean z, boolean z2) throws DecoderLookup.QueryException {
        List<TrackInfo> e = DecoderLookup.getDecoders(str, z, z2);
        List<TrackInfo> selected = e;
        boolean isVideo = str != null && str.toLowerCase(Locale.ROOT).startsWith("video/");
        if (isVideo && e != null && e.size() > 1) {
            // 软件解码器排在前面；H.264 只保留软件解码器
            ArrayList<TrackInfo> softwareList = new ArrayList<>();
            ArrayList<TrackInfo> hardwareList = new ArrayList<>();
            for (TrackInfo info : e) {
                // A decoder counts as software if flagged softwareOnly, or if its lowercased name
                // starts with c2.android. or omx.google. or contains .sw. or software; null
                // entries land in the hardware list.
                boolean isSoftware = info != null && (info.softwareOnly || (info.name != null ? info.name : "").toLowerCase(Locale.ROOT).startsWith("c2.android.") || (info.name != null ? info.name : "").toLowerCase(Locale.ROOT).startsWith("omx.google.") || (info.name != null ? info.name : "").toLowerCase(Locale.ROOT).contains(".sw.") || (info.name != null ? info.name : "").toLowerCase(Locale.ROOT).contains("software"));
                if (isSoftware) {
                    softwareList.add(info);
                } else {
                    hardwareList.add(info);
                }
            }
            selected = softwareList;
            // With no software decoder, the full original list is kept. For video/avc only
            // software decoders remain; for other types the hardware ones follow, so
            // [c2.vendor.hevc, c2.android.hevc.decoder] for video/hevc becomes
            // [c2.android.hevc.decoder, c2.vendor.hevc].
            if (!softwareList.isEmpty()) {
                if (!"video/avc".equals((str == null ? "" : str).toLowerCase(Locale.ROOT))) {
                    softwareList.addAll(hardwareList);
                }
            } else {
                selected = e;
            }
        }
        // Every video MIME type is logged, including when the selection equals the original list.
        boolean videoMime = str != null && str.toLowerCase(Locale.ROOT).startsWith("video/");
        if (videoMime) {
            String stringBuilder = "mime=" + MainActivity.orDefault(str, "") +
                    ", secure=" + z +
                    ", tunneling=" + z2 +
                    ", available=" + MediaUtils.describeTracks(e) +
                    ", selected=" + MediaUtils.describeTracks(selected);
            MainActivity.logEvent(this.activity, "video_decoder_candidates", stringBuilder);
        }
        return selected;
    }
}
