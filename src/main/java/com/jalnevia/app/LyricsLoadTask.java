/*
 * Fetches lyrics for a song on a background thread and shows them on the main thread. The result
 * is shown only while the request id, the lyrics view and the song are all still the activity's
 * current ones. An empty or failed fetch shows a "lyrics not found" message instead.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class LyricsLoadTask extends AsyncTask<Void, Void, String> {

    public final MainActivity activity;
    public final MainActivity.SongInfo song;
    public final int requestId;

    public final boolean flag;

        public LyricsLoadTask(MainActivity a, MainActivity.SongInfo s, int id) {
            this.activity = a;
            this.song = s;
            this.requestId = id;
            this.flag = false;
        }

                @Override
                public final String doInBackground(Void[] v) {
            String base;
            // Any Throwable turns into an empty string, so a failed fetch ends in the not-found
            // text rather than an error.
            try { base = MainActivity.ApiClient.fetchLyrics(song, null, 18); } catch (Throwable t) { base = ""; }
            return base;
        }

                @Override
                public final void onPostExecute(String result) {
            MainActivity a = activity;
            // Ignore results for a song or lyrics view that is no longer current.
            if (requestId != a.lyricsRequestId || a.lyricsView == null || a.lyricsSong != song) return;
            a.lyricsText = MainActivity.textOrDefault(result, "").trim();
            // Text that is blank after trimming is replaced by the fixed not-found message before
            // display.
            if (a.lyricsText.length() == 0) a.lyricsText = "没找到这首歌的歌词。";
            a.showText(a.lyricsView, a.lyricsText);
            if (flag) a.announce(a.lyricsText);
        }
}
