/*
 * Holds a snapshot of a playback queue and supplies static helpers for moving between songs and
 * pages. The constructor stores a copy made by copyOf, so later field changes on the source
 * callback object don't reach the held queue. canSkip and canMove decide whether a move is
 * allowed, findNext loads the adjacent or first page through a caller-supplied loader and picks
 * its first playable song, and fetchSongs loads one page of tracks for a song by choosing an API
 * path from its source, kind and sub-kind. The remaining helpers build display strings and compare
 * song lists.
 */
package com.jalnevia.app;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

// Playback queue metadata and page transitions.
public final class PlaybackQueue {
    /** 每个实例的递增序号。 */
    public final long id = idCounter.incrementAndGet();
    /**
     * Shared by all instances; the first increment yields 1, so ids start at 1 and rise by one per
     * instance.
     */
    public static final AtomicLong idCounter = new AtomicLong();
    /**
     * Read through getQueue, which holds this instance's monitor while reading.
     */
    public MainActivity.PlaybackCallback queue;

    public PlaybackQueue(MainActivity.PlaybackCallback source) {
        queue = copyOf(source);
    }

    /**
     * Loads a 1-based page for the given queue; findNext calls it once, or twice when it falls
     * back to page 1.
     */
    public interface PlaylistPageLoader {
        MainActivity.TrackListResult loadPage(MainActivity.PlaybackCallback request, int page)
                throws UnsupportedEncodingException, JSONException;
    }

    /**
     * Copies the constructor's fields, plus sourceOffset, sourceLimit and the personal playlist the
     * queue plays, which the constructor does not take.
     */
    public static MainActivity.PlaybackCallback copyOf(MainActivity.PlaybackCallback source) {
        MainActivity.PlaybackCallback callback = new MainActivity.PlaybackCallback(
                source.songs, source.index, source.sourceId, source.type, source.kind,
                source.page, source.size, source.current, source.totalCount,
                source.pageSize, source.totalPages, source.fixedOrder);
        // These four are set after construction because the constructor takes no parameters for
        // them; leaving one out would keep the copy from carrying the source's value.
        callback.sourceOffset = source.sourceOffset;
        callback.sourceLimit = source.sourceLimit;
        callback.personalPlaylistId = source.personalPlaylistId;
        callback.personalPlaylistName = source.personalPlaylistName;
        return callback;
    }

    /**
     * True when a plain skip works, or in "list" mode going forward when a backward skip works,
     * which allows a wrap from the last page. Example: page 3 of 3, direction 1, mode "list":
     * canSkip(+1) is false but canSkip(-1) is true, so the move is allowed.
     */
    public static boolean canMove(MainActivity.PlaybackCallback current, int direction, String mode) {
        return canSkip(current, direction) || direction > 0 && "list".equals(mode)
                && canSkip(current, -1);
    }

    /**
     * Rejects a null queue, a zero direction and an empty song list before looking at the queue's
     * kind or pages.
     */
    public static boolean canSkip(MainActivity.PlaybackCallback current, int direction) {
        if (current == null || direction == 0 || current.songs.isEmpty()) {
            return false;
        }
        // Also rejects queues with a blank kind, play-history queues with no current song, queues
        // whose type normalizes to "id", and queues whose current song is hidden.
        if (trimOrEmpty(current.kind).isEmpty() || current.current == null && "播放记录".equals(current.kind)
                || "id".equals(MainActivity.normalizeSource(current.type))
                || MainActivity.isHidden(current.current)) {
            return false;
        }
        int page = current.page;
        // Forward is allowed on any page when the total page count is unknown (0 or less),
        // otherwise only below the last page; backward needs a page above 1. Example: page 2 of 5
        // allows both directions, page 1 of 0 allows only forward.
        return direction > 0 ? current.totalPages <= 0 || page < current.totalPages : page > 1;
    }

