/*
 * Converts the catalog view between its JSON form, built from positional arrays, and the app's
 * catalog objects, checking each stream reference as it reads. parseCatalogView reads the live
 * lines first. It then reads the channel and area maps, which point into those lines by index, and
 * the category lists through parseCategories. The encode methods write the same positions the
 * parse methods read, so a change on one side must be made on the other. A reference that fails
 * checkLineReference stops parsing with an IOException.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogJsonCodec {
    /**
     * The file part must be exactly 64 lowercase hex characters plus .m3u8. Uppercase hex does not
     * match.
     */
    public static final Pattern hlsFilePattern = Pattern.compile("[a-f0-9]{64}\\.m3u8");

    public static ArrayList<MainActivity.ChannelGroup> parseCategories(JSONArray array, HashSet<String> liveLineIds) throws IOException, JSONException {
        ArrayList<MainActivity.ChannelGroup> categories = new ArrayList<>();
        // A row is [id, title, channels]. A channel has ten slots: five constructor strings (name,
        // url, referer, origin, userAgent), then cookie, group, tvgId, fallback URLs and tracks.
        for (int i = 0; i < array.length(); i++) {
            JSONArray row = array.getJSONArray(i);
            JSONArray rawChannels = row.getJSONArray(2);
            ArrayList<MainActivity.ChannelItem> items = new ArrayList<>();
            for (int j = 0; j < rawChannels.length(); j++) {
                JSONArray item = rawChannels.getJSONArray(j);
                // An empty main URL skips the reference check, but every fallback URL is checked.
                if (!item.getString(1).isEmpty()) checkLineReference(item.getString(1), liveLineIds);
                MainActivity.ChannelItem channel = new MainActivity.ChannelItem(item.getString(0), item.getString(1), item.getString(2), item.getString(3), item.getString(4));
                channel.cookie = item.getString(5);
                channel.group = item.getString(6);
                channel.tvgId = item.getString(7);
                channel.fallbackUrls.clear();
                JSONArray fallbackUrls = item.getJSONArray(8);
                JSONArray tracks = item.getJSONArray(9);
                for (int k = 0; k < fallbackUrls.length(); k++) {
                    String fallbackUrl = fallbackUrls.getString(k);
                    checkLineReference(fallbackUrl, liveLineIds);
                    channel.fallbackUrls.add(fallbackUrl);
                }
                for (int k = 0; k < tracks.length(); k++) {
                    JSONArray trackRef = tracks.getJSONArray(k);
                    // A track is [source, id, quality, url], the order encodeTrack writes.
                    channel.tracks.add(new MainActivity.TrackRef(trackRef.getString(0), trackRef.getString(1), trackRef.getString(2), trackRef.getString(3)));
                }
                items.add(channel);
            }
            categories.add(new MainActivity.ChannelGroup(row.getString(0), row.getString(1), items));
        }
        return categories;
    }

    public static JSONArray encodeCategories(ArrayList<MainActivity.ChannelGroup> categories) {
        JSONArray cats = new JSONArray();
        for (MainActivity.ChannelGroup category : categories) {
            JSONArray items = new JSONArray();
            for (MainActivity.ChannelItem channel : category.items) {
                JSONArray ref = new JSONArray();
                for (MainActivity.TrackRef track : channel.tracks) ref.put(encodeTrack(track));
                items.put(new JSONArray().put(channel.name).put(channel.url).put(channel.referer).put(channel.origin).put(channel.userAgent)
                        .put(channel.cookie).put(channel.group).put(channel.tvgId).put(new JSONArray(channel.fallbackUrls)).put(ref));
            }
            cats.put(new JSONArray().put(category.id).put(category.title).put(items));
        }
        return cats;
    }

    public static MainActivity.CatalogView parseCatalogView(JSONObject root, HashSet<String> liveLineIds) throws IOException, JSONException {
        // Any format other than 2, or a missing format key, stops parsing.
        if (root.getInt("format") != 2) throw new IOException("catalog view format");
        MainActivity.CatalogView view = new MainActivity.CatalogView();
        JSONArray rawLines = root.getJSONArray("lines");
        for (int i = 0; i < rawLines.length(); i++) {
            // A line row is [line id, eight Channel strings, track array]. Only index 2 is checked
            // as a reference.
            JSONArray row = rawLines.getJSONArray(i);
            checkLineReference(row.getString(2), liveLineIds);
            view.lines.add(new MainActivity.LiveLine(row.getString(0), new PlaylistParser.Channel(row.getString(1), row.getString(2),
                    row.getString(3), row.getString(4), row.getString(5), row.getString(6),
                    row.getString(7), row.getString(8)),
                    new MainActivity.TrackRef(row.getJSONArray(9).getString(0), row.getJSONArray(9).getString(1),
                            row.getJSONArray(9).getString(2), row.getJSONArray(9).getString(3))));
        }
        // Lines must be read first because the maps hold indexes into view.lines. An index outside
        // the list makes ArrayList.get throw.
        view.channels.putAll(parseChannelMap(root.getJSONObject("channels"), view.lines));
        JSONObject rawAreas = root.getJSONObject("areas");
        for (Iterator<String> it = rawAreas.keys(); it.hasNext(); ) {
            String province = it.next();
            view.areas.put(province, parseChannelMap(rawAreas.getJSONObject(province), view.lines));
        }
        view.categories = parseCategories(root.getJSONArray("categories"), liveLineIds);
        view.localAreas = parseCategories(root.getJSONArray("localAreas"), liveLineIds);
        return view;
    }

    public static JSONArray encodeTrack(MainActivity.TrackRef track) {
        return new JSONArray().put(track.source).put(track.id).put(track.quality).put(track.url);
    }

    /**
     * Maps each key to the LiveLine objects at its listed indexes. For example, {"a":[0,2]} gives
     * a -> [lines[0], lines[2]], so one instance can appear under several keys.
     */
    public static LinkedHashMap<String, ArrayList<MainActivity.LiveLine>> parseChannelMap(JSONObject raw, ArrayList<MainActivity.LiveLine> lines) throws JSONException {
        LinkedHashMap<String, ArrayList<MainActivity.LiveLine>> result = new LinkedHashMap<>();
        for (Iterator<String> it = raw.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray indexes = raw.getJSONArray(key);
            ArrayList<MainActivity.LiveLine> channels = new ArrayList<>();
            for (int i = 0; i < indexes.length(); i++) channels.add(lines.get(indexes.getInt(i)));
            result.put(key, channels);
        }
        return result;
    }

    /**
     * lineIndexes is keyed by identity, so each line is written as the index of that exact object,
     * which matches the shared instances parseChannelMap builds.
     */
    public static JSONObject encodeChannelMap(Map<String, ArrayList<MainActivity.LiveLine>> channels, IdentityHashMap<MainActivity.LiveLine, Integer> lineIndexes) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ArrayList<MainActivity.LiveLine>> entry : channels.entrySet()) {
            JSONArray indexes = new JSONArray();
            for (MainActivity.LiveLine line : entry.getValue()) indexes.put(lineIndexes.get(line));
            out.put(entry.getKey(), indexes);
        }
        return out;
    }

    /** Accepts only "<prefix><known line id>/<64 hex chars>.m3u8" references. */
    public static void checkLineReference(String url, HashSet<String> liveLineIds) throws IOException {
        String prefix = "https://203.0.113.10/catalog_api/public/index.php/api/live/line/";
        if (!url.startsWith(prefix)) throw new IOException("catalog view reference");
        String tail = url.substring(prefix.length());
        // The text after the fixed prefix must be a line id from liveLineIds, one slash, then the
        // file name.
        int slash = tail.indexOf('/');
        // slash < 1 rejects both a missing slash (-1) and an empty id (0). Because the file part
        // must match the whole pattern, extra path segments or a query string fail.
        if (slash < 1 || !liveLineIds.contains(tail.substring(0, slash))
                || !hlsFilePattern.matcher(tail.substring(slash + 1)).matches()) {
            throw new IOException("catalog view reference");
        }
    }
}
