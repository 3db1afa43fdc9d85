    // ---- H13: PlaybackQueue's check for entries kept out of paging.

    /**
     * True for an entry that a list keeps but no source can list from: a file read from this
     * device (source local, or a content:/file: address) or an entry with no id and no link left
     * (a row read back from a saved context that lost them). Such an entry is never used to ask
     * for another page (PlaybackQueue.canSkip) and never counts as a radio programme
     * (PlaybackQueue.isRadioTrack). null is not hidden: callers test it themselves.
     */
    public static boolean isHidden(SongInfo song) {
        if (song == null) return false;
        String address = ApiClient.firstNonBlank(song.url, song.playUrl, song.mediaUrl).toLowerCase(Locale.US);
        if ("local".equals(normalizeSource(song.source)) || address.startsWith("content:") || address.startsWith("file:")) {
            return true;
        }
        return ApiClient.firstNonBlank(song.id, song.mid, song.hash, song.key, song.albumId, song.userId, song.link,
                song.sectionKey).isEmpty();
    }
