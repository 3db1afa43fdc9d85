/*
 * Dispatches a choice from a song's action menu. The tapped row index is mapped through list to an
 * operation code, and a switch runs the matching action on MainActivity for the held song and its
 * position. Most codes delegate straight to activity methods. A few build UI here: the lyrics page
 * (3), the AI analysis request (8), and the playlist dialogs for removing one song (22),
 * batch-adding the current page (23), and batch removal or reordering (26, 27). Several long
 * actions increment a request id on the activity, or capture the page generation, and pass it to
 * their task.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import ai.onnxruntime.a_2;
import ai.onnxruntime.b_2;

public final class SongMenuClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.SongInfo song;
    /**
     * Maps each menu row index to an operation code. Elements must be Integer, since onClick
     * unboxes them.
     */
    public final ArrayList list;
    /**
     * Index of the song in its list, used by the play, open, play-next and playlist-removal
     * actions.
     */
    public final int position;

    public SongMenuClickListener(MainActivity mainActivity, ArrayList arrayList, MainActivity.SongInfo songInfo, int i) {
        this.activity = mainActivity;
        this.list = arrayList;
        this.song = songInfo;
        this.position = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Indexes outside the list are ignored, including the negative values DialogInterface uses
        // for its buttons.
        if (i >= 0 && i < this.list.size()) {
            int operationType = ((Integer) this.list.get(i)).intValue();
            MainActivity.SongInfo song = this.song;
            MainActivity activity = this.activity;
            switch (operationType) {
                case 1:
                    String str = MainActivity.TAG;
                    activity.playAt(this.position);
                    return;
                case 2:
                    MainActivity.openSongAt(activity, this.position);
                    return;
                case 3:
                    String str2 = MainActivity.TAG;
                    // A null song does nothing. An audio bus source shows program info instead of
                    // lyrics.
                    if (song != null) {
                        if (!MainActivity.isAudioBusSource(song.source)) {
                            // The activity's screen and lyrics fields are reset before the page is
                            // built. lyricsText is empty at this point, so the container first
                            // shows the loading text.
                            activity.detailMode = 3;
                            activity.currentScreen = 13;
                            activity.lyricsSong = song;
                            activity.lyricsTitle = PlaybackQueue.describeSong(song);
                            activity.lyricsText = "";
                            activity.lyricsContainer = null;
                            LinearLayout lyricView = b_2.e(activity, 1);
                            lyricView.setPadding(activity.dp(16), activity.dp(22), activity.dp(16), activity.dp(10));
                            lyricView.setBackgroundColor(activity.backgroundColor());
                            TextView na = new TextView(activity);
                            na.setText("\u6b4c\u8bcd\uff1a" + activity.lyricsTitle);
                            na.setTextSize(24.0f);
                            na.setGravity(17);
                            // The content description copies the title text so screen readers
                            // announce it.
                            na.setContentDescription(na.getText());
                            activity.applyTextTheme(na);
                            lyricView.addView(na, new LinearLayout.LayoutParams(-1, -2));
                            Button copyLyricsButton = new Button(activity);
                            copyLyricsButton.setText("\u590d\u5236\u6b4c\u8bcd");
                            copyLyricsButton.setContentDescription("\u590d\u5236\u6b4c\u8bcd");
                            activity.applyButtonTheme(copyLyricsButton);
                            ViewGroup.MarginLayoutParams lcp = new LinearLayout.LayoutParams(-1, activity.dp(52));
                            lcp.setMargins(0, activity.dp(14), 0, activity.dp(10));
                            lyricView.addView(copyLyricsButton, lcp);
                            ScrollView scrollView = new ScrollView(activity);
                            scrollView.setFillViewport(false);
                            scrollView.setBackground(activity.roundedBackground(activity.panelColor(), activity.borderColor(), 1));
                            // The container is stored on the activity rather than locally, after
                            // being cleared to null above, so the activity only ever refers to
                            // this page's container.
                            activity.lyricsContainer = new LinearLayout(activity);
                            activity.lyricsContainer.setOrientation(1);
                            activity.lyricsContainer.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
                            activity.showTextLines(activity.lyricsContainer, activity.lyricsText.length() > 0 ? activity.lyricsText : "\u6b63\u5728\u8bfb\u53d6\u6b4c\u8bcd");
                            scrollView.addView(activity.lyricsContainer, new FrameLayout.LayoutParams(-1, -2));
                            // Height 0 with weight 1 gives the scroll view the space left below
                            // the title and the button.
                            lyricView.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                            activity.attachPage(lyricView, 3);
                            activity.showPage(lyricView, true, true);
                            copyLyricsButton.setOnClickListener(new CopyLyricsClickListener(activity));
                            // Each lyrics request takes the next id (for example 4 becomes 5), and
                            // the task receives that id together with the song.
                            int lyricSeqId = activity.lyricsRequestId + 1;
                            activity.lyricsRequestId = lyricSeqId;
                            activity.showLoading("\u6b63\u5728\u8bfb\u53d6\u6b4c\u8bcd");
                            new SongLyricsTask(activity, song, lyricSeqId).execute(new Void[0]);
                        } else {
                            activity.showProgramInfo(song);
                        }
                    }
                    return;
                case 4:
                    String str20 = MainActivity.TAG;
                    // Collections and albums are opened as collections; anything else opens the
                    // album it belongs to.
                    if (MainActivity.isCollection(song) || MainActivity.isAlbum(song)) {
                        activity.openCollection(song);
                    } else {
                        MainActivity.openAlbum(activity, song);
                    }
                    return;
                case 5:
                    MainActivity.showSongInfo(activity, song);
                    return;
                case 6:
                    activity.showNowPlaying();
                    return;
                case 7:
                    // Code 7 tries these in order: the program host for audio bus sources, the
                    // detail page for artist items, the artist page when the source has artist
                    // pages and an artist id exists, and finally a song search by artist name.
                    if (MainActivity.isAudioBusSource(song.source)) {
                        activity.openProgramHost(song);
                        return;
                    }
                    if (MainActivity.isArtist(song)) {
                        activity.openDetail(song);
                        return;
                    }
                    if (MainActivity.isAudioBusSource(song.source)) {
                        activity.openProgramHost(song);
                        return;
                    }
                    MainActivity.SongInfo baseSong = MainActivity.toBaseSong( song);
                    if (MainActivity.ApiClient.hasArtistPage( song.source) && MainActivity.ApiClient.artistId( baseSong).length() > 0) {
                        activity.openArtistPage(baseSong);
                        return;
                    }
                    // orDefault guards against null names. An empty artist with title X searches
                    // for X; if both are empty, only a message is shown.
                    String artist = MainActivity.orDefault(song.artist, "").trim();
                    if (artist.length() == 0) {
                        artist = MainActivity.orDefault(song.title, "").trim();
                    }
                    if (artist.length() == 0) {
                        activity.showMessage("这条结果没有歌手名。");
                        return;
                    }
                    // The search state is reset, and the source and type are selected on screen,
                    // before runSearch, so the search uses the source mapped from the song and the
                    // song type.
                    activity.resetSearchState();
                    activity.selectSource(activity.searchSource = MainActivity.searchSourceFor(song.source));
                    activity.searchType = "song";
                    activity.selectSearchType("song");
                    activity.runSearch(artist, 1, false, false, false);
                    return;
                case 8:
                    String str3 = MainActivity.TAG;
                    // Code 8 needs a playable song. The message names the item kind for the song's
                    // source, or for the current search source when the song is null.
                    if (song == null || !MainActivity.isPlayable(song)) {
                        String str4 = MainActivity.itemLabel(song != null ? song.source : activity.searchSource);
                        StringBuilder stringBuilder4 = new StringBuilder();
                        stringBuilder4.append("请先选择一个可播放的");
                        stringBuilder4.append(str4);
                        stringBuilder4.append("。");
                        activity.showMessage(stringBuilder4.toString());
                        return;
                    }
                    if (MainActivity.isAudioBusSource(song.source)) {
                        activity.showMessage("声音巴士节目暂不提供 AI 分析。");
                        return;
                    }
                    // Any running analysis is stopped and the request id incremented before the
                    // new task is made. The previous AI dialog is closed before the new one is
                    // stored.
                    activity.stopAiAnalysis();
                    int token = activity.aiAnalysisRequestId + 1;
                    activity.aiAnalysisRequestId = token;
                    JSONObject payload = activity.clientInfo();
                    MainActivity.Account account = activity.currentAccount();
                    // Each analysis gets a fresh ReaderHost, stored as aiAnalysisTarget and also
                    // passed to the task.
                    activity.aiAnalysisTarget = new MainActivity.ReaderHost();
                    MainActivity.ReaderHost host = activity.aiAnalysisTarget;
                    activity.closeAiDialog();
                    activity.aiAnalysisDialog = activity.dialogBuilder(activity).setTitle("AI\u5206\u6790").setMessage("AI\u5206\u6790\u63d0\u4ea4\u6210\u529f请稍后").setPositiveButton( "\u786e\u5b9a", null).show();
                    activity.showMessage("AI\u5206\u6790\u63d0\u4ea4\u6210\u529f请稍后");
                    // The task runs on the thread pool executor, so it does not queue behind other
                    // AsyncTasks on the serial executor.
                    activity.aiAnalysisTask = new AiAnalysisTask(activity, host, account, song, payload, token);
                    activity.aiAnalysisTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    return;
                case 9:
                    String str5 = MainActivity.TAG;
                    activity.openDetail(song);
                    return;
                case 10:
                    String str6 = MainActivity.TAG;
                    activity.playNextAt(this.position);
                    return;
                case 11:
                    MainActivity.copySongInfo(activity, song);
                    return;
                case 12:
                    String str7 = MainActivity.TAG;
                    activity.showProgramInfo(song);
                    return;
                case 13:
                    String str8 = MainActivity.TAG;
                    activity.downloadSong(song, false);
                    return;
                case 14:
                    String str9 = MainActivity.TAG;
                    activity.downloadSong(song, true);
                    return;
                case 15:
                    String str10 = MainActivity.TAG;
                    activity.saveToLibrary(song, false);
                    return;
                case 16:
                    String str11 = MainActivity.TAG;
                    activity.saveToLibrary(song, true);
                    return;
                case 17:
                    MainActivity.reportSong(activity, song);
                    return;
                case 18:
                    String str12 = MainActivity.TAG;
                    // A non-collection is replaced by its album. If albumOf gives null, nothing
                    // opens.
                    if (!MainActivity.isCollection(song)) {
                        song = MainActivity.albumOf(song);
                    }
                    if (song != null) {
                        activity.openAlbumPage(song);
                        return;
                    }
                    return;
                case 19:
                    String str14 = MainActivity.TAG;
                    String str15 = MainActivity.lanrenId(song);
                    // An empty lanren id starts no request and shows no loading text.
                    if (str15.length() != 0) {
                        // The page generation and the current screen are captured now and handed
                        // to the task along with the id.
                        int i2 = activity.pageGeneration();
                        int i3 = activity.currentScreen;
                        activity.showLoading("\u6b63\u5728\u8bfb\u53d6\u4f5c\u54c1\u8d44\u6599");
                        new LanrenDetailTask(activity, str15, i2, i3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                    return;
                case 20:
                    // The related-collection key is a fixed prefix followed by the song's lanren
                    // id, so an empty id still opens a collection under the bare prefix.
                    MainActivity.SongInfo songInfo2 = MainActivity.collectionEntry("lr_related_".concat(MainActivity.lanrenId(song)), "相关推荐");
                    activity.openCollection(songInfo2);
                    return;
                case 21:
                    String str13 = MainActivity.TAG;
                    // Acts only when getPlaylistSync is non-null, and shows the picker for the
                    // song itself; code 24 below uses a playlist copy instead.
                    PlaylistApi m = activity.getPlaylistSync();
                    if (m != null) {
                        m.showPlaylistPicker(song, null);
                    }
                    return;
                case 22:
                    String str16 = MainActivity.TAG;
                    // Code 22 needs an open playlist, a live host and a position inside keys. The
                    // title is read from songs at the same index, so keys and songs must line up.
                    if (activity.isPlaylistOpen()) {
                        PlaylistApi playlistSync17 = activity.activeSync;
                        int i15 = this.position;
                        MainActivity.ActivityGate bridge11 = (MainActivity.ActivityGate) playlistSync17.host;
                        if (bridge11.isAlive() && i15 >= 0 && i15 < playlistSync17.keys.size()) {
                            String listId = playlistSync17.playlistId;
                            String songId = playlistSync17.keys.get(i15);
                            TextView messageText = new TextView(playlistSync17.context);
                            bridge11.styleMessage(messageText);
                            AppDialog.Builder builder12 = bridge11.newDialogBuilder();
                            builder12.title = "\u79fb\u51fa\u672c\u6b4c\u5355";
                            builder12.view = messageText;
                            builder12.setButton(-1, "\u79fb\u51fa", null);
                            AppDialog dlg5 = a_2.e(builder12, -2, "\u53d6\u6d88", null, builder12);
                            TextSetter.setTextIfChanged(messageText,
                                    "\u5c06\u201c" + playlistSync17.songs.get(i15).title
                                    + "\u201d\u79fb\u51fa\u672c\u6b4c\u5355\uff1f\u4e0d\u4f1a\u5220\u9664\u5df2\u4e0b\u8f7d\u7684\u97f3\u4e50\u6587\u4ef6\u3002");
                            // The remove button is created with a null listener and wired here
                            // afterward, only if the dialog is still active after registration.
                            playlistSync17.registerDialog(dlg5);
                            if (dlg5.isActive()) {
                                Button removeButton = dlg5.getButton(-1);
                                removeButton.setOnClickListener(new RemoveFromPlaylistClickListener(playlistSync17, dlg5, messageText, removeButton, listId, songId, i15));
                            }
                        }
                    }
                    return;
                case 23:
                    String str17 = MainActivity.TAG;
                    PlaylistApi playlistSync15 = activity.getPlaylistSync();
                    if (playlistSync15 != null) {
                        // Code 23 gathers the playable songs from activity.playlist. If none are
                        // playable, it shows a message and no dialog.
                        ArrayList arrayList6 = new ArrayList();
                        Iterator it7 = activity.playlist.iterator();
                        while (it7.hasNext()) {
                            MainActivity.SongInfo songInfo5 = (MainActivity.SongInfo) it7.next();
                            if (MainActivity.isPlayable(songInfo5)) {
                                arrayList6.add(songInfo5);
                            }
                        }
                        if (arrayList6.isEmpty()) {
                            activity.showMessage("当前页没有可加入歌单的歌曲。");
                            return;
                        }
                        // The dialog works on its own copy of the gathered list.
                        ArrayList arrayList7 = new ArrayList(arrayList6);
                        String[] strArr4 = new String[arrayList7.size()];
                        boolean[] zArr4 = new boolean[arrayList7.size()];
                        int i12 = 0;
                        // Every item starts checked, so all playable songs are preselected.
                        for (int i13 = 0; i13 < arrayList7.size(); i13++) {
                            strArr4[i13] = ((MainActivity.SongInfo) arrayList7.get(i13)).title;
                            zArr4[i13] = true;
                        }
                        AppDialog.Builder builder10 = ((MainActivity.ActivityGate) playlistSync15.host).newDialogBuilder();
                        builder10.title = "\u6279\u91cf\u52a0\u5165\u6b4c\u5355";
                        // CheckedItemListener gets the shared selection array and the value 0; the
                        // batch-removal dialog below passes 1.
                        builder10.setItems(strArr4, zArr4, new CheckedItemListener(zArr4, i12));
                        builder10.setButton(-1, "\u52a0\u5165\u6b4c\u5355", null);
                        builder10.setButton(-3, "\u5168\u9009/\u53d6\u6d88\u5168\u9009", null);
                        boolean[] sel3 = zArr4;
                        ArrayList songs3 = arrayList7;
                        AppDialog dlg3 = a_2.e(builder10, -2, "\u8fd4\u56de", null, builder10);
                        playlistSync15.registerDialog(dlg3);
                        if (dlg3.isActive()) {
                            // Both buttons share sel3, so the checks made in the list are what
                            // ActionClickListener6 and the select-all toggle act on.
                            dlg3.getButton(-1).setOnClickListener(new ActionClickListener6(playlistSync15, dlg3, songs3, sel3, 2));
                            dlg3.getButton(-3).setOnClickListener(new ClickAction3(sel3, dlg3, 4));
                            return;
                        }
                        return;
                    }
                    return;
                case 24:
                    String str18 = MainActivity.TAG;
                    // Code 24 records this sync as activeSync before showing the picker for a
                    // playlist copy of the song.
                    MainActivity.SongInfo songInfo4 = MainActivity.playlistCopyOf(song);
                    PlaylistApi playlistSync14 = activity.getPlaylistSync();
                    if (playlistSync14 != null) {
                        activity.activeSync = playlistSync14;
                        playlistSync14.showPlaylistPicker(songInfo4, null);
                        return;
                    }
                    return;
                case 26:
                case 27:
                    String str19 = MainActivity.TAG;
                    if (activity.isPlaylistOpen()) {
                        PlaylistApi playlistSync16 = activity.activeSync;
                        // Codes 26 and 27 share their setup. Code 27 opens the reorder dialog with
                        // the playlist's current revision and position; code 26 opens batch
                        // removal.
                        boolean checkAllMode2 = operationType == 27;
                        int i14 = this.position;
                        MainActivity.ActivityGate bridge10 = (MainActivity.ActivityGate) playlistSync16.host;
                        // Returns early when the host is gone, the playlist id is empty, or the
                        // playlist has no songs.
                        if (!bridge10.isAlive() || playlistSync16.playlistId.isEmpty() || playlistSync16.songs.isEmpty()) {
                            return;
                        }
                        String entity7 = playlistSync16.playlistId;
                        // The keys are copied now, so the dialogs act on the keys as they were
                        // when the menu was used.
                        ArrayList checkedItems = new ArrayList(playlistSync16.keys);
                        ArrayList arrayList8 = new ArrayList();
                        for (MainActivity.SongInfo songInfo6 : playlistSync16.songs) {
                            // Each label is the title, or the title followed by a separator and
                            // the artist when the artist is non-empty.
                            arrayList8.add(new StringBuilder().append(songInfo6.title).append(songInfo6.artist.isEmpty() ? "" : "，" + songInfo6.artist).toString());
                        }
                        if (checkAllMode2) {
                            playlistSync16.showReorderDialog(entity7, arrayList8, checkedItems, playlistSync16.revision, i14, null);
                            return;
                        }
                        // Batch removal starts with nothing checked, unlike batch add.
                        boolean[] zArr5 = new boolean[checkedItems.size()];
                        Context context9 = playlistSync16.context;
                        TextView statusText2 = new TextView(context9);
                        bridge10.styleMessage(statusText2);
                        AppDialog.Builder builder11 = bridge10.newDialogBuilder();
                        builder11.title = "\u6279\u91cf\u79fb\u51fa\u6b4c\u5355";

                        String[] items7 = (String[]) arrayList8.toArray(new String[0]);
                        builder11.setItems(items7, zArr5, new CheckedItemListener(zArr5, 1));
                        builder11.setButton(-1, "\u79fb\u51fa\u9009\u4e2d", null);
                        builder11.setButton(-3, "\u5168\u9009/\u53d6\u6d88\u5168\u9009", null);
                        AppDialog dlg4 = a_2.e(builder11, -2, "\u53d6\u6d88", null, builder11);
                        playlistSync16.registerDialog(dlg4);
                        if (dlg4.isActive()) {
                            boolean[] sel4 = zArr5;
                            Button confirmButton2 = dlg4.getButton(-1);
                            dlg4.getButton(-3).setOnClickListener(new SelectAllClickListener(sel4, dlg4, 0));
                            // The confirm listener receives the copied keys, the shared selection
                            // array, the status text, the playlist id and the position.
                            confirmButton2.setOnClickListener(new ActionClickListener4(playlistSync16, dlg4, checkedItems, sel4, statusText2, confirmButton2, entity7, i14));

                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
