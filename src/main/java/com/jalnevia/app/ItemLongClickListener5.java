/*
 * Long-press handler for the main content list whose behaviour depends on the activity's
 * screenMode. In modes 0 and 1 it offers a single favourite option for the tapped page row or the
 * open detail page. In mode 2 it maps the row to an episode, resolves its play address and shows
 * an options menu handled by SubtitleOptionClickListener. Any other mode returns false, so the
 * press is not consumed.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class ItemLongClickListener5 implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public ItemLongClickListener5(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
        JSONObject managedUser;
        int mode = this.activity.screenMode;
        // Modes 0 and 1 go to the else branch at the bottom, mode 2 is handled here, and any other
        // mode returns false.
        if (mode != 0 && mode != 1) {
            if (mode == 2) {
                // A negative episode index skips the menu, but the press is still reported as
                // handled.
                int listenIndex = this.activity.toEpisodeIndex(index);
                if (listenIndex >= 0) {
                    MainActivity host = this.activity;
                    MainActivity.EpisodeList episodeList = host.episodeList;
                    if (episodeList != null) {
                        ArrayList<MainActivity.Episode> episodes = episodeList.episodes;
                        // The index is checked against the current episodes list before get, so an
                        // out-of-range index shows nothing.
                        if (episodes != null && listenIndex >= 0 && listenIndex < episodes.size()) {
                            MainActivity.Episode entry = host.episodeList.episodes.get(listenIndex);
                            // Episodes without a playable URL only get a spoken notice instead of
                            // the menu.
                            if (!MainActivity.hasPlayableUrl(entry)) {
                                host.announce("当前剧集地址为空，无法下载。");
                            } else {
                                final String title = MainActivity.episodeTitle(entry, listenIndex);
                                final JSONObject detailInfo = VideoUrlUtil.buildDetailInfo(host.detailTitle, host.detailUrl);
                                String rawUrl = entry.url;
                                String apiBase = MainActivity.ApiClient.baseUrl;
                                // A null URL becomes an empty string, so the unwrapping below
                                // always works on a trimmed, non-null value.
                                String trimmedUrl = (rawUrl == null ? "" : rawUrl).trim();

                                // Unwrap play links of the own API to the real media address they carry
                                String playUrl;
                                try {
                                    // Only URLs on the API host are unwrapped, and any parse
                                    // failure in this block falls back to the trimmed original
                                    // URL.
                                    if (MainActivity.ApiClient.isApiHost(MainActivity.ApiClient.hostOf(trimmedUrl))) {
                                        String managedPath = (new URI(trimmedUrl)).getPath();
                                        if (managedPath == null) {
                                            managedPath = "";
                                        }
                                        // The base path comes from a fixed URL, so the two
                                        // accepted paths are that base plus /api/video/play or
                                        // /play/resource.html.
                                        String managedBasePath = (new URI("https://203.0.113.10/jalnevia_api/public/index.php")).getPath();
                                        if (managedBasePath == null) {
                                            managedBasePath = "";
                                        }

                                        if (managedBasePath.concat("/api/video/play").equals(managedPath) || managedBasePath.concat("/play/resource.html").equals(managedPath)) {
                                            // The wrapped address is the url query parameter. It
                                            // is used only if it parses with an http or https
                                            // scheme, has a host and carries no user info;
                                            // otherwise the wrapper URL itself is kept.
                                            String candidate = MainActivity.ApiClient.queryParameter(trimmedUrl, "url");
                                            playUrl = (candidate != null ? candidate : "").trim();
                                            URI uri = new URI(playUrl);
                                            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                                                    || uri.getHost() == null || uri.getUserInfo() != null) {
                                                playUrl = trimmedUrl;
                                            }
                                        } else {
                                            playUrl = trimmedUrl;
                                        }
                                    } else {
                                        playUrl = trimmedUrl;
                                    }
                                } catch (Exception ignored) {
                                    playUrl = trimmedUrl;
                                }

                                final ScanSession scanSession = host.scanSession;
                                // scanIdle is true only when a session exists, is not released, is
                                // ready and is not saving.
                                final boolean scanIdle = scanSession != null && !scanSession.released && scanSession.ready && !scanSession.saving;

                                String scanLabel;
                                // The subtitle label is chosen in priority order: saving first,
                                // then not ready (loading or retry), then the current subtitle
                                // toggle. With no session, the label offers to turn recognition
                                // on.
                                if (scanSession != null) {
                                    if (scanSession.saving) {
                                        scanLabel = "字幕设置保存中";
                                    } else if (!scanSession.ready) {
                                        scanLabel = scanSession.loading ? "字幕设置读取中" : "重试读取字幕设置";
                                    } else if (scanSession.subtitleEnabled) {
                                        scanLabel = "关闭字幕识别";
                                    } else {
                                        scanLabel = "开启字幕识别";
                                    }
                                } else {
                                    scanLabel = "开启字幕识别";
                                }

                                // The menu handler receives the tapped index, so this order
                                // matters; favourite is added fifth only when detailInfo is
                                // non-null.
                                ArrayList<String> options = new ArrayList<>(Arrays.asList("下载", "批量操作", scanLabel, "复制地址"));
                                if (detailInfo != null) {
                                    options.add("收藏视频");
                                }

                                host.dialogBuilder(host.contentList).setTitle(title)
                                        .setItems((CharSequence[]) options.toArray(new String[0]),
                                                new SubtitleOptionClickListener(host, title, playUrl, detailInfo, listenIndex, scanSession, scanIdle))
                                        .show();
                            }
                        }
                    }
                }
                return true;
            }

            return false;
        } else {
            ArrayList<MainActivity.ListenItem> videoEntries;
            // Mode 0 uses the tapped page row when the index is in range, and mode 1 uses the open
            // detail page. Otherwise no dialog is shown, but the press is still consumed.
            if (mode == 0 && (videoEntries = this.activity.pageRows) != null && index >= 0 && index < videoEntries.size()) {
                MainActivity.ListenItem managedUserRecord = this.activity.pageRows.get(index);
                managedUser = VideoUrlUtil.buildDetailInfo(managedUserRecord.title, managedUserRecord.detailUrl);
            } else if (this.activity.screenMode == 1) {
                managedUser = VideoUrlUtil.buildDetailInfo(this.activity.detailTitle, this.activity.detailUrl);
            } else {
                managedUser = null;
            }

            if (managedUser != null) {
                // DialogClickHandler2 receives the built detail info and the constant 4 for the
                // single favourite option.
                this.activity.dialogBuilder(this.activity.contentList).setTitle(managedUser.optString("title")).setItems(new String[]{"收藏视频"}, new DialogClickHandler2(this.activity, managedUser, 4)).setNegativeButton("取消", null).show();
            }

            return true;
        }
    }
}
