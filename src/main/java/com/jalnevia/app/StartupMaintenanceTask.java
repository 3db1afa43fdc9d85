/*
 * Runs startup housekeeping in a fixed order and then calls finishStartupMaintenance. It trims the
 * media cache when no shared cache exists and the directory is over 1 GiB, deletes leftover update
 * files, and clears unsupported media addresses from non-online recent items. It also moves online
 * entries from the legacy history file into the listen records. The cache step holds
 * MediaCache.lock, and each history step runs entirely under the activity's historyLock.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public final class StartupMaintenanceTask implements Runnable {
    public final MainActivity activity;

    public StartupMaintenanceTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final MainActivity a = activity;
        // The TimeWindow carries the size before cleanup, the size after, and whether a full
        // deletion happened; only a full deletion gets reported.
        MediaCache.TimeWindow cleanup;
        if (a == null) {
            cleanup = new MediaCache.TimeWindow(0L, 0L, false);
        } else {
            synchronized (MediaCache.lock) {
                // While MediaCache.sharedCache is set, the directory is neither measured nor
                // touched.
                if (MediaCache.sharedCache != null) {
                    cleanup = new MediaCache.TimeWindow(0L, 0L, false);
                } else {
                    File cacheDir = new File(a.getApplicationContext().getCacheDir(), "media_cache");
                    long before = MediaCache.sizeOf(cacheDir);
                    // 1073741824 bytes is 1 GiB, and at or below that size nothing is deleted.
                    if (before <= 1073741824L) {
                        cleanup = new MediaCache.TimeWindow(before, before, false);
                    } else {
                        // 超过上限时删除整个缓存目录，再重新建立
                        boolean deleted = MediaCache.deleteRecursively(cacheDir);
                        // The directory is recreated only after a complete deletion. The
                        // after-size is measured either way, but a failed deletion leaves the
                        // window inactive.
                        if (deleted) {
                            try {
                                cacheDir.mkdirs();
                            } catch (Exception ignored) {
                            }
                        }
                        cleanup = new MediaCache.TimeWindow(before, MediaCache.sizeOf(cacheDir), deleted);
                    }
                }
            }
        }
        if (cleanup.active) {
            MainActivity.reportEvent(a, "player_cache_cleanup",
                    "beforeBytes=" + cleanup.start + ", afterBytes=" + cleanup.end + ", maxBytes=1073741824");
        }
        int deletedApks = ApkUpdateStore.clean(a);
        // clean returns the number of files it removed, and a log entry is written only when that
        // number is positive.
        if (deletedApks > 0) {
            MainActivity.logEvent(a, "update_file_cleanup", "deleted=" + deletedApks);
        }
        synchronized (a.historyLock) {
            ArrayList<MainActivity.ListenItem> recentItems = a.loadRecentListenItems();
            boolean recentChanged = false;
            // Items that are null, online, or have an empty or supported trimmed address stay as
            // they are. Any other item, such as a local one with an unsupported address, gets an
            // empty mediaUrl.
            for (int i = 0; i < recentItems.size(); i++) {
                MainActivity.ListenItem item = recentItems.get(i);
                if (item == null || MainActivity.isOnlineItem(item)) {
                    continue;
                }
                String media = MainActivity.orDefault(item.mediaUrl, "").trim();
                if (media.length() == 0 || MainActivity.ApiClient.isSupportedMedia(media)) {
                    continue;
                }
                item.mediaUrl = "";
                recentChanged = true;
                MainActivity.logEvent(a, "history_legacy_media_cleared",
                        "title=" + MainActivity.truncate(80, item.title) +
                                ", episode=" + MainActivity.truncate(80, item.episode) +
                                ", media=" + MainActivity.describeMedia(media));
            }
            // The recent list is written back only if at least one item changed.
            if (recentChanged) {
                a.saveRecentListenItems(recentItems);
            }
        }

        // 旧历史文件的读取、迁移和回写都在同一把锁内完成。
        synchronized (a.historyLock) {
            ArrayList<MainActivity.ListenItem> remaining = new ArrayList<>();
            migrate:
            {
                try {
                    String currentOwner = ListenProgressStore.readOwner(a);
                    String storedOwner = a.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                            .getString("watch_legacy_owner_v1", "");
                    // When either owner value is empty, the check passes and migration goes ahead.
                    if (!currentOwner.isEmpty() && !storedOwner.isEmpty()
                            && !storedOwner.equals(ListenProgressStore.sha256Hex(currentOwner))) {
                        // 旧文件属于其它账号，不读取也不迁移。
                        break migrate;
                    }
                    JSONArray legacy = new JSONArray(a.readLegacyHistoryJson());
                    for (int i = 0; i < legacy.length(); i++) {
                        // Entries for which fromJson returns null are dropped, and they are not
                        // written back to the legacy file.
                        MainActivity.ListenItem item = MainActivity.ListenItem.fromJson(legacy.optJSONObject(i));
                        if (item != null) remaining.add(item);
                    }
                } catch (Exception ignored) {
                    // 旧文件读取失败时跳过迁移。
                    break migrate;
                }
                ArrayList<MainActivity.ListenItem> pending = new ArrayList<>();
                ArrayList<MainActivity.ListenRecord> history = a.loadListenRecords();
                boolean migrated = false;
                // Online items whose record has a non-empty detailUrl are merged into the loaded
                // history, and every other item stays in pending. When legacyMigrationDisabled is
                // set the loop is skipped, migrated stays false, and nothing is written.
                if (!a.legacyMigrationDisabled) for (int i = 0; i < remaining.size(); i++) {
                    MainActivity.ListenItem item = remaining.get(i);
                    if (MainActivity.isOnlineItem(item)) {
                        MainActivity.ListenRecord record = MainActivity.toListenRecord(item);
                        if (record != null && MainActivity.orDefault(record.detailUrl, "").length() != 0) {
                            MainActivity.mergeRecords(history, new ArrayList<>(
                                    Collections.singletonList(record)));
                            migrated = true;
                        } else {
                            pending.add(item);
                        }
                    } else {
                        pending.add(item);
                    }
                }
                if (migrated) {
                    // queued is empty, so merged is built from history alone. It is then sorted
                    // newest first and cut down to the 50 newest records.
                    ArrayList<MainActivity.ListenRecord> queued = new ArrayList<>();
                    ArrayList<MainActivity.ListenRecord> merged = new ArrayList<>();
                    MainActivity.mergeRecords(merged, queued);
                    MainActivity.mergeRecords(merged, history);
                    Collections.sort(merged, new RecordTimeComparator());
                    while (merged.size() > 50) merged.remove(merged.size() - 1);
                    // The legacy file is rewritten with the pending items only after the new
                    // records are saved, so a failed save leaves the legacy file intact for the
                    // next start.
                    if (a.saveListenRecords(merged)) {
                        // 剩余的旧条目写回旧文件；写入失败时不记录迁移日志。
                        boolean legacyWritten;
                        try {
                            JSONArray out = new JSONArray();
                            for (MainActivity.ListenItem item : pending) out.put(item.toJson());
                            legacyWritten = MainActivity.writeTextFile(new File(a.historyDir(), "play_history.json"),
                                    out.toString());
                        } catch (Exception legacyEx) {
                            legacyWritten = false;
                        }
                        if (legacyWritten) {
                            MainActivity.logEvent(a, "legacy_listen_history_migrated",
                                    "count=" + (remaining.size() - pending.size()));
                        }
                    }
                }
            }
        }

        a.finishStartupMaintenance();
    }
}