    /** 取相邻页，并定位到其中第一首可播放内容。 */
    public static MainActivity.PlaybackCallback findNext(
            MainActivity.PlaybackCallback current,
            int direction, boolean crossPages, PlaylistPageLoader loader) throws UnsupportedEncodingException,
            JSONException {
        // Cross-page mode passes "list" so canMove permits the forward wrap; otherwise only a
        // plain skip qualifies.
        if (!canMove(current, direction, crossPages ? "list" : "sequence")) {
            return null;
        }
        // A plain skip targets the neighbouring page (page 4 going forward from 3, page 2 going
        // back from 3); otherwise the move is a forward wrap and starts at page 1.
        int startPage = canSkip(current, direction) ? current.page + (direction < 0 ? -1 : 1) : 1;
        MainActivity.TrackListResult target = loader.loadPage(current, startPage);
        // When stepping forward from a page above 1 in cross-page mode, a missing or empty next
        // page, or one holding the same songs as the current page, is replaced by page 1.
        if (crossPages && direction > 0 && current.page > 1 && startPage != 1) {
            if (target == null || target.songs.isEmpty() || sameSongs(current.songs, target.songs)) {
                target = loader.loadPage(current, 1);
                startPage = 1;
            }
        }
        // Returns null instead of a queue that would have no songs or replay the songs already
        // queued.
        if (target == null || target.songs.isEmpty() || sameSongs(current.songs, target.songs)) {
            return null;
        }
        // Scans from the front going forward and from the back going backward, so stepping back
        // lands on the last playable song of the previous page. Example: 5 songs going backward
        // where index 4 isn't playable: the scan stops at index 3 if that one is playable.
        int firstIndex = direction > 0 ? 0 : target.songs.size() - 1;
        while (firstIndex >= 0 && firstIndex < target.songs.size()
                && !MainActivity.isPlayable(target.songs.get(firstIndex))) {
            firstIndex += direction > 0 ? 1 : -1;
        }
        // A page that has songs but none playable throws instead of returning null.
        if (firstIndex < 0 || firstIndex >= target.songs.size()) {
            throw new IllegalStateException("相邻页没有可播放内容");
        }
        int pageCount = target.pageSize;
        int pageSize = PageMath.firstPositive(pageCount, current.pageSize, target.songs.size(), startPage);
        // Fixed ordering from either side is kept; the total count comes from the target only when
        // the target itself reports fixed ordering, and the target's page count is used only when
        // positive.
        boolean fixedOrder = target.fixedOrder || current.fixedOrder;
        int totalCount = target.fixedOrder ? target.totalCount : current.totalCount;
        int totalPages = target.totalPages > 0 ? target.totalPages : current.totalPages;
        // With fixed ordering and a positive page size, the page count is recomputed by
        // PageMath.ceilPageCount from the total count, replacing the value chosen above.
        if (fixedOrder && pageSize > 0) {
            totalPages = PageMath.ceilPageCount(totalCount, pageSize);
        }
        // The new queue keeps the current source id, type, kind and current song, and takes the
        // songs, start index, page number and counts from the loaded page; its size is the number
        // of songs actually loaded.
        return new MainActivity.PlaybackCallback(target.songs, firstIndex, current.sourceId,
                current.type, current.kind, startPage, target.songs.size(), current.current,
                totalCount, pageSize, totalPages, fixedOrder);
    }

    /**
     * Returns the index step for a move: 0 in "random" mode, and in "single" or "single_stop" mode
     * when single is true; the negated direction in "reverse" mode; the direction unchanged
     * otherwise. Example: direction 1 in "reverse" gives -1.
     */
    public static int stepFor(int direction, String mode, boolean single) {
        return "random".equals(mode) || (single && ("single".equals(mode)
                || "single_stop".equals(mode))) ? 0 : "reverse".equals(mode) ? -direction : direction;
    }

