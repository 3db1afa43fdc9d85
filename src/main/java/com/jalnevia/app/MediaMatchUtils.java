/*
 * Decides whether two songs, or a song and a listen record, refer to the same album. Every value
 * is trimmed and null-safe through nullToEmpty; isSameSource prefers ids over URLs.
 * findMatchingAlbum scans the records, first comparing the album stored in each record's detail
 * JSON and then, for album-type songs, the record's own url and album id, and keeps the newest
 * hit.
 */
package com.jalnevia.app;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MediaMatchUtils
{
    public static boolean isSameAlbum(MainActivity.SongInfo currentSong, MainActivity.SongInfo song)
    {
        // Source, normalised media type and the url/album-id comparison must all agree; a null
        // song on either side never matches.
        return currentSong != null && song != null
                && nullToEmpty(currentSong.source).equals(nullToEmpty(song.source))
                && getMediaType(currentSong).equals(getMediaType(song))
                && isSameSource(currentSong.url, currentSong.albumId, song.url, song.albumId);
    }

    // Ids win when both sides have one; otherwise fall back to the sources.
    public static boolean isSameSource(String sourceA, String idA, String sourceB, String idB)
    {
        sourceA = nullToEmpty(sourceA);

        idA = nullToEmpty(idA);

        sourceB = nullToEmpty(sourceB);

        idB = nullToEmpty(idB);

        // Example: ids a1 and a1 match even when the URLs differ; ids a1 and empty fall back to
        // the URLs, and two empty URLs never match.
        if (!idA.isEmpty() && !idB.isEmpty())
        {
            return idA.equals(idB);
        }

        return !sourceA.isEmpty() && !sourceB.isEmpty() && sourceA.equals(sourceB);
    }

    public static String getMediaType(MainActivity.SongInfo song)
    {
        String mediaType = nullToEmpty(song.mediaType);

        // Radio items from supported sources are treated as albums, so they can match album
        // entries from the same source.
        if (PlaybackProgressStore.isSupportedSource(song.source) && "radio".equals(mediaType))
        {
            return "album";
        }

        return mediaType;
    }

    public static MainActivity.ListenRecord findMatchingAlbum(MainActivity.SongInfo song, ArrayList<MainActivity.ListenRecord> records)
    {
        MainActivity.ListenRecord best = null;

        for (MainActivity.ListenRecord record : records)
        {
            boolean hit = false;

            if (song != null && record != null && nullToEmpty(song.source).equals(nullToEmpty(record.source)))
            {
                try
                {
                    // Malformed or missing detail JSON is swallowed and leaves hit false, so the
                    // direct url and album id check below still runs.
                    JSONObject albumJson = new JSONObject(record.detailJson).optJSONObject("album");

                    hit = albumJson != null && isSameAlbum(song, SongJsonMapper.parseSong(albumJson));
                }
                catch (Exception ignored)
                {
                }

                if (!hit && "album".equals(getMediaType(song)))
                {
                    hit = isSameSource(song.url, song.albumId, record.url, record.albumId);
                }
            }

            // The comparison is strictly greater, so among equal timestamps the earliest matching
            // record in the list is kept.
            if (hit && (best == null || record.timestamp > best.timestamp))
            {
                best = record;
            }
        }

        return best;
    }

    public static String nullToEmpty(String value)
    {
        // Also trims, so values that differ only in surrounding whitespace compare equal.
        return value == null ? "" : value.trim();
    }

    public static String buildSourceKey(String url)
    {
        JSONObject detailInfo = VideoUrlUtil.buildDetailInfo("作品", url);

        if (detailInfo == null)
        {
            return "";
        }

        Uri uri = Uri.parse(detailInfo.optString("detailUrl"));

        // Joins the source, url and album query values with newlines; absent parameters become
        // empty strings, so the key always has three parts.
        return nullToEmpty(uri.getQueryParameter("source")) + "\n"
                + nullToEmpty(uri.getQueryParameter("url")) + "\n"
                + nullToEmpty(uri.getQueryParameter("album"));
    }
}
