import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

    // ==== S20 (session 4 H2): members of CategoryClickListener, DelegatedLaunch, SortAndPostTask
    // and ViewActionTask that no section had under any name, written from their own names and
    // comments. (FetchTask2 / RequestCallable: 10-core ApiClient.fetchBytes / executeRequest.)

    // -- 分类推荐 (CategoryClickListener; the list itself is 96-p5 showCategoryDialog): the platform playlists (歌单 of a music site) the open
    // lists hold, by category; a playlist's categories are its tags.

    /** The categories and their playlists, as loadCategoryCatalog last read them. */
    public LinkedHashMap<String, ArrayList<SongInfo>> categoryCatalog = new LinkedHashMap<>();

    /**
     * Reads the category catalog from what is loaded now (the list open and the search results):
     * every platform playlist among them under each of its tags, each playlist once per category.
     */
    public LinkedHashMap<String, ArrayList<SongInfo>> loadCategoryCatalog() {
        LinkedHashMap<String, ArrayList<SongInfo>> catalog = new LinkedHashMap<>();
        ArrayList<SongInfo> seen = new ArrayList<>(playlist);
        seen.addAll(searchResults);
        HashSet<String> added = new HashSet<>();
        for (SongInfo item : seen) {
            if (item == null || !("playlist".equals(item.resultType) || "playlist".equals(item.kind))) continue;
            for (String tag : orDefault(item.tags, "").split("[,，、/|]+")) {
                String category = tag.trim();
                if (category.isEmpty() || !added.add(category + "\n" + item.source + "\n" + item.id)) continue;
                ArrayList<SongInfo> list = catalog.get(category);
                if (list == null) catalog.put(category, list = new ArrayList<>());
                list.add(item);
            }
        }
        return catalog;
    }

    /** The playlists of category in catalog (a copy; empty when the category has none). */
    public static ArrayList<SongInfo> playlistsForCategory(LinkedHashMap<String, ArrayList<SongInfo>> catalog, String category) {
        ArrayList<SongInfo> found = catalog == null ? null : catalog.get(category == null ? "" : category.trim());
        return found == null ? new ArrayList<SongInfo>() : new ArrayList<>(found);
    }

    // -- Live route sorting (SortAndPostTask, then SortResultTask / SortFallbackTask / DelegatedLaunch
    // -> launch): the resolved lines of a channel ordered by the line-quality record of the user's
    // catalog cache (CatalogCache.quality, the same table GuardedSyncTask writes).

    /** Raised for each route sort started; a sort whose number is no longer this one plays nothing. */
    public final java.util.concurrent.atomic.AtomicInteger sortGeneration = new java.util.concurrent.atomic.AtomicInteger();

    /** A copy of group whose lists can be reordered without touching group. */
    @SuppressWarnings("unchecked")
    public static RouteGroup copyGroup(RouteGroup group) {
        RouteGroup copy = new RouteGroup();
        copy.type = group.type;
        copy.name = group.name;
        copy.label = group.label;
        copy.extra = group.extra;
        copy.format = group.format;
        copy.userAgent = group.userAgent;
        copy.referer = group.referer;
        copy.headers = new HashMap<>(group.headers);
        copy.urls = new ArrayList<>(group.urls);
        copy.backupUrls = new ArrayList<>(group.backupUrls);
        copy.routes = new ArrayList<>(group.routes);
        copy.keys = new ArrayList<>(group.keys);
        copy.items = new ArrayList(group.items);
        return copy;
    }

    /** The group a route entry belongs to: its type, channel name, label and extra data. */
    public static final class GroupInfo {
        public final String type;
        public final String name;
        public final String label;
        public final String extra;

        public GroupInfo(String type, String name, String label, String extra) {
            this.type = type == null ? "" : type;
            this.name = name == null ? "" : name;
            this.label = label == null ? "" : label;
            this.extra = extra == null ? "" : extra;
        }
    }

    /**
     * The route entry at position of items (a group's entries: one ChannelItem per line, name =
     * route name, url = its address, lineSpec = its line's quality key), made anew for group: route name,
     * address and line stay; group name, label, kind and extra data are the group's.
     */
    public static ChannelInfo bindItem(ArrayList items, int position, GroupInfo group) {
        ChannelItem from = (ChannelItem) items.get(position);
        ChannelInfo entry = new ChannelInfo(from.name, from.url, group.name, from.format, group.extra);
        entry.lineSpec = from.lineSpec;
        entry.kind = group.type;
        entry.label = group.label;
        return entry;
    }

    /**
     * Plays channel from group once its routes were sorted, unless the start is no longer the one
     * wanted: another sort began, the live page was reopened or the user changed (key, user), or
     * another play mode, catalog group or channel is current now. When group's entries (items)
     * are in step with its lines, they give the order of urls and routes. keep gives the route
     * chooser this order; ask asks for the route (when there is a choice), otherwise route
     * routeIndex plays; announce says the lines were put in order.
     */
    public static void launch(MainActivity activity, int playMode, int routeIndex, int generation, String key, String user,
            int groupId, boolean ask, boolean keep, boolean announce, ChannelItem channel, RouteGroup group) {
        if (activity.isFinishing() || activity.isDestroyed() || channel == null || group == null) return;
        if (generation != activity.sortGeneration.get() || !activity.isActiveKey(key) || user == null
                || !user.equals(activity.currentUser()) || playMode != activity.currentMode
                || groupId != activity.currentSourceId || !activity.isChannelCurrent(channel.name)) return;
        if (!group.items.isEmpty() && group.items.size() == group.keys.size()) {
            group.urls.clear();
            group.routes.clear();
            for (Object item : group.items) {
                group.urls.add(((ChannelItem) item).url);
                group.routes.add(((ChannelItem) item).name);
            }
        }
        if (group.urls.isEmpty()) return;
        if (keep) cacheLiveRoutes(activity, channel, group);
        if (announce) activity.announce("已按线路质量排列" + group.urls.size() + "条线路");
        // The sorted routes go straight to the chooser (checkRoutes is what started the sort).
        if (ask && needsRouteCheck(channel, group)) showRouteChooser(activity, channel, group);
        else activity.playRoute(channel, group, Math.max(0, Math.min(routeIndex, group.urls.size() - 1)));
    }

    // -- 应用歌曲编辑 (ViewActionTask mode 0): a name typed for a song is put on the song.

    /**
     * Gives song the name title (a blank one is refused): the open list shows it, the button that
     * showed the old name shows the new one and keeps the focus.
     */
    public void applySongEdit(SongInfo song, String title, Button sourceView) {
        if (song == null || isFinishing() || isDestroyed()) return;
        String name = title == null ? "" : title.trim();
        if (name.isEmpty()) {
            showToast("名称不能为空。");
        } else {
            song.title = name;
            song.name = name;
            if (playlist.contains(song)) refreshPlaylist(false);
            if (sourceView != null) sourceView.setText(name);
            announce("已改名为：" + name);
        }
        if (sourceView != null) requestFocusFor(sourceView);
    }
