import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;

    // ---- P4: 下载记录 (J16 download records), 我看的 bulk delete, 声音巴士 publishing, updates

    /** The screen number of 下载记录 (list screen, 86-lists showListScreen). */
    public static final int DOWNLOAD_RECORDS_SCREEN = 21;
    /** The kind of records 下载记录 shows: "failed", "success", or "" for those still waiting/running/cancelled. */
    public String downloadRecordsKind = "";
    /** The records shown, in row order (DownloadRecordClickListener reads them by position). */
    public final ArrayList<DownloadRecord> downloadRecordRows = new ArrayList<>();
    /** Set once 终止下载 was asked for; a new batch start clears EpisodeDownloadService.stopRequested itself. */
    public boolean downloadStopRequested;

    /** The kind of a record as 下载记录 groups it. */
    public static String downloadRecordKind(DownloadRecord record) {
        String status = record == null ? "" : orDefault(record.status, "");
        if ("failed".equals(status) || "success".equals(status)) return status;
        return "";
    }

    /** The title line of a record: series, episode and title as the download named them. */
    public static String downloadRecordTitle(DownloadRecord record) {
        String title = orDefault(record.title, "").trim();
        String series = orDefault(record.series, "").trim();
        String episode = orDefault(record.episode, "").trim();
        StringBuilder text = new StringBuilder();
        if (!series.isEmpty() && !title.contains(series)) text.append(series).append(" ");
        text.append(title.isEmpty() ? orDefault(episode, "未命名") : title);
        if (!episode.isEmpty() && !text.toString().contains(episode)) text.append(" ").append(episode);
        return text.toString();
    }

    /** A row of 下载记录: title, state and, while running, how far it got. */
    public static String downloadRecordLabel(DownloadRecord record, int index) {
        StringBuilder label = new StringBuilder().append(index + 1).append(". ").append(downloadRecordTitle(record));
        String status = orDefault(record.status, "");
        if ("success".equals(status)) label.append("，已完成");
        else if ("failed".equals(status)) label.append("，失败");
        else if ("cancelled".equals(status)) label.append("，已取消");
        else if ("running".equals(status)) label.append(record.resolving ? "，正在解析" : "，正在下载 " + record.percent + "%");
        else label.append("，等待下载");
        return label.toString();
    }

    /** The 下载信息 text of a record (what, from where, to where, state, size, times). */
    public static String describeDownload(MainActivity activity, DownloadRecord record) {
        if (record == null) return "";
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
        StringBuilder text = new StringBuilder();
        text.append("名称：").append(downloadRecordTitle(record));
        if (!orDefault(record.artist, "").isEmpty()) text.append("\n作者：").append(record.artist);
        if (!orDefault(record.albumTitle, "").isEmpty()) text.append("\n专辑：").append(record.albumTitle);
        if (!orDefault(record.source, "").isEmpty()) text.append("\n来源：").append(CryptoUtil.sourceDisplayName(record.source));
        text.append("\n状态：").append(downloadRecordLabel(record, 0).replaceFirst("^1\\. [^，]*，", ""));
        if (record.fileSize > 0) text.append("\n大小：").append(android.text.format.Formatter.formatFileSize(activity, record.fileSize));
        String path = orDefault(record.savePath, orDefault(record.filePath, ""));
        if (!path.isEmpty()) text.append("\n保存位置：").append(path);
        if (!orDefault(record.message, "").isEmpty()) text.append("\n说明：").append(record.message);
        if (record.createdAt > 0) text.append("\n创建时间：").append(format.format(new java.util.Date(record.createdAt)));
        if (record.updatedAt > 0) text.append("\n更新时间：").append(format.format(new java.util.Date(record.updatedAt)));
        return text.toString();
    }

    /**
     * The 下载失败信息 of a record: what failed and why, with what identifies it, so that it can
     * be passed on to the developer (分享给开发者).
     */
    public static String describeDownloadFailure(MainActivity activity, DownloadRecord record) {
        if (record == null) return "";
        StringBuilder text = new StringBuilder(describeDownload(activity, record));
        String error = orDefault(record.error, "").trim();
        text.append("\n失败原因：").append(error.isEmpty() ? orDefault(record.message, "未知错误") : error);
        if (!orDefault(record.playUrl, "").isEmpty()) text.append("\n播放地址：").append(sanitize(record.playUrl));
        if (!orDefault(record.streamUrl, "").isEmpty()) text.append("\n媒体地址：").append(sanitize(record.streamUrl));
        text.append("\n记录编号：").append(orDefault(record.id, ""));
        text.append("\n应用版本：").append(currentVersionName(activity));
        return text.toString();
    }

    /** The installed version name ("" when the package manager cannot tell). */
    public static String currentVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows 下载记录 of one kind ("failed", "success", "" = waiting, running and cancelled). */
    public void showDownloadRecords(String kind) {
        downloadRecordsKind = kind == null ? "" : kind;
        String title = "failed".equals(downloadRecordsKind) ? "下载失败记录"
                : "success".equals(downloadRecordsKind) ? "已完成的下载" : "下载记录";
        LinearLayout buttons = showListScreen(DOWNLOAD_RECORDS_SCREEN, title);
        if (!"failed".equals(downloadRecordsKind)) addListButton(buttons, "查看失败记录", v -> showDownloadRecords("failed"));
        if (!"success".equals(downloadRecordsKind)) addListButton(buttons, "查看已完成", v -> showDownloadRecords("success"));
        if (!downloadRecordsKind.isEmpty()) addListButton(buttons, "查看进行中", v -> showDownloadRecords(""));
        addListButton(buttons, "终止下载", v -> confirmStopDownloads());
        addListButton(buttons, "刷新", v -> reloadDownloads(this, downloadRecordsKind));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        reloadDownloads(this, downloadRecordsKind);
    }

    /**
     * Reads the records again into 下载记录, when it is the screen shown with that kind (a delete
     * from its menu, a refresh); the row the user was on stays selected where it still exists.
     */
    public static void reloadDownloads(MainActivity activity, String kind) {
        if (activity.currentScreen != DOWNLOAD_RECORDS_SCREEN || activity.contentList == null) return;
        String wanted = kind == null ? "" : kind;
        if (!wanted.equals(activity.downloadRecordsKind)) return;
        ArrayList<DownloadRecord> records;
        synchronized (DownloadStore.RECORDS_LOCK) {
            records = DownloadStore.loadRecords(activity);
        }
        ListView list = activity.contentList;
        int keep = list.getSelectedItemPosition();
        activity.downloadRecordRows.clear();
        ArrayList<String> labels = new ArrayList<>();
        for (DownloadRecord record : records) {
            if (record == null || !wanted.equals(downloadRecordKind(record))) continue;
            labels.add(downloadRecordLabel(record, activity.downloadRecordRows.size()));
            activity.downloadRecordRows.add(record);
        }
        boolean empty = labels.isEmpty();
        if (empty) labels.add("没有下载记录");
        list.setAdapter(activity.new PlaylistAdapter(activity, labels, false));
        list.setEnabled(!empty);
        // A copy, so a later reload does not change the rows the listener maps positions to.
        list.setOnItemClickListener(new DownloadRecordClickListener(activity, wanted,
                new ArrayList<>(activity.downloadRecordRows)));
        activity.showStatus(empty ? "没有下载记录" : "共" + activity.downloadRecordRows.size() + "条记录", false);
        if (!empty && keep >= 0) list.setSelection(Math.min(keep, activity.downloadRecordRows.size() - 1));
    }

    /** 终止下载: asks first; CancelDownloadListener stops the batch. */
    public void confirmStopDownloads() {
        AlertDialog dialog = dialogBuilder(this).setTitle("终止下载").setMessage("确定终止正在进行的下载吗？")
                .setNegativeButton("取消", null).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "终止", new CancelDownloadListener(this, dialog));
        showDialog(dialog);
    }

    /**
     * Writes 我看的 back for the signed-in user (DeleteRecordsClickListener, under historyLock);
     * false when signed out or the store cannot be written, so the caller keeps the records.
     */
    public boolean saveHistory(ArrayList<ListenItem> items) {
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return false;
        try {
            new WatchProgressStore(this, owner).saveItems(items);
            return true;
        } catch (RuntimeException e) {
            logEvent(this, "watch_history_save_failed", describeError(e));
            return false;
        }
    }

    // -- J37 release update download (UpdateDownloadTask) and install

    /** Set while an UpdateDownloadTask runs (its end clears it), so one download runs at a time. */
    public boolean updateDownloading;
    /** The package the last finished download saved, and the release it is; null before. */
    public java.io.File downloadedUpdateFile;
    public ConfigParser downloadedUpdateInfo;

    /**
     * Reads the release update configuration now (on the calling worker thread) within timeoutMs:
     * UpdateFetcher's answer, with the configuration in config.
     */
    public static UpdateResult fetchLatestUpdate(int timeoutMs, String url) throws Exception {
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMs));
        Object result = new UpdateFetcher(new androidx.core.view.n_2(0), url, deadline).call();
        return result instanceof UpdateResult ? (UpdateResult) result : null;
    }

    /** The release a download found to be the newest (its package address had expired): it is what the start's check knows now. */
    public void saveUpdateInfo(ConfigParser config) {
        if (config != null && config.isValid()) latestRelease = config;
    }

    /** The release known so far named a package that is gone: forget it until it is read again. */
    public void invalidateUpdateCache() {
        latestRelease = null;
        notifiedReleaseCode = 0;
    }

    /**
     * 下载更新: downloads the release package with a progress dialog (status line and bar), then
     * installs it (UpdateDownloadTask). A download already running is not started twice.
     */
    public void startUpdateDownload(ConfigParser config) {
        if (config == null || !config.isComplete()) {
            showMessageDialog("无法更新", "更新配置不完整，请稍后重试。");
            return;
        }
        if (config.versionCode <= currentVersionCode()) {
            showMessage("当前已是最新版本。");
            return;
        }
        if (updateDownloading) {
            showMessage("更新正在下载，请稍候。");
            return;
        }
        LinearLayout layout = ai.onnxruntime.b_2.e(this, 1);
        TextView status = new TextView(this);
        status.setFocusable(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setText("正在下载更新 0%");
        layout.addView(status);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        layout.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        String name = config.versionName.isEmpty() ? String.valueOf(config.versionCode) : config.versionName;
        // 隐藏 only closes the dialog: the download goes on and installs when it is done.
        AlertDialog dialog = dialogBuilder(this).setTitle("下载新版本 " + name).setView(layout)
                .setNegativeButton("隐藏", null).create();
        dialog.setCanceledOnTouchOutside(false);
        updateDownloading = true;
        showDialog(dialog);
        new UpdateDownloadTask(this, config, status, bar, dialog).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 检查更新 (设置): reads the release update configuration again; a newer release than the
     * installed one is offered (下载更新 / 稍后, ConfirmDialogShowListener), else says it is current.
     */
    public void checkForUpdate() {
        showMessage("正在检查更新…");
        Thread thread = new Thread(() -> {
            ConfigParser found = null;
            try {
                UpdateResult result = fetchLatestUpdate(15000, updateConfigUrl);
                if (result != null) found = result.config;
            } catch (Exception e) {
                logEvent(this, "update_check_failed", describeError(e));
            }
            final ConfigParser config = found;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (config == null || !config.isValid()) {
                    showMessage("检查更新失败，请稍后重试。");
                } else if (config.versionCode <= currentVersionCode()) {
                    showMessage("当前已是最新版本。");
                } else {
                    saveUpdateInfo(config);
                    showUpdateOffer(config);
                }
            });
        }, "update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /** The offer of a newer release: its notes, 下载更新 (startUpdateDownload) and 稍后 (cancelConfig). */
    public void showUpdateOffer(ConfigParser config) {
        String name = config.versionName.isEmpty() ? String.valueOf(config.versionCode) : config.versionName;
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = (config.minVersionCode > currentVersionCode() ? "必须安装的新版本 " : "发现新版本 ") + name;
        builder.message = config.changelog.isEmpty() ? "是否下载并安装新版本？" : config.changelog;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "下载更新", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "稍后", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new ConfirmDialogShowListener(this, dialog, config);
        dialog.show();
    }

    /**
     * The 新版尝鲜 host (BetaUpdater): the beta API with the session of the login the settings page
     * was opened with; once the user logged out or in again the session is no longer valid.
     */
    public static final class ActivityBetaHost extends ActivityGate implements BetaUpdater.BetaHost {
        public ActivityBetaHost(MainActivity activity, String account) {
            super(activity, account);
        }

        /** A failure a retry can change (network, timeout, rate limit) is tried once more. */
        @Override
        public JSONObject requestWithRetry(String method, String path, JSONObject body) throws IOException, JSONException {
            try {
                return request(method, path, body);
            } catch (IOException e) {
                if (ApiClient.isNonRetryable(e)) throw e;
                return request(method, path, body);
            }
        }

        @Override
        public boolean isSessionValid() {
            return !account.isEmpty() && generation == SessionManager.generation && account.equals(activity.currentUser());
        }
    }

    /** The download of config failed: says why and offers 重试. */
    public void showUpdateDownloadFailed(final ConfigParser config, String message) {
        AlertDialog dialog = dialogBuilder(this).setTitle("更新下载失败")
                .setMessage(textOrDefault(message, "下载失败") + "\n请检查网络或存储空间后重试。")
                .setPositiveButton("重试", (d, which) -> startUpdateDownload(config))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    /**
     * Hands the downloaded package to the system installer (through the app's FileProvider).
     * Without the permission to install packages the user is taken to that setting first, and
     * 继续安装 tries again on return.
     */
    public void installDownloadedUpdate() {
        final java.io.File file = downloadedUpdateFile;
        if (file == null || !file.isFile()) {
            showMessage("没有已下载的更新安装包。");
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            AlertDialog dialog = dialogBuilder(this).setTitle("允许安装更新")
                    .setMessage("请在设置中允许好追安装应用，返回后点击继续安装。")
                    .setPositiveButton("去设置", (d, which) -> {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                            // This dialog closes with the tap: asked again, the user finds 继续安装 on return.
                            installDownloadedUpdate();
                        } catch (Exception e) {
                            showMessage("无法打开安装权限设置。");
                        }
                    })
                    .setNeutralButton("继续安装", (d, which) -> installDownloadedUpdate())
                    .setNegativeButton("取消", null).create();
            showDialog(dialog);
            return;
        }
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Recorded first: the cleanup later deletes the package once this install has happened.
            ApkUpdateStore.recordInstall(this, file);
            startActivity(intent);
        } catch (Exception e) {
            logEvent(this, "update_install_failed", describeError(e));
            showMessageDialog("无法安装更新", "无法打开更新安装包：" + describeError(e));
        }
    }

    /**
     * TLS for the app's pinned servers (UpdateFetcher, before connect): the platform's trust store
     * and its host name check, whatever a library may have installed as process default.
     */
    public static void configureTls(javax.net.ssl.HttpsURLConnection connection)
            throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException {
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, null, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier(javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());
    }

    /**
     * After connect: the server must have shown a certificate chain whose first certificate is a
     * readable X.509 certificate valid now; otherwise the connection is refused.
     */
    public static void verifyTls(javax.net.ssl.HttpsURLConnection connection)
            throws IOException, java.security.cert.CertificateEncodingException {
        java.security.cert.Certificate[] chain = connection.getServerCertificates();
        if (chain == null || chain.length == 0 || !(chain[0] instanceof java.security.cert.X509Certificate)) {
            throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书无效");
        }
        java.security.cert.X509Certificate leaf = (java.security.cert.X509Certificate) chain[0];
        if (leaf.getEncoded().length == 0) throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书无效");
        try {
            leaf.checkValidity();
        } catch (java.security.cert.CertificateException e) {
            throw new javax.net.ssl.SSLPeerUnverifiedException("服务器证书已过期或尚未生效");
        }
    }

    // -- 批量下载 of a song list (DownloadSelectionClick)

    /** What the list offered for batch download holds (mediaTypeOf: song, program, audiobook, radio). */
    public String mediaType = "song";

    /** The word for a media type in prompts (歌曲, 节目, 章节, 电台). */
    public static String mediaTypeName(String type) {
        if ("program".equals(type)) return "节目";
        if ("audiobook".equals(type)) return "章节";
        if ("radio".equals(type)) return "电台";
        return "歌曲";
    }

    /** An item whose source offers more than one quality: the batch first asks which one. */
    public static boolean isPreferred(SongInfo song) {
        return song != null && song.qualities.size() > 1;
    }

    /**
     * 批量下载: a checklist of the list's items (all ticked); 下载 starts the ticked ones as one
     * batch named after album (DownloadSelectionClick).
     */
    public void showBatchDownloadPicker(ArrayList<SongInfo> songs, SongInfo album) {
        ArrayList<SongInfo> items = new ArrayList<>();
        for (SongInfo song : songs) if (isPlayable(song)) items.add(song);
        mediaType = mediaTypeOf(album != null ? album.source : items.isEmpty() ? "" : items.get(0).source);
        if (items.isEmpty()) {
            showMessage("没有可下载的" + mediaTypeName(mediaType) + "。");
            return;
        }
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = (i + 1) + ". " + ApiClient.firstNonBlank(items.get(i).title, items.get(i).name, "未命名");
            checked[i] = true;
        }
        AlertDialog dialog = dialogBuilder(this).setTitle("批量下载" + mediaTypeName(mediaType))
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("下载", new DownloadSelectionClick(this, items, checked, album))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    /** Starts the chosen items as one batch at quality (null: each at its default), named after album. */
    public void startDownload(ArrayList<SongInfo> items, QualityOption quality, SongInfo album) {
        String label = album == null ? null : ApiClient.firstNonBlank(album.albumName, album.album, album.title, album.name);
        startBatchDownload(items, quality, label);
    }

    /**
     * Resolves a video play address for the given login (MediaPrewarmCallable, on a worker): the
     * app's own play addresses with the saved session, others through the resolver. A login that
     * changed meanwhile gives nothing to prepare for it, so that is an error.
     */
    public ResolvedMedia resolveMedia(Account account, String playUrl) {
        if (account != null && !isAccountCurrent(account)) throw new IllegalStateException("登录状态已变化");
        if (playUrl == null || playUrl.trim().isEmpty()) throw new IllegalStateException("播放地址为空");
        return ApiClient.canResolveDirectly(playUrl) ? ApiClient.resolveDirect(playUrl) : ApiClient.resolvePlayUrl(playUrl, null);
    }

    // -- 声音巴士 (J31/J32): the signed-in vbus.cc account, its page (screenMode 14) and publishing.
    // The client is 81-p1's voiceBusApi; the login is kept encrypted by VBusAccountHelper.

    /** The 声音巴士 page's list screen number (screenMode 14 while it is shown). */
    public static final int VOICE_BUS_SCREEN = 22;
    /** The signed-in 声音巴士 account; null while signed out (refreshVoiceBusState reads it from the store). */
    public VBusAccountHelper.AccountSession voiceBusSession;
    /** Its name as the page shows it ("" while signed out). */
    public String voiceBusAccountName = "";
    /** A line the page shows under its title (a failed restore, a result); "" for none. */
    public String voiceBusStatusText = "";
    /** The login dialog while it is open. */
    public AppDialog voiceBusLoginDialog;
    /** What the user asked for before logging in (发布节目, 新建专辑); onVoiceBusLogin runs it once. */
    public Runnable voiceBusPending;
    /** The section the page lists: programs, albums, liked, collected, or profile. */
    public String voiceBusTab = "programs";
    /** The rows of that section, and the row chosen (its index, the item). */
    public final ArrayList<SongInfo> voiceBusItems = new ArrayList<>();
    public int voiceBusSelectedId = -1;
    public SongInfo voiceBusSelection;
    /** Raised for each list read and each detail read, so an older answer is dropped. */
    public int voiceBusListRequestId;
    /** The album detail the last edit read (SaveAlbumTask drops it after a write). */
    public AudioService.AlbumDetail albumDetailSnapshot;
    /** A program delete is running (DeleteNodeTask), and the number of the latest one. */
    public boolean voiceBusDeleting;
    public int voiceBusDeleteRequestId;
    /** The albums the program dialog offers (its selectedIndex points into them). */
    public final ArrayList<AudioService.AlbumChoice> uploadAlbums = new ArrayList<>();
    /** The cancel token of the upload running, its progress sink, and its task. */
    public AudioUploads.UploadCancelToken uploadHandle;
    public ListenerBinding uploadProgressSink;
    public UploadTask programTask;
    public AudioService.RequestDescriptor programTaskRequest;
    public DialogState programTaskState;

    /** The encrypted store of the 声音巴士 login. */
    public VBusAccountHelper.AccountManager voiceBusStore() {
        return new VBusAccountHelper.AccountManager(this);
    }

    /** The signed-in 声音巴士 account, or null (also when its token is no longer usable). */
    public VBusAccountHelper.AccountSession currentVoiceAccount() {
        VBusAccountHelper.AccountSession session = voiceBusSession;
        return session != null && session.isUsable() ? session : null;
    }

    /**
     * The login with the client's cookies as VBusNetworkClient.restoreCookies reads them back
     * ({"schema":1,"cookies":[{name, value, path, expires_at_ms}]}), for saveVoiceBusSession.
     */
    public VBusAccountHelper.StoredSession toSavedSession(VBusAccountHelper.AccountSession session) {
        JSONArray cookies = new JSONArray();
        long now = System.currentTimeMillis();
        synchronized (voiceBusApi.lock) {
            for (java.net.HttpCookie cookie : voiceBusApi.cookieManager.getCookieStore().getCookies()) {
                if (cookie == null || cookie.hasExpired() || cookies.length() >= 16) continue;
                if (!VBusNetworkClient.isValidCookieValue(cookie.getValue())) continue;
                try {
                    JSONObject item = new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                            .put("path", cookie.getPath() == null ? "/" : cookie.getPath());
                    if (cookie.getMaxAge() > 0) item.put("expires_at_ms", now + cookie.getMaxAge() * 1000L);
                    cookies.put(item);
                } catch (JSONException ignored) {
                    // A cookie that cannot be written is left out; the login then needs it again.
                }
            }
        }
        String json;
        try {
            json = new JSONObject().put("schema", 1).put("cookies", cookies).toString();
        } catch (JSONException e) {
            json = "";
        }
        return new VBusAccountHelper.StoredSession(session, json);
    }

    /** Drops the 声音巴士 login: the client's cookies and the stored login (a failure to wipe is logged). */
    public void clearVoiceBusLogin() {
        voiceBusApi.clearCookies();
        try {
            voiceBusStore().clearAll();
        } catch (RuntimeException e) {
            logEvent(this, "vbus_login_clear_failed", describeError(e));
        }
    }

    /**
     * Reads the 声音巴士 login from its store (after a login, a logout, or when the page opens):
     * a stored login brings its cookies back into the client; none leaves the page signed out.
     * The page, when shown, is drawn again.
     */
    public void refreshVoiceBusState() {
        VBusAccountHelper.StoredSession stored = voiceBusStore().loadSession();
        if (stored == null || stored.session == null || !stored.session.isUsable()) {
            voiceBusSession = null;
            voiceBusAccountName = "";
        } else {
            if (!stored.session.equals(voiceBusSession) || !voiceBusApi.hasValidSession()) {
                if (!voiceBusApi.restoreCookies(stored.cookies)) voiceBusStatusText = "声音巴士登录已过期，请重新登录。";
            }
            voiceBusSession = stored.session;
            voiceBusAccountName = ApiClient.firstNonBlank(stored.session.nickname, stored.session.username);
        }
        if (screenMode == 14 && currentScreen == VOICE_BUS_SCREEN) showVoiceBusPage();
    }

    /** After a login: what the user was about to do goes on, otherwise the programs are listed. */
    public void onVoiceBusLogin() {
        Runnable pending = voiceBusPending;
        voiceBusPending = null;
        if (pending != null) pending.run();
        else openTab(this, "programs");
    }

    /**
     * The main menu's 声音巴士 entry (openSection "vbus"): the stored login is read, the page
     * shown, and when signed in the programs are listed.
     */
    public void openVoiceBus() {
        voiceBusStatusText = "";
        screenMode = 14;
        currentScreen = VOICE_BUS_SCREEN;
        refreshVoiceBusState();
        if (currentVoiceAccount() != null) openTab(this, voiceBusTab);
    }

    /** The 声音巴士 page: signed out it offers the login; signed in the account's sections and publishing. */
    public void showVoiceBusPage() {
        VBusAccountHelper.AccountSession session = currentVoiceAccount();
        LinearLayout buttons = showListScreen(VOICE_BUS_SCREEN,
                session == null ? "声音巴士" : "声音巴士：" + voiceBusAccountName);
        screenMode = 14;
        if (session == null) {
            addListButton(buttons, "登录声音巴士", v -> showVoiceBusLogin());
        } else {
            for (String tab : new String[] {"programs", "albums", "liked", "collected"}) {
                addListButton(buttons, PersonalContent.sectionTitle(tab), v -> openTab(this, tab));
            }
            addListButton(buttons, "个人资料", v -> openTab(this, "profile"));
            addListButton(buttons, "发布节目", v -> showProgramDialog(null));
            addListButton(buttons, "新建专辑", v -> showAlbumDialog(null));
            addListButton(buttons, "退出登录", v -> showDialog(dialogBuilder(v).setTitle("退出声音巴士")
                    .setMessage("确定退出声音巴士账号吗？").setPositiveButton("退出", new VoiceLogoutListener(this))
                    .setNegativeButton("取消", null).create()));
        }
        addListButton(buttons, "返回", v -> {
            screenMode = 0;
            returnToMainMenu();
        });
        showStatus(!voiceBusStatusText.isEmpty() ? voiceBusStatusText
                : session == null ? "未登录声音巴士账号" : "已登录，请选择要查看的内容", false);
        updateVoiceBusList();
    }

    /** The login dialog: account and password; 注册 opens the official page (VoiceLoginDialogShowListener). */
    public void showVoiceBusLogin() {
        LinearLayout form = createFormLayout();
        EditText account = addInput(form, "声音巴士账号", android.text.InputType.TYPE_CLASS_TEXT);
        EditText password = addInput(form, "密码",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "登录声音巴士";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "登录", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "注册", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new VoiceLoginDialogShowListener(this, dialog, account, password);
        voiceBusLoginDialog = dialog;
        dialog.show();
    }

    /** Runs action now when signed in to 声音巴士, otherwise after the login it asks for. */
    public boolean requireVoiceBusLogin(Runnable action) {
        if (currentVoiceAccount() != null) return true;
        voiceBusPending = action;
        showMessage("请先登录声音巴士账号。");
        showVoiceBusLogin();
        return false;
    }

    /** Opens a section of the 声音巴士 page (showing the page first) and reads it. */
    public static void openTab(MainActivity activity, String tab) {
        activity.voiceBusTab = tab == null || tab.isEmpty() ? "programs" : tab;
        if (activity.screenMode != 14 || activity.currentScreen != VOICE_BUS_SCREEN) activity.showVoiceBusPage();
        activity.loadVoiceBusTab();
    }

    /** A write's end: its result said (title：message), then the section it changed read again. */
    public static void showResultAndOpenTab(MainActivity activity, String title, String message, String tab) {
        String text = textOrDefault(message, title + "完成");
        activity.voiceBusStatusText = "";
        activity.showToast(title + "：" + text);
        openTab(activity, tab);
        activity.showStatus(title + "：" + text, true);
    }

    /** Reads the section voiceBusTab into the list (个人资料 into the status line, LoadProfileTask). */
    public void loadVoiceBusTab() {
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (session == null) {
            voiceBusItems.clear();
            updateVoiceBusList();
            return;
        }
        final int requestId = ++voiceBusListRequestId;
        voiceBusItems.clear();
        voiceBusSelectedId = -1;
        voiceBusSelection = null;
        updateVoiceBusList();
        if ("profile".equals(voiceBusTab)) {
            profileTab = 3;
            int profileId = ++profileRequestId;
            try {
                PersonalContent.RequestDescriptor request = PersonalContent.profileRequest(session.uid, session.token);
                showStatus(request.loadingMessage, true);
                new LoadProfileTask(this, request, session, profileId, statusView).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RuntimeException e) {
                showStatus(textOrDefault(e.getMessage(), "声音巴士个人资料加载失败，请稍后重试"), true);
            }
            return;
        }
        profileTab = 0;
        final PersonalContent.RequestDescriptor request;
        try {
            request = PersonalContent.sectionRequest(1, voiceBusTab, session.uid, session.token);
        } catch (RuntimeException e) {
            showStatus(textOrDefault(e.getMessage(), "声音巴士内容加载失败，请稍后重试"), true);
            return;
        }
        showStatus(request.loadingMessage, true);
        BackgroundExecutor.executor.execute(() -> {
            ArrayList<SongInfo> rows = null;
            try {
                String body = voiceBusApi.getPersonalContent(request, session);
                rows = "albums".equals(request.kind) ? VoiceUrlCodec.parseAlbums(body) : VoiceUrlCodec.parsePrograms(body);
            } catch (Exception e) {
                logEvent(this, "vbus_section_load_failed", describeError(e));
            }
            final ArrayList<SongInfo> loaded = rows;
            mainHandler.post(() -> {
                if (requestId != voiceBusListRequestId || screenMode != 14 || !session.equals(currentVoiceAccount())) return;
                if (loaded == null) {
                    showStatus(request.errorMessage, true);
                    return;
                }
                voiceBusItems.clear();
                voiceBusItems.addAll(loaded);
                if ("albums".equals(request.kind)) setUploadAlbums(loaded, session);
                updateVoiceBusList();
                showStatus(request.statusMessage(loaded.size()), true);
            });
        });
    }

    /** The albums offered by the program dialog, from an albums list of the account. */
    public void setUploadAlbums(ArrayList<SongInfo> albums, VBusAccountHelper.AccountSession session) {
        uploadAlbums.clear();
        for (SongInfo album : albums) {
            uploadAlbums.add(new AudioService.AlbumChoice(album.id, ApiClient.firstNonBlank(album.userId, session.uid),
                    ApiClient.firstNonBlank(album.title, album.name)));
        }
    }

    /** Draws the 声音巴士 list from voiceBusItems; choosing a row offers what can be done with it. */
    public void updateVoiceBusList() {
        if (screenMode != 14 || currentScreen != VOICE_BUS_SCREEN || contentList == null) return;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < voiceBusItems.size(); i++) {
            SongInfo item = voiceBusItems.get(i);
            String label = (i + 1) + ". " + ApiClient.firstNonBlank(item.title, item.name, "未命名");
            if (!item.albumName.isEmpty() && !"album".equals(item.resultType)) label += "，专辑：" + item.albumName;
            labels.add(label);
        }
        boolean empty = labels.isEmpty();
        if (empty) labels.add(currentVoiceAccount() == null ? "登录后可查看节目和专辑" : "没有内容");
        ListView list = contentList;
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!empty);
        list.setOnItemClickListener((parent, view, position, id) -> showVoiceBusItemMenu(position, view));
        if (!empty && voiceBusSelectedId >= 0) list.setSelection(Math.min(voiceBusSelectedId, voiceBusItems.size() - 1));
    }

    /** Whether item is the 声音巴士 row still chosen on the page shown (a confirmation is for it). */
    public boolean isShowingItem(Object item) {
        return item != null && item == voiceBusSelection && screenMode == 14 && currentScreen == VOICE_BUS_SCREEN;
    }

    /** A row's menu: a program can be played, edited or deleted; an album edited or its programs listed. */
    public void showVoiceBusItemMenu(int position, View anchor) {
        if (position < 0 || position >= voiceBusItems.size()) return;
        final SongInfo item = voiceBusItems.get(position);
        voiceBusSelectedId = position;
        voiceBusSelection = item;
        final boolean album = "albums".equals(PersonalContent.resultKind(voiceBusTab));
        final boolean own = "programs".equals(voiceBusTab) || album;
        ArrayList<String> actions = new ArrayList<>();
        if (!album) actions.add("播放");
        if (own) actions.add(album ? "编辑专辑" : "编辑节目");
        if (own && !album) actions.add("删除节目");
        showChoiceDialog(ApiClient.firstNonBlank(item.title, item.name, "声音巴士"), actions.toArray(new String[0]), -1, anchor,
                which -> {
                    String action = actions.get(which);
                    if ("播放".equals(action)) playSong(this, item);
                    else if ("编辑专辑".equals(action)) readVoiceBusDetail(item, "album", "update");
                    else if ("编辑节目".equals(action)) readVoiceBusDetail(item, "program", "update");
                    else readVoiceBusDetail(item, "program", "delete");
                });
    }

    /**
     * Reads the full detail of a program or album before it is edited or deleted (the write
     * checks the owner against it), then opens the edit dialog or the delete confirmation.
     */
    public void readVoiceBusDetail(final SongInfo item, final String kind, final String action) {
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (session == null) {
            showMessage("请先登录声音巴士账号。");
            return;
        }
        final AudioService.OperationPlan plan;
        try {
            plan = AudioService.buildDetailRefreshPlan(kind, action, item.id, session.uid, session.token);
        } catch (RuntimeException e) {
            showMessage(textOrDefault(e.getMessage(), "声音巴士详情无法读取"));
            return;
        }
        final int requestId = ++voiceBusListRequestId;
        showStatus("album".equals(kind) ? "正在读取专辑详情" : "正在读取节目详情", true);
        BackgroundExecutor.executor.execute(() -> {
            Object detail = null;
            try {
                String body = voiceBusApi.executeRequest(plan.request, session);
                detail = "album".equals(kind) ? AudioService.parseAlbumDetail(body) : AudioService.parseProgramDetail(body);
            } catch (RuntimeException e) {
                logEvent(this, "vbus_detail_load_failed", describeError(e));
            }
            final Object loaded = detail;
            mainHandler.post(() -> {
                if (requestId != voiceBusListRequestId || !isShowingItem(item) || !session.equals(currentVoiceAccount())) return;
                if (loaded == null) {
                    showStatus(plan.request.failureMessage, true);
                    return;
                }
                showStatus("", false);
                if (loaded instanceof AudioService.AlbumDetail) {
                    albumDetailSnapshot = (AudioService.AlbumDetail) loaded;
                    showAlbumDialog(albumDetailSnapshot);
                } else if ("delete".equals(action)) {
                    AudioService.ProgramDetail program = (AudioService.ProgramDetail) loaded;
                    showDialog(dialogBuilder(contentList).setTitle("删除节目").setMessage(AudioService.buildProgramDeleteWarning(program))
                            .setPositiveButton("删除", new DeleteNodeClickListener(
                                    new DeleteDialogContext(this, session, item, plan), program))
                            .setNegativeButton("取消", null).create());
                } else {
                    showProgramDialog((AudioService.ProgramDetail) loaded);
                }
            });
        });
    }

    /** 新建专辑 / 编辑专辑: name and introduction; AlbumDialogShowListener saves it. */
    public void showAlbumDialog(AudioService.AlbumDetail editing) {
        if (!requireVoiceBusLogin(() -> showAlbumDialog(editing))) return;
        LinearLayout form = createFormLayout();
        EditText name = addInput(form, "专辑名称", android.text.InputType.TYPE_CLASS_TEXT);
        EditText description = addInput(form, "专辑简介", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setSingleLine(false);
        if (editing != null) {
            name.setText(editing.name);
            description.setText(editing.description);
        }
        TextView status = addStatusText(form);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = editing == null ? "新建专辑" : "编辑专辑";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        dialog.showListener = new AlbumDialogShowListener(this, dialog, currentVoiceAccount(), name, description, editing, status);
        dialog.show();
    }

    /**
     * 发布节目 / 编辑节目: album (chosen from the account's albums), title, introduction, tags, a
     * third-party address or a local audio file (选择音频, request 7301); UploadDialogShowListener
     * sends it. The albums are read first when none are known yet.
     */
    public void showProgramDialog(final AudioService.ProgramDetail editing) {
        if (!requireVoiceBusLogin(() -> showProgramDialog(editing))) return;
        final VBusAccountHelper.AccountSession session = currentVoiceAccount();
        if (uploadAlbums.isEmpty()) {
            showStatus("正在读取专辑列表", true);
            final PersonalContent.RequestDescriptor request;
            try {
                request = PersonalContent.sectionRequest(1, "albums", session.uid, session.token);
            } catch (RuntimeException e) {
                showMessage(textOrDefault(e.getMessage(), "我的专辑加载失败，请稍后重试"));
                return;
            }
            BackgroundExecutor.executor.execute(() -> {
                ArrayList<SongInfo> albums = null;
                try {
                    albums = VoiceUrlCodec.parseAlbums(voiceBusApi.getPersonalContent(request, session));
                } catch (Exception e) {
                    logEvent(this, "vbus_album_load_failed", describeError(e));
                }
                final ArrayList<SongInfo> loaded = albums;
                mainHandler.post(() -> {
                    if (!session.equals(currentVoiceAccount())) return;
                    if (loaded == null) {
                        showMessage(request.errorMessage);
                    } else if (loaded.isEmpty()) {
                        showMessage("请先新建专辑，节目需要放在专辑里。");
                    } else {
                        setUploadAlbums(loaded, session);
                        showProgramDialog(editing);
                    }
                });
            });
            return;
        }
        final DialogState state = new DialogState();
        LinearLayout form = createFormLayout();
        final Button albumButton = addButton(form, "选择所属专辑");
        state.titleInput = addInput(form, "节目标题", android.text.InputType.TYPE_CLASS_TEXT);
        state.summaryInput = addInput(form, "节目简介", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        state.summaryInput.setSingleLine(false);
        state.tagsInput = addInput(form, "标签（可选）", android.text.InputType.TYPE_CLASS_TEXT);
        // The program form has no author field: its fourth input is the third-party play address
        // (UploadDialogShowListener hands authorInput to the draft as thirdPartyUrl).
        state.authorInput = addInput(form, "第三方播放地址（可选，不填则上传本地音频）", android.text.InputType.TYPE_TEXT_VARIATION_URI);
        state.progressBar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        state.progressBar.setMax(100);
        state.progressBar.setVisibility(View.GONE);
        form.addView(state.progressBar, new LinearLayout.LayoutParams(-1, -2));
        state.statusView = addStatusText(form);
        if (editing != null) {
            state.titleInput.setText(editing.name);
            state.summaryInput.setText(editing.content);
            state.tagsInput.setText(editing.tags);
            state.authorInput.setText(editing.thirdPartyUrl);
            for (int i = 0; i < uploadAlbums.size(); i++) {
                if (uploadAlbums.get(i).id.equals(editing.albumId)) state.selectedIndex = i;
            }
        } else if (uploadAlbums.size() == 1) {
            state.selectedIndex = 0;
        }
        final Runnable showAlbum = () -> albumButton.setText(state.selectedIndex < 0 || state.selectedIndex >= uploadAlbums.size()
                ? "选择所属专辑（未选择）" : "所属专辑：" + uploadAlbums.get(state.selectedIndex).name);
        showAlbum.run();
        albumButton.setOnClickListener(v -> {
            if (state.submitting) return;
            String[] names = new String[uploadAlbums.size()];
            for (int i = 0; i < names.length; i++) names[i] = uploadAlbums.get(i).name;
            showChoiceDialog("选择所属专辑", names, state.selectedIndex, v, which -> {
                state.selectedIndex = which;
                showAlbum.run();
            });
        });
        setUploadStatus(state, editing == null ? "请选择专辑并填写节目信息" : "修改后点击保存");
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = editing == null ? "发布节目" : "编辑节目";
        builder.view = form;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, editing == null ? "发布" : "保存", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "选择音频", null);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", null);
        AppDialog dialog = new AppDialog(builder);
        state.dialog = dialog;
        state.active = true;
        dialog.showListener = new UploadDialogShowListener(this, dialog, editing, state);
        dialog.dismissListener = d -> {
            state.active = false;
            if (activeUploadDialog == state) activeUploadDialog = null;
        };
        activeUploadDialog = state;
        dialog.show();
    }

    /** The audio picked for the program dialog (request 7301); the launcher's onActivityResult calls this. */
    public boolean handleUploadPickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7301) return false;
        DialogState state = activeUploadDialog;
        if (state == null || !state.active || state.submitting || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException e) {
            // A picker that grants no lasting permission still lets this upload read it now.
        }
        state.audioUri = uri;
        String name;
        try {
            name = AudioUploads.resolveSource(getContentResolver(), uri).name;
        } catch (RuntimeException e) {
            state.audioUri = null;
            setUploadStatus(state, textOrDefault(e.getMessage(), "所选音频无法读取，请重新选择"));
            return true;
        }
        setUploadStatus(state, "已选择音频：" + name);
        return true;
    }

    /**
     * Locks or unlocks the program form while a publish runs: the inputs and the 发布/选择音频
     * buttons (取消 stays, it cancels the upload). Unlocking ends the upload's state too.
     */
    public static void setFormEnabled(DialogState state, boolean enabled) {
        if (state == null) return;
        for (EditText input : new EditText[] {state.titleInput, state.summaryInput, state.authorInput, state.tagsInput}) {
            if (input != null) input.setEnabled(enabled);
        }
        if (state.dialog != null) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = state.dialog.getButton(which);
                if (button != null) button.setEnabled(enabled);
            }
        }
        if (enabled) {
            state.uploading = false;
            state.cancellable = true;
            Button cancel = state.dialog == null ? null : state.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(true);
        }
    }

    /** The program form's status line (also its spoken description). */
    public static void setUploadStatus(DialogState state, String text) {
        if (state == null || state.statusView == null) return;
        String value = text == null ? "" : text;
        state.statusView.setText(value);
        state.statusView.setContentDescription(value);
    }

    /**
     * Cancels the running audio upload: its token is marked cancelled and the connection closed,
     * so the upload task ends with 上传已取消 (UploadCancelledException). Once the server is
     * confirming the upload (not cancellable) it only says to wait.
     */
    public void cancelUpload(boolean announce) {
        DialogState state = activeUploadDialog;
        if (state != null && !state.cancellable) {
            if (announce) showMessage("上传正在确认，无法取消，请稍候。");
            return;
        }
        AudioUploads.UploadCancelToken token = uploadHandle;
        if (token == null) return;
        AudioUploads.CancelHandle handle;
        synchronized (token) {
            // 0 is the token's active state and 1 its cancelled state (UploadCancelToken keeps
            // the names private); a finished upload is left alone.
            if (token.state != 0) return;
            token.state = 1;
            handle = token.target;
            token.target = null;
        }
        AudioUploads.UploadCancelToken.cancelConnection(handle);
        if (announce) showMessage("正在取消上传。");
    }
