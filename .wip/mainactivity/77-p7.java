import android.os.AsyncTask;
import android.widget.EditText;

    // ---- P7: small dialog/listener call-backs (search dialog, quality pick, refresh, focus, permission)

    /**
     * A search typed into a dialog (EditDialogConfirmClickListener, EditorActionConfirmListener):
     * the dialog closes and the music search runs for the words from its first page; empty words
     * are refused and the dialog stays open.
     */
    public static void submitSearch(EditText input, AppDialog dialog, MainActivity activity) {
        String keyword = input == null ? "" : input.getText().toString().trim();
        if (keyword.isEmpty()) {
            activity.showMessage("请输入搜索内容。");
            return;
        }
        if (dialog != null) dialog.dismiss();
        activity.resetSearchState();
        activity.runSearch(keyword, 1, false, false, false);
    }

    /**
     * A quality picked for one song (ChoiceClickListener, DeferredPairRunnable): the song plays
     * from that quality's address. The song that plays now keeps its position; another starts
     * from the beginning. A default option leaves the address to the service.
     */
    public static void applyQuality(MainActivity activity, SongInfo song, QualityOption quality) {
        if (activity == null || song == null || quality == null) return;
        int position = 0;
        if (activity.currentSong != null && ApiClient.songKey(activity.currentSong).equals(ApiClient.songKey(song))) {
            position = Math.max(0, PlaybackKeepAliveService.currentPosition());
        }
        activity.startPlayback(song, position, quality.url, !QualityPrefs.isDefaultQuality(quality));
    }

    /**
     * 稍后 on the update offer (CancelClickListener, which replaces the button's own closing): the
     * offer closes and that release is not offered again in this run.
     */
    public void cancelConfig() {
        ConfigParser release = latestRelease;
        if (release != null) notifiedReleaseCode = release.versionCode;
        AppDialog top = dialogStack.top();
        if (top != null) top.dismiss();
    }

    /** The posted run of a coalesced refresh (RefreshRunnable2): the request flag goes first, then the refresh. */
    public void runPendingRefresh() {
        pendingRefresh = false;
        refreshNow();
    }

    /**
     * The 文件访问 item of the permission page asked for (StatusCheckListener, when the status says
     * it is missing): the status is said, then the system screen that grants it opens (all-files
     * access from Android 11, the runtime request below).
     */
    public void requestPermissionFlow(String status) {
        if (status != null && !status.isEmpty()) showMessage(status);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException e) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (RuntimeException none) {
                    showMessage("无法打开文件访问权限设置，请在系统设置的应用权限中允许好追访问所有文件。");
                }
            }
        } else {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    /**
     * Whether focus may go back to button once dialog closed (DismissFocusListener): the screen
     * lives, the button is still shown and enabled, and no other dialog has come on top.
     */
    public boolean canRestoreFocus(AppDialog dialog, Button button) {
        if (isFinishing() || isDestroyed() || button == null) return false;
        if (!button.isAttachedToWindow() || !button.isShown() || !button.isEnabled()) return false;
        AppDialog top = dialogStack.top();
        return top == null || top == dialog;
    }

    /** The task a dialog runs, cancelled when that dialog closes (DialogDismissListener kind 2). */
    public AsyncTask activeDialogTask;

    /**
     * Set while a list sync of this screen runs (ActivityActionRunnable kind 0 clears it at the
     * sync's end), and the rows it still has to send (kind 1 drops them once sent).
     */
    public boolean syncing;
    public final ArrayList<Object> pendingItems = new ArrayList<>();

    // -- the route chooser of a live channel as DialogChoiceListener2 answers it (96-p5 checkRoutes:
    // row 0 is 自动选择, then each route)

    /** A route picked by hand: it is remembered for the channel (checkRoutes plays it next time) and plays. */
    public void selectRoute(ChannelItem channel, RouteGroup group, int index) {
        if (channel == null || group == null || index < 0 || index >= group.urls.size()) return;
        chosenRoutes.put(channel.name, index);
        playRoute(channel, group, index);
    }

    /** 自动选择: a route remembered for the channel is forgotten and the group plays from its first route. */
    public static void openRouteGroup(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (channel == null || group == null) return;
        activity.chosenRoutes.remove(channel.name);
        activity.playRoute(channel, group, 0);
    }

    /**
     * Long press on a download item (ItemLongClickListener3): offers 播放 for it; DialogClickHandler2
     * kind 3 plays its file (or address) or, for 取消, leaves the focus on the list.
     */
    public void showTrackOptions(DownloadCallback track) {
        if (track == null || isFinishing() || isDestroyed()) return;
        DialogClickHandler2 handler = new DialogClickHandler2(this, track, 3);
        dialogBuilder(contentList != null ? contentList : this)
                .setTitle(orDefault(track.title, orDefault(track.name, "下载项")))
                .setItems(new String[]{"播放"}, handler)
                .setNegativeButton("取消", handler)
                .show();
    }
