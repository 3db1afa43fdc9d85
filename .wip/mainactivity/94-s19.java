import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

    // ==== S19 (session 4, issue 5 part A): members that SelectableItemsModel, ItemOrderComparator,
    // ResetDialogClickListener and ActivityDismissListener call and no section had under any name.
    // Their callers' names come from the decompiler; each member says which state of the app it
    // works on.

    // -- The player's two choice lists as a selectable model (SelectableItemsModel)

    /**
     * The choices of one of the player's two lists, as SelectableItemsModel offers them: with
     * speeds the preset playback speeds by their labels (SPEED_OPTIONS, "正常", "1.5倍", as
     * speedLabel names them), else the play modes by their stored keys (LOOP_MODES). A new array
     * each time, so a caller cannot change the lists.
     */
    public String[] optionValues(boolean speeds) {
        if (!speeds) return LOOP_MODES.clone();
        String[] labels = new String[SPEED_OPTIONS.length];
        for (int i = 0; i < SPEED_OPTIONS.length; i++) labels[i] = speedLabel(SPEED_OPTIONS[i]);
        return labels;
    }

    /**
     * A preset speed chosen by its label (optionValues(true)): kept for the next start as the
     * speed list keeps it (DialogClickHandler kind 1), and with announce the new speed is said.
     * A label that names no preset, or nothing open in the player, changes nothing.
     */
    public static void applyAccountOption(MainActivity activity, String label, boolean announce) {
        if (activity == null || label == null || !activity.canSelectSpeed()) return;
        for (float speed : SPEED_OPTIONS) {
            if (!label.equals(speedLabel(speed))) continue;
            activity.setSpeed(speed);
            if (announce) activity.refreshSpeed();
            return;
        }
    }

    /**
     * A play mode chosen (a stored key or its label; unknown ones are 顺序播放): kept in the
     * settings, handed to the queue playing and shown on the player's mode button; with announce
     * the mode is said. The mode picker and the button's swipe choices both come here.
     */
    public void applyOption(String mode, boolean announce) {
        String key = toStoredLoopMode(mode);
        loopMode = key;
        getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putString("music_loop_mode", key).apply();
        refreshLoopMode();
        if (announce) showToast("播放模式：" + loopModeLabel(key));
    }

    // -- Entries sorted into the user's site order (ItemOrderComparator)

    /**
     * Where the user's site order (设置 → 站点排序) puts the music site that stands at item.index
     * in the app's own list of sites (ApiClient.LIST_SOURCES); 0 is the first. An index outside
     * that list sorts after every site. The values stay below the number of sites, so the
     * comparator's subtraction cannot overflow.
     */
    public static int orderOf(MainActivity activity, SortItem item) {
        List<String> sites = ApiClient.LIST_SOURCES;
        String[] order = activity.siteKeys(true);
        if (item == null || item.index < 0 || item.index >= sites.size()) return order.length;
        int place = Arrays.asList(order).indexOf(sites.get(item.index));
        return place < 0 ? order.length : place;
    }

    // -- Putting the site order back (ResetDialogClickListener)

    /** The question before the site order is put back; outer is the activity it is asked on. */
    public static final class ResetPrompt {
        public final MainActivity outer;

        public ResetPrompt(MainActivity outer) {
            this.outer = outer;
        }
    }

    /**
     * Puts 站点排序 back: scope "music" (好听) or "video" (好追), both for null; to order, or with
     * null to the app's own order (an empty saved order: siteKeys then lists every site as the app
     * does). It is stored like a saved order, as the pending edit the next sync sends, and the
     * shown list redraws. A store that cannot be written leaves the order as it was.
     */
    public static void reset(MainActivity activity, String scope, String[] order) {
        String[] scopes = scope == null ? new String[]{"music", "video"} : new String[]{scope};
        SourceOrderStore store = activity.getSourceOrderStore();
        try {
            // Load, change and save under the store's lock, as SortSaveClick does.
            synchronized (SourceOrderStore.lock) {
                JSONObject root = store.load();
                for (String s : scopes) SourceOrderStore.addPendingOrder(root, s, order == null ? new String[0] : order);
                store.save(root);
            }
        } catch (Exception e) {
            activity.showToast("站点排序恢复失败，请重试。");
            return;
        }
        activity.refreshSortView(false);
        activity.showToast(order == null ? "站点排序已恢复默认。" : "站点排序已保存。");
    }

    // -- The subtitle reader after a dialog (ActivityDismissListener)

    /**
     * Brings the video page's subtitle reader (J19) up to date: with retry, the mark that the
     * recognition components were missing is dropped first (resetState), so the video playing is
     * scanned again now that they may be installed. The remembered setting is read again unless it
     * is being read or saved (its answer runs refreshState), so a change made meanwhile counts.
     * Without a reader (no video shown) there is nothing to refresh.
     */
    public void refreshSubtitles(boolean retry) {
        ScanSession session = scanSession;
        if (session == null || session.released) return;
        if (retry) session.resetState();
        if (!session.loading && !session.saving) session.start();
        else session.refreshState();
    }
