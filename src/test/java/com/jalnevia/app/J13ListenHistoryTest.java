package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13 我听的: a song listened to becomes a record, synced to the account and listed by artist in 我听的. */
@RunWith(RobolectricTestRunner.class)
public class J13ListenHistoryTest {
    static final String PHONE = "13800000013";

    @After
    public void signOut() {
        Ui.signOut();
    }

    /** A record of source's song name, 5 s into its 20, put on the account as another phone's sync does (with its artist, or without as a share link gives none). */
    static void listenedElsewhere(StubServer server, long user, String source, String name, boolean withArtist) throws Exception {
        MediaApi.Song other = server.media.songs.stream().filter(x -> x.source.equals(source) && x.name.equals(name)).findFirst().get();
        MainActivity.ListenItem elsewhere = new MainActivity.ListenItem();
        elsewhere.url = "music://" + source + "/" + other.id;
        elsewhere.title = withArtist ? name + " - " + other.singer : name;
        elsewhere.category = "好听";
        elsewhere.sourceSubtitle = "https://203.0.113.10/app_api/public/index.php/api/music?type=" + source + "_url&id=" + other.id;
        elsewhere.contextJson = new JSONObject().put("selectedIndex", 0).put("results", new org.json.JSONArray().put(new JSONObject()
                .put("source", source).put("id", other.id).put("title", other.name).put("artist", withArtist ? other.singer : "")
                .put("resultType", "song"))).toString();
        elsewhere.positionMs = 5000;
        elsewhere.durationMs = 20000;
        elsewhere.updatedAt = System.currentTimeMillis();
        server.sync.putProgress("listen", user, MainActivity.toListenRecord(elsewhere).key, elsewhere.toJson());
    }

    @Test
    public void listenedSongIsARecordOnTheServerAndIn我听的() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        MainActivity activity = Ui.startSignedIn(PHONE, "secret123");
        Ui.runServices = true;
        Ui.tap("音乐");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        Ui.tapRow("月光下的小河");
        Ui.waitWithClock("five seconds played", () -> PlaybackKeepAliveService.currentPosition() >= 5000);
        Ui.tap("停止播放");
        Ui.waitWithClock("the stop", () -> Ui.find("已停止", false) != null);
        long user = server.accounts.requireByPhone(PHONE).id;
        Ui.waitWithClock("the synced record", () -> {
            SyncApi.Progress records = server.sync.progress.get("listen:" + user);
            if (records == null) return false;
            synchronized (records) {
                // Stopping saved where it stopped.
                for (JSONObject item : records.items.values()) {
                    if (item.toString().contains("月光下的小河") && item.optLong("positionMs") >= 5000) return true;
                }
            }
            return false;
        });
        // A song of another band (another album), found by a second search, is a record of its own.
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.type(0, "远方来信");
        Ui.tap("搜索");
        Ui.tapRow("远方来信");
        Ui.waitWithClock("the second song playing", () -> activity.currentSong != null && "远方来信".equals(activity.currentSong.title));
        // It is left paused further on than the first song's record (ten seconds).
        Ui.waitWithClock("ten seconds of it played", () -> PlaybackKeepAliveService.currentPosition() >= 10000);
        Ui.tap("暂停");
        Ui.waitWithClock("the second synced record", () -> {
            SyncApi.Progress records = server.sync.progress.get("listen:" + user);
            synchronized (records) {
                for (JSONObject item : records.items.values()) if (item.toString().contains("远方来信")) return true;
            }
            return false;
        });
        // Songs listened to on another phone: opening 我听的 fetches their records from the account.
        // A record of no artist (a 喜马拉雅 item, a song opened from a share link) is a row of its
        // own that names it, its site and how far it was heard.
        listenedElsewhere(server, user, "wyy", "海边的约定", true);
        listenedElsewhere(server, user, "xmla", "山间小路", false);
        listenedElsewhere(server, user, "wyy", "城市灯火", false);
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.tap("我听的");
        Ui.waitFor("the records from the other phone", () -> Ui.shown().contains("蓝鲸合唱团，1 首歌曲"));
        assertTrue(Ui.shown(), Ui.shown().contains("山间小路\n喜马拉雅，听到 00:05，总时长 00:20，上次收听：")
                && Ui.shown().contains("城市灯火\n网易云音乐") && !Ui.shown().contains("未知时间"));
        // Records are grouped by artist: each band's group holds its one song, and a tap continues it.
        Ui.waitForText("我听的");
        Ui.waitFor("the second band's group", () -> Ui.shown().contains("许知远行，1 首歌曲"));
        Ui.tapRow("林间乐队，1 首歌曲");
        Ui.waitFor("the record continued", () -> Ui.shown().contains("月光下的小河 - 林间乐队"));
        // Stopped at once, it keeps where it was (not where the paused song was).
        Ui.tap("停止播放");
        Ui.waitWithClock("the service stopped", () -> PlaybackKeepAliveService.instance == null);
        for (MainActivity.ListenRecord record : activity.listenRecords()) {
            if (record.title.contains("月光下的小河")) assertTrue(record.positionMs + " ms", record.positionMs < 10000);
        }

        // A long press on the group lists its records; a long press on a record offers its menu,
        // whose 删除这条记录 asks first and then deletes it here and, by the sync, on the server.
        while (Ui.find("我听的", false) == null) Ui.tap(Ui.find("音乐", false) != null ? "音乐" : "返回");
        Ui.tap("我听的");
        Ui.longPressRow("林间乐队，1 首歌曲");
        Ui.longPressRow("月光下的小河");
        Ui.tapRow("删除这条记录");
        Ui.tap("是");
        Ui.waitFor("删除成功", () -> "删除成功。".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitWithClock("the record deleted on the server", () -> {
            SyncApi.Progress records = server.sync.progress.get("listen:" + user);
            synchronized (records) {
                for (JSONObject item : records.items.values()) if (item.toString().contains("月光下的小河")) return false;
            }
            return true;
        });
        // The artist's list still shown does not bring the deleted record back (a pick closes the list).
        Ui.tapRow("月光下的小河");
        Ui.waitFor("已删除", () -> "这条收听记录已删除。".equals(ShadowToast.getTextOfLatestToast()));
        // 管理好听记录 deletes the checked records (全选: both left) here and on the server too; the
        // status line then tells the delete, no longer that nothing was chosen.
        Ui.longPressRow("许知远行，1 首歌曲");
        Ui.longPressRow("远方来信");
        Ui.tapRow("管理好听记录");
        Ui.tapButton("删除选中");
        Ui.waitFor("nothing chosen", () -> "请先选择要删除的好听播放记录。".equals(ShadowToast.getTextOfLatestToast()));
        Ui.tapButton("全选");
        Ui.tapButton("删除选中");
        Ui.tap("是");
        Ui.waitForText("删除成功。");
        assertEquals("删除成功。", String.valueOf(activity.statusView.getContentDescription()));
        Ui.waitWithClock("the checked records deleted on the server", () -> {
            SyncApi.Progress records = server.sync.progress.get("listen:" + user);
            synchronized (records) {
                return records.items.isEmpty();
            }
        });
        // 清空 asks before it clears; the page then says there is nothing left.
        Ui.tap("清空");
        Ui.waitForText("确定要删除全部收听记录吗？");
        Ui.tapButton("清空");
        Ui.waitFor("已清空", () -> "已清空收听记录。".equals(ShadowToast.getTextOfLatestToast()));
    }
}
