/*
 * Loads a song's lyrics: doInBackground fetches them and records any failure. onPostExecute shows
 * the text only if the request, screen and song are still the current ones.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class SongLyricsTask extends AsyncTask<Void, Void, String> {
        public final MainActivity activity;
        public final MainActivity.SongInfo song;
        public final int requestId;
        public Throwable error;

        public SongLyricsTask(MainActivity activity, MainActivity.SongInfo song, int requestId) {
            this.activity = activity;
            this.song = song;
            this.requestId = requestId;
        }

        @Override
        public final String doInBackground(Void... ignored) {
            try {
                return MainActivity.ApiClient.fetchLyrics(song, null, 18);
            } catch (Throwable e) {
                error = e;
                return "";
            }
        }

        @Override
        public final void onPostExecute(String lyrics) {
            // Ignore results for a request or page that is no longer current.
            if (requestId != activity.lyricsRequestId
                    || activity.currentScreen != 13
                    || activity.lyricsSong != song) {
                return;
            }
            String text = MainActivity.orDefault(lyrics, "").trim();
            // Blank lyrics, whether from a failed fetch or an empty reply, show the not-found
            // message.
            if (text.length() == 0) {
                text = "没找到这首歌的歌词。";
            }
            activity.lyricsText = text;
            activity.showText(activity.lyricsView, text);
            // Failures are only logged, with the song description cut to 120 characters.
            if (error != null) {
                MainActivity.logEvent(activity, "music_lyrics_failed",
                        "source=" + MainActivity.orDefault(song.source, "")
                                + ", song=" + MainActivity.truncate(120, PlaybackQueue.describeSong(song))
                                + ", error=" + MainActivity.describeError(error));
            }
        }
    }
