import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import java.util.ArrayList;

    // ---- H11: the episodes of the shown video page and their download (J16), as the episode
    // long-press menu (ItemLongClickListener5 -> SubtitleOptionClickListener) and the batch
    // picker (DownloadDialogShowListener) use them.

    /**
     * The episodes of one video: the episode rows of the video page shown (86-lists' pageRows), in
     * their order, with the page's title and address. Index i is the episode number the menus,
     * the batch picker and the download requests use.
     */
    public static final class EpisodeList {
        public final ArrayList<Episode> episodes = new ArrayList<>();
        /** The video's name (the page's title). */
        public String title = "";
        /** The address the page was read from. */
        public String detailUrl = "";
    }

    /** The episode list of the video page shown; rebuilt from its rows by refreshEpisodeList(). */
    public EpisodeList episodeList;
    /** The video title and detail address of that page (what 收藏视频 stores). */
    public String detailTitle = "";
    public String detailUrl = "";

    /**
     * Brings episodeList, detailTitle and detailUrl up to date with the video page shown: every
     * row that plays (has an address) is an episode; rows that open another page are not.
     */
    public EpisodeList refreshEpisodeList() {
        PageEntry top = topPage();
        EpisodeList list = new EpisodeList();
        list.title = top == null ? "" : top.title;
        list.detailUrl = top == null ? "" : top.url;
        for (ListenItem row : pageRows) {
            if (row.url.isEmpty()) continue;
            String episode = row.episode.trim();
            // A bare number from the site is named the way the rows are read out elsewhere.
            String name = episode.matches("\\d+") && !row.title.contains(episode) ? row.title + " 第" + episode + "集" : row.title;
            list.episodes.add(new Episode(name, row.url));
        }
        episodeList = list;
        detailTitle = list.title;
        detailUrl = list.detailUrl;
        return list;
    }

    /**
     * The episode a row of the shown video page stands for (its place among the rows that play),
     * or -1 when the row is not an episode (a page entry, or no row at all). row is the list's
     * own position: on an episode list (screenMode 2) shown 倒序 the rows run last episode first.
     */
    public int toEpisodeIndex(int row) {
        refreshEpisodeList();
        if (screenMode == 2) return episodeAtDisplayIndex(row);
        if (row < 0 || row >= pageRows.size() || pageRows.get(row).url.isEmpty()) return -1;
        int index = 0;
        for (int i = 0; i < row; i++) {
            if (!pageRows.get(i).url.isEmpty()) index++;
        }
        return index;
    }

    /** True when the episode has an address to play or download from. */
    public static boolean hasPlayableUrl(Episode episode) {
        return episode != null && episode.url != null && !episode.url.trim().isEmpty();
    }

    /** The episode's name, or 第N集 (N = index + 1) when the site gave none. */
    public static String episodeTitle(Episode episode, int index) {
        String title = episode == null || episode.title == null ? "" : episode.title.trim();
        return title.isEmpty() ? "第" + (index + 1) + "集" : title;
    }

    /**
     * The download request for episode index of episodeList (null when there is no such episode
     * or it has no address): a video item saved as "<video> - <episode>", resolved from its play
     * address by the download service.
     */
    public DownloadCallback getEpisodeDownload(int index) {
        EpisodeList list = episodeList;
        if (list == null || index < 0 || index >= list.episodes.size()) return null;
        Episode episode = list.episodes.get(index);
        if (!hasPlayableUrl(episode)) return null;
        DownloadCallback track = new DownloadCallback();
        String url = episode.url.trim();
        track.title = MainActivity.orDefault(list.title, "视频");
        track.name = episodeTitle(episode, index);
        track.series = track.name;
        track.albumTitle = track.title;
        track.mediaType = "video";
        track.sourceUrl = url;
        track.playUrl = url;
        track.episodeIndex = index;
        track.position = index;
        track.batchSize = list.episodes.size();
        return track;
    }

    /**
     * Starts the download of tracks as one batch (J16). The download service is brought up first
     * (its foreground notice is shown while the batch is written), then PlaylistAddRunnable mode 0
     * writes the batch off the main thread and DeferredAction kind 0 hands it to the service;
     * DownloadCallbacks tells the user whether it started. Only one batch runs at a time, and only
     * for the signed-in user who asked for it.
     */
    public void startDownloads(ArrayList<DownloadCallback> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            showToast("没有可下载的剧集。");
            return;
        }
        if (!AppUtils.isLoggedIn(this)) {
            showToast("请先登录后再下载。");
            return;
        }
        // Downloads go to a folder the user has confirmed; the first one waits for it (94-s13).
        if (!DownloadPaths.isRootConfirmed(this)) {
            waitForDownloadFolder(tracks);
            return;
        }
        // A batch still on disk while the state is unknown is caught by DownloadStore.createBatch
        // (it refuses a second batch), and the start reports that through DownloadCallbacks.
        boolean running = EpisodeDownloadService.isDownloadActive(this);
        synchronized (EpisodeDownloadService.LOCK) {
            if (!running && !EpisodeDownloadService.taskActive) {
                EpisodeDownloadService.taskActive = true;
                EpisodeDownloadService.stopRequested = false;
                EpisodeDownloadService.notificationError = null;
                EpisodeDownloadService.setState(new EpisodeDownloadService.DownloadState(true, false, 0, 0, tracks.size(),
                        "集", "", "正在准备下载"), Boolean.TRUE);
            } else {
                running = true;
            }
        }
        if (running) {
            showToast("已有下载任务在进行，请等它完成或取消后再试。");
            return;
        }
        DownloadCallbacks callbacks = new DownloadCallbacks(this);
        try {
            startForegroundService(new Intent(this, EpisodeDownloadService.class)
                    .setAction("com.jalnevia.app.action.START_EPISODE_DOWNLOAD"));
        } catch (RuntimeException e) {
            EpisodeDownloadService.abortStart(callbacks, e);
            return;
        }
        showToast("正在准备下载 " + tracks.size() + " 集");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new PlaylistAddRunnable(this, new ArrayList<>(tracks), "集", mainHandler,
                new SessionValidCondition(this, savedPhone()), callbacks));
    }

    /** 下载 in the episode menu: downloads episode position of the shown video. */
    public static void applySubtitleOption(MainActivity activity, int position) {
        DownloadCallback track = activity.getEpisodeDownload(position);
        if (track == null) {
            activity.showToast("当前剧集地址为空，无法下载。");
            return;
        }
        ArrayList<DownloadCallback> tracks = new ArrayList<>();
        tracks.add(track);
        activity.startDownloads(tracks);
    }

    /** 批量操作 in the episode menu: the picker of the episodes to download together. */
    public static void clearSubtitleOption(MainActivity activity) {
        activity.showEpisodeDownloadPicker();
    }

    /**
     * Lists the episodes of the shown video with check marks; 全选 checks them all and 下载
     * starts the checked ones (DownloadDialogShowListener takes both buttons over once shown).
     */
    public void showEpisodeDownloadPicker() {
        EpisodeList list = episodeList;
        if (list == null || list.episodes.isEmpty()) {
            showToast("当前没有可下载的剧集。");
            return;
        }
        String[] labels = new String[list.episodes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = episodeTitle(list.episodes.get(i), i);
        }
        final boolean[] checked = new boolean[labels.length];
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "批量下载：" + MainActivity.orDefault(list.title, "视频");
        // The list writes each tap into checked only while a listener is set; the count is read out.
        builder.setItems(labels, checked, (dialog, which, isChecked) -> {
            int count = 0;
            for (boolean c : checked) if (c) count++;
            announce((isChecked ? "已选择" : "已取消") + labels[which] + "，共选择" + count + "集");
        });
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "下载", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "全选", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new DownloadDialogShowListener(this, dialog, checked);
        dialog.show();
    }

    /** The kind of network in use (for the logs): wifi, cellular, ethernet, other, none. */
    public String networkType() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return "unknown";
        android.net.NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (caps == null) return "none";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    /** A request that was called off (the task or its thread stopped), not a failure to report. */
    public static boolean isCancellation(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof java.util.concurrent.CancellationException || cause instanceof InterruptedException
                    || cause instanceof java.io.InterruptedIOException && !(cause instanceof java.net.SocketTimeoutException)) return true;
        }
        return false;
    }
