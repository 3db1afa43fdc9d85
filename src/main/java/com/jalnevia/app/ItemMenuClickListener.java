/*
 * Handles a choice from an artist menu, where keys and labels are parallel lists indexed by the
 * chosen item. The info key shows a text summary of the artist in a message dialog. Any other key
 * opens a section for that artist, titled by name and label, with its total count taken from the
 * matching counter.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

// 歌手菜单：查看详细资料，或打开对应的分类列表
public final class ItemMenuClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList keys;
    public final MainActivity.ArtistInfo songInfo;
    public final ArrayList labels;

    public ItemMenuClickListener(MainActivity activity, ArrayList keys, MainActivity.ArtistInfo songInfo, ArrayList labels) {
        this.activity = activity;
        this.keys = keys;
        this.songInfo = songInfo;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // Only keys is bounds-checked, so labels must have an entry at every index keys has.
        if (n >= 0 && n < this.keys.size()) {
            String key = (String) this.keys.get(n);
            if ("info".equals(key)) {
                MainActivity mainActivity = this.activity;
                MainActivity.ArtistInfo artistInfo2 = this.songInfo;
                String str = MainActivity.orDefault(artistInfo2.name, "详细资料");
                StringBuilder sb = new StringBuilder();
                sb.append("名称：");
                sb.append(MainActivity.orDefault(artistInfo2.name, "未知"));
                // The intro and the first count are preceded by a blank line and later counts by a
                // single newline; zero or negative values are left out. For example, songCount 12
                // with albumCount 0 yields 作品：12 and no album line.
                if (artistInfo2.intro.length() > 0) {
                    sb.append("\n\n简介：");
                    sb.append(artistInfo2.intro);
                }
                if (artistInfo2.songCount > 0) {
                    sb.append("\n\n作品：");
                    sb.append(artistInfo2.songCount);
                }
                if (artistInfo2.albumCount > 0) {
                    sb.append("\n专辑：");
                    sb.append(artistInfo2.albumCount);
                }
                if (artistInfo2.mvCount > 0) {
                    sb.append("\nMV：");
                    sb.append(artistInfo2.mvCount);
                }
                if (artistInfo2.createdPlaylistCount > 0) {
                    sb.append("\n创建歌单：");
                    sb.append(artistInfo2.createdPlaylistCount);
                }
                if (artistInfo2.likedPlaylistCount > 0) {
                    sb.append("\n收藏歌单：");
                    sb.append(artistInfo2.likedPlaylistCount);
                }
                if (artistInfo2.fanCount > 0L) {
                    sb.append("\n粉丝：");
                    sb.append(artistInfo2.fanCount);
                }
                if (artistInfo2.followCount > 0L) {
                    sb.append("\n关注：");
                    sb.append(artistInfo2.followCount);
                }
                mainActivity.showMessageDialog(str, sb.toString());
            } else {
                String label = (String) this.labels.get(n);
                MainActivity.ArtistInfo info = this.songInfo;
                if (info != null) {
                    MainActivity.ArtistInfo info2 = info;
                    // Name and label are joined by one space, so name A with label 专辑 gives A 专辑.
                    String title = MainActivity.orDefault(info.name, "") + " " + MainActivity.orDefault(label, "详情");
                    MainActivity mainActivity2 = this.activity;
                    MainActivity.SongInfo z = MainActivity.createArtistSection(info2.id, info2.extId, info2.source, key, title);
                    MainActivity.SongInfo z2 = z;
                    z.artist = MainActivity.orDefault(info2.name, "");
                    z.imageUrl = MainActivity.orDefault(info2.imageUrl, "");
                    // Each known key takes its counter clamped at 0; any other key leaves
                    // totalCount as createArtistSection set it.
                    if ("songs".equals(key)) {
                        z.totalCount = Math.max(0, info2.songCount);
                    } else if ("albums".equals(key)) {
                        z.totalCount = Math.max(0, info2.albumCount);
                    } else if ("mvs".equals(key)) {
                        z.totalCount = Math.max(0, info2.mvCount);
                    } else if ("created_playlists".equals(key)) {
                        z.totalCount = Math.max(0, info2.createdPlaylistCount);
                    } else if ("liked_playlists".equals(key)) {
                        z.totalCount = Math.max(0, info2.likedPlaylistCount);
                    }
                    // The entry opened is the section built above. Beyond what createArtistSection
                    // fills in, only artist, image and count are set here.
                    mainActivity2.openEntry(z2, 1, true, -1);
                }
            }
        }
    }
}
