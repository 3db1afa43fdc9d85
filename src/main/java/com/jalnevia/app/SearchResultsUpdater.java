/*
 * Applies a finished channel search to the activity's content list, but only if that search is
 * still the one on screen. It builds a search group from the found channels, fills the list with
 * their labels or a placeholder, restores or clamps the selection, announces results or empty
 * states, and decides whether to move focus.
 */
package com.jalnevia.app;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class SearchResultsUpdater implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final ListView targetList;
    public final String keyword;
    public final long searchId;
    public final boolean replace;
    public final MainActivity.CatalogView restore;
    public final LinkedHashMap channels;
    public final String selected;
    public final String emptyMessage;

    public SearchResultsUpdater(MainActivity activity, int requestId, ListView targetList, String keyword, long searchId, boolean replace, MainActivity.CatalogView restore, LinkedHashMap channels, String selected, String emptyMessage) {
        this.activity = activity;
        this.requestId = requestId;
        this.targetList = targetList;
        this.keyword = keyword;
        this.searchId = searchId;
        this.replace = replace;
        this.restore = restore;
        this.channels = channels;
        this.selected = selected;
        this.emptyMessage = emptyMessage;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int requestId = this.requestId;
        ListView targetList = this.targetList;
        String keyword = this.keyword;
        long searchId = this.searchId;
        boolean replaceExisting = this.replace;
        MainActivity.CatalogView restoreSnapshot = this.restore;
        LinkedHashMap allChannels = this.channels;
        String selectedSource = this.selected;
        String emptyMessage = this.emptyMessage;
        // Six guards drop a stale result: a newer search serial, a different list, another screen
        // mode or page type, an edited keyword, or a new session generation; any mismatch leaves
        // the screen untouched.
        if (requestId != activity.searchSerial) return;
        if (activity.contentList != targetList) return;
        if (activity.screenMode != 2) return;
        if (activity.pageType != 18) return;
        if (!keyword.equals(activity.searchKeyword)) return;
        if (searchId != SessionManager.generation) return;
        // The list follows the LinkedHashMap's iteration order, and the same group becomes both
        // searchGroup and currentGroup.
        MainActivity.ChannelGroup tvGroup =
                new MainActivity.ChannelGroup("电视台和广播搜索", "", new ArrayList(allChannels.values()));
        activity.searchGroup = tvGroup;
        activity.currentGroup = tvGroup;
        ArrayList visibleItems = new ArrayList();
        int index = 0;
        while (index < activity.currentGroup.channels.size()) {
            MainActivity.ChannelInfo channel = (MainActivity.ChannelInfo) activity.currentGroup.channels.get(index);
            visibleItems.add(MainActivity.channelLabel(channel));
            // When not replacing, the loop has no break, so if several channels share
            // selectedSource's id the last one wins.
            if (!replaceExisting && channel.id.equals(selectedSource)) {
                activity.selectedIndex = index;
            }
            index++;
        }
        // Pending means nothing was found, there is no restore snapshot, a live config can be
        // loaded, and either an attempt is running (attempt >= 0) or no catalog has loaded yet.
        boolean configPending =
                allChannels.isEmpty() && restoreSnapshot == null && activity.canLoadLiveConfig() && (activity.liveConfigAttempt >= 0 || !activity.catalogLoaded);
        if (visibleItems.isEmpty()) {
            // Example: no channels, a null restore and no pending config give the prepare-later
            // text; with a restore snapshot they give the no-match text.
            String emptyText = configPending
                    ? "正在读取直播配置，请稍候……"
                    : restoreSnapshot == null
                    ? "正在自动准备直播配置，请稍后搜索。"
                    : "没有找到匹配的电视台或广播电台，请换个名称搜索。";
            visibleItems.add(emptyText);
        }
        // replaceExisting ^ true equals !replaceExisting and is passed as setListItems' third
        // argument.
        activity.setListItems(activity.contentList, visibleItems, replaceExisting ^ true);
        activity.contentList.setContentDescription("电视台和广播搜索结果");
        activity.contentList.setOnItemClickListener(
                new ItemClickDispatcher(
                        1,
                        activity
                )
        );
        activity.listTitleView.setText("电视台和广播搜索：" + activity.searchKeyword + "，" + allChannels.size() + " 个频道");
        if (allChannels.size() > 0) {
            // Clamped into the found range: with 5 channels, 7 becomes 4 and -1 becomes 0; with
            // none, the index is left as it is.
            activity.selectedIndex = Math.max(0, Math.min(activity.selectedIndex, allChannels.size() - 1));
            if (replaceExisting) {
                activity.contentList.setSelection(0);
            }
        }
        if (replaceExisting && allChannels.isEmpty()) {
            String fallbackText = configPending ? "正在读取直播配置，请稍候……" : (String) visibleItems.get(0);
            activity.announce(fallbackText);
        }
        // Read before restoreFocusPending is cleared; while the config is pending the flag stays
        // set, so a later run can still restore focus.
        boolean restoreChannel = activity.restoreFocusPending && activity.focusTracker.lastFocused == activity.focusTarget;
        if (!configPending) {
            activity.restoreFocusPending = false;
        }
        if (restoreChannel && !configPending) {
            if (allChannels.size() > 0) {
                // Focus goes to the first result, or back to the search box when nothing was
                // found.
                activity.focusListItem(activity.contentList, 0);
            } else {
                activity.requestFocusFor(activity.searchBox);
            }
        }
        if (replaceExisting && !emptyMessage.isEmpty()) {
            activity.announce(emptyMessage);
        }
    }
}