    /**
     * Compares two lists position by position using ApiClient.songKey; a null list, an empty first
     * list or different lengths all count as different, so two empty lists never match.
     */
    public static boolean sameSongs(ArrayList<MainActivity.SongInfo> first, ArrayList<MainActivity.SongInfo> second) {
        if (first == null || second == null || first.isEmpty() || first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!MainActivity.ApiClient.songKey(first.get(index))
                    .equals(MainActivity.ApiClient.songKey(second.get(index)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads one page of tracks for the given song by taking the first path that fits: radio tracks
     * outside the personal vbus cases and latest-works requests use dedicated loaders, songs with
     * a kind go through user and list endpoints, personal vbus section links go through the
     * authenticated client, and anything else falls back to loadSongPage with size 0.
     */
    public static MainActivity.TrackListResult fetchSongs(MainActivity.SongInfo current, int minimumCount,
            PersonalContent.RequestDescriptor descriptor, VBusAccountHelper.AccountSession account,
            VBusNetworkClient auth)
            throws UnsupportedEncodingException, JSONException {
        // minimumCount is used as the page number for every path, clamped to at least 1; for
        // example 0 becomes page 1.
        int auction = Math.max(1, minimumCount);
        String authSource = current == null ? "" : MainActivity.normalizeSource(current.source);
        // Radio tracks go to the plain page loader with 30 per page unless they come from vbus and
        // their link is a valid personal section key, carries a list type, or carries a user id.
        if (isRadioTrack(current) && (!"vbus".equals(authSource)
                || !PersonalContent.isValidSectionKey(current.link)
                && VoiceUrlCodec.listTypeFromLink(current.link).isEmpty()
                && VoiceUrlCodec.extractUserId(current.link).isEmpty())) {
            return MainActivity.ApiClient.loadSongPage(current, auction, 30);
        }
        // Latest-works requests use their own loader, also 30 per page.
        if (LatestWorksLoader.isLatestWorksRequest(current)) {
            return LatestWorksLoader.loadLatestWorks(current, auction, 30);
        }
        // Songs with a kind report page size 30 and take their totals from current.totalCount
        // rather than from the response.
        if (current != null && !trimOrEmpty(current.kind).isEmpty()) {
            ArrayList<MainActivity.SongInfo> songs;
            String kind = trimOrEmpty(current.kind), sub = trimOrEmpty(current.subKind);
            String source = MainActivity.normalizeSource(current.source),
                    user = MainActivity.ApiClient.sourceParam(current);
            // size always evaluates to 30 (min(50, 30), then at least 1), and pageNumber equals
            // the already clamped page.
            int pageNumber = Math.max(1, auction), size = Math.max(1, Math.min(50, 30));
            // Album or radio song lists of radio tracks reuse the plain page loader.
            if (isRadioTrack(current) && (("album".equals(kind) || "radio".equals(kind)) && "songs".equals(sub))) {
                songs = MainActivity.ApiClient.loadSongPage(current, pageNumber, size).songs;
            } else if ("user".equals(kind) && "xmla".equals(source)
                    && ("songs".equals(sub) || "albums".equals(sub))) {
                String artist = trimOrEmpty(current.artist);
                // This branch searches by artist name, so a blank name throws.
                if (artist.isEmpty()) {
                    throw new RuntimeException("主播名称不可用");
                }
                String type = "albums".equals(sub) ? "album" : "song";
                ArrayList<MainActivity.SongInfo> rawSongs = MainActivity.ApiClient.searchArtistSongs(
                        artist, source, type, pageNumber, size).songs, matchedVerified = new ArrayList<>(),
                        matchedName = new ArrayList<>(), byArtist = new ArrayList<>();
                String verifiedUser = user.trim(), artistName = trimOrEmpty(artist);
                if (rawSongs != null) {
                    // Each non-null result joins the full list and at most one match list: userId
                    // equal to the source parameter first, otherwise artist equal to the artist
                    // name ignoring case.
                    for (int i = 0; i < rawSongs.size(); i++) {
                        MainActivity.SongInfo info = rawSongs.get(i);
                        if (info == null) {
                            continue;
                        }
                        byArtist.add(info);
                        if (!verifiedUser.isEmpty() && verifiedUser.equals(trimOrEmpty(info.userId))) {
                            matchedVerified.add(info);
                        } else if (!artistName.isEmpty() && artistName.equalsIgnoreCase(trimOrEmpty(info.artist))) {
                            matchedName.add(info);
                        }
                    }
                }
                boolean filteredOut = !verifiedUser.isEmpty() || !artistName.isEmpty();
                // Verified-user matches take priority over name matches; when a filter value
                // existed but nothing matched, the result is an empty list.
                songs = matchedVerified.size() > 0
                        ? matchedVerified : (matchedName.size() > 0 ? matchedName : (filteredOut ? new ArrayList<MainActivity.SongInfo>() : byArtist));
            } else if ("user".equals(kind) && ("songs".equals(sub) || "albums".equals(sub))) {
                // For other sources, user song or album lists come from one user-info request,
                // picking albums or songs by sub-kind.
                MainActivity.UserContent content = MainActivity.ApiClient.parseUserResponse(
                        MainActivity.ApiClient.buildUserUrl(pageNumber, size, "user", "info", source, user),
                        source, "user", user);
                songs = "albums".equals(sub) ? content.albums : content.songs;
            } else {
                // Both playlist sub-kinds call the same playlists endpoint; the song's own subKind
                // is checked again below to choose liked or created playlists.
                if ("created_playlists".equals(sub) || "liked_playlists".equals(sub)) {
                    sub = "playlists";
                }
                // Requests enough items to reach the wanted page, pageNumber times size capped at
                // 100, and paginate then cuts out that page; page 2 asks for 60 items, page 4
                // would ask for 120 but is capped at 100.
                String url = MainActivity.ApiClient.buildUserUrl(pageNumber, Math.min(100, pageNumber * size),
                        kind, sub, source, user);
                ArrayList<MainActivity.SongInfo> songList;
                if ("user".equals(kind) && "playlists".equals(sub)) {
                    MainActivity.UserContent content = new MainActivity.UserContent();
                    content.source = source;
                    MainActivity.ApiClient.fillUserPlaylists(url, content);
                    songList = "liked_playlists".equals(trimOrEmpty(current.subKind))
                            ? content.likedPlaylists : content.playlists;
                } else {
                    // The sub-kind picks the list type: "albums" gives album, "mvs" gives mv,
                    // "similar" gives artist, anything else song.
                    songList = MainActivity.ApiClient.fetchSongList(url, source, "albums".equals(sub)
                            ? "album" : ("mvs".equals(sub) ? "mv" : ("similar".equals(sub) ? "artist" : "song")));
                }
                songs = MainActivity.ApiClient.paginate(songList, pageNumber, size);
            }
            // Negative totals count as 0; with 0 the page count is 0 and the last argument is
            // false, so it is true only when a positive total is known.
            int total = Math.max(0, current.totalCount);
            return new MainActivity.TrackListResult(songs, auction, total, 30,
                    total > 0 ? PageMath.ceilPageCount(total, 30) : 0, total > 0);
        }
        // Personal vbus sections need an account whose uid equals the uid in the link, plus a
        // network client; otherwise a ContentException is thrown.
        if (current != null && "vbus".equals(authSource)
                && PersonalContent.isValidSectionKey(current.link)) {
            String section = PersonalContent.extractSection(current.link);
            String sourceUid = PersonalContent.extractUid(current.link);
            if (account == null || !sourceUid.equals(account.uid) || auth == null) {
                throw new PersonalContent.ContentException("声音巴士个人内容入口与当前账号不一致");
            }
            // A supplied descriptor is reused; otherwise one is built from the section, uid and
            // account token.
            PersonalContent.RequestDescriptor playbackRequest = descriptor != null ? descriptor
                    : PersonalContent.sectionRequest(minimumCount, section, sourceUid, account.token);
            // The descriptor must match the link's section and uid and the clamped page; any
            // mismatch throws before a request is sent.
            if (!section.equals(playbackRequest.section)
                    || !sourceUid.equals(playbackRequest.uid)
                    || auction != playbackRequest.page) {
                throw new PersonalContent.ContentException("声音巴士个人内容请求已失效");
            }
            String body = auth.getPersonalContent(playbackRequest, account);
            // The descriptor's kind decides whether the body is parsed as albums or as programs.
            return MainActivity.ApiClient.buildDzResult(body,
                    "albums".equals(playbackRequest.kind)
                            ? VoiceUrlCodec.parseAlbums(body)
                            : VoiceUrlCodec.parsePrograms(body),
                    auction, current.totalCount);
        }
        // Any remaining song is passed to loadSongPage with a size argument of 0.
        return MainActivity.ApiClient.loadSongPage(current, auction, 0);
    }

    /**
     * Accepts a visible song from a supported source whose kind is empty, "album" or "radio" and
     * whose subKind is empty or "songs".
     */
    public static boolean isRadioTrack(MainActivity.SongInfo info) {
        if (info == null || MainActivity.isHidden(info)) {
            return false;
        }
        // A song whose type normalizes to "radio" is further limited to the sources lanren,
        // fanqie, tuu, xmla and qt, with its kind and subKind fitting the pattern above.
        if ("radio".equals(MainActivity.normalizeSource(info.type))
                && !(("lanren".equals(info.source) || "fanqie".equals(info.source)
                || "tuu".equals(info.source) || "xmla".equals(info.source) || "qt".equals(info.source))
                && (trimOrEmpty(info.kind).isEmpty() || (("album".equals(info.kind)
                || "radio".equals(info.kind)) && (trimOrEmpty(info.subKind).isEmpty()
                || "songs".equals(info.subKind)))))) {
            return false;
        }
        return MainActivity.ApiClient.isSupportedSource(info.source)
                && (trimOrEmpty(info.kind).isEmpty() || "album".equals(info.kind)
                || "radio".equals(info.kind))
                && (trimOrEmpty(info.subKind).isEmpty() || "songs".equals(info.subKind));
    }

    public final synchronized MainActivity.PlaybackCallback getQueue() {
        return queue;
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Builds "title - artist", using a fixed fallback title for a null song or blank title and
     * omitting the artist part when blank; title "A" with no artist gives "A".
     */
    public static String describeSong(MainActivity.SongInfo info) {
        MainActivity.SongInfo song = info;
        if (song == null) {
            String songName = "好听";
            return songName;
        }
        String trimmed = trimOrEmpty(song.title);
        String songName = trimmed.isEmpty() ? "好听" : trimmed;
        String artist = trimOrEmpty(song.artist);
        if (!artist.isEmpty()) {
            songName = songName + " - " + artist;
        }
        return songName;
    }

    /**
     * Returns a playback location rather than a title: empty for null or unplayable songs,
     * ApiClient.resolveUrl for non audio-bus sources, and otherwise a program URI built from link,
     * falling back to one derived from sourceLink when that comes out empty.
     */
    public static String getDisplayName(MainActivity.SongInfo song) {
        String program;
        if (song == null || !MainActivity.isPlayable(song)) {
            return "";
        }
        if (!MainActivity.isAudioBusSource(song.source)) {
            return MainActivity.ApiClient.resolveUrl(song);
        }
        program = VoiceUrlCodec.buildProgramUri(trimOrEmpty(song.link));
        return program.isEmpty() ? VoiceUrlCodec.programUriFromSource(trimOrEmpty(song.sourceLink)) : program;
    }

    /**
     * One entry per song in queue order, so indexes line up with playback.songs.
     */
    public static ArrayList<String> getSongSubtitles(MainActivity.PlaybackCallback playback) {
        ArrayList<String> result = new ArrayList<String>();
        for (MainActivity.SongInfo song : playback.songs) {
            result.add(getDisplayName(song));
        }
        return result;
    }

    /**
     * Index-aligned with playback.songs, like getSongSubtitles, but holding describeSong labels.
     */
    public static ArrayList<String> getSongNames(MainActivity.PlaybackCallback playback) {
        ArrayList<String> result = new ArrayList<String>();
        for (MainActivity.SongInfo song : playback.songs) {
            result.add(describeSong(song));
        }
        return result;
    }
}
