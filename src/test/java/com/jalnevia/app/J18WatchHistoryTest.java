package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import java.net.URLEncoder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18 我看的: a record watched on another device comes down with the sync and plays on from it. */
@RunWith(RobolectricTestRunner.class)
public class J18WatchHistoryTest {
    @After
    public void signOut() {
        Ui.signOut();
    }

    /** A record of episode 3 of the catalogue's first video, as another device's sync puts it. */
    static MainActivity.ListenItem watchedElsewhere(StubServer server) throws Exception {
        MediaApi.Video video = server.media.videos.get(0);
        MainActivity.ListenItem item = new MainActivity.ListenItem();
        item.title = video.title;
        item.episode = "3";
        item.url = "https://203.0.113.10/media_api/public/index.php/api/video/play?source=" + video.source
                + "&url=" + URLEncoder.encode(video.pageUrl, "UTF-8") + "&ep=3";
        item.primaryUrl = item.url;
        item.positionMs = 8000;
        item.durationMs = 24000;
        item.updatedAt = System.currentTimeMillis();
        StubServer.watchElsewhere(J20LiveTest.PHONE, WatchProgressStore.buildKey(item), item.toJson());
        return item;
    }

    @Test
    public void recordFromTheSyncContinues() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        MediaApi.Video video = server.media.videos.get(0);
        watchedElsewhere(server);
        J20LiveTest.startSignedIn();
        Ui.tap("视频");
        Ui.tap("我看的");
        Ui.tapRow(video.title);
        Ui.waitForText("正在播放：" + video.title + " 第3集");
        Ui.waitFor("the episode's stream", () -> StubServer.requestLog().toString().contains("GET /jalnevia_media/index.php/video.m3u8 200"));
        assertTrue(StubServer.requestLog().toString().contains("POST /app_api/public/index.php/api/watch-progress/sync 200"));
        // It goes on from where the record stopped (8 s).
        assertTrue(((MainActivity) Ui.current).player.getCurrentPosition() >= 8000);
    }

    /**
     * A record that names its video's detail address comes back with the video's whole episode
     * list (HistorySourcesRestoreTask): its episode plays on from where it stopped.
     */
    @Test
    public void recordWithItsDetailRestoresTheEpisodeList() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        MediaApi.Video video = server.media.videos.get(0);
        MainActivity.ListenItem item = watchedElsewhere(server);
        item.detailUrl = "https://203.0.113.10/media_api/public/index.php/api/video/detail?source=" + video.source
                + "&url=" + URLEncoder.encode(video.pageUrl, "UTF-8");
        StubServer.watchElsewhere(J20LiveTest.PHONE, WatchProgressStore.buildKey(item), item.toJson());
        J20LiveTest.startSignedIn();
        Ui.tap("视频");
        Ui.tap("我看的");
        Ui.tapRow(video.title);
        Ui.waitForText("正在播放：" + video.title + " 第3集");
        Ui.waitFor("the episode's stream", () -> StubServer.requestLog().toString().contains("GET /jalnevia_media/index.php/video.m3u8 200"));
        assertTrue(StubServer.requestLog().toString().contains("GET /media_api/public/index.php/api/video/detail 200"));
        MainActivity activity = (MainActivity) Ui.current;
        assertTrue(activity.episodeList.episodes.size() == video.episodes && activity.episodeIndex == 2);
        assertTrue(activity.player.getCurrentPosition() >= 8000);
        // Closed past 11 s, the record keeps where it stopped, on the account too.
        Ui.pass(3500);
        Ui.tap("返回");
        long user = server.accounts.requireByPhone(J20LiveTest.PHONE).id;
        Ui.waitWithClock("the new position on the account", () -> server.sync.progress.get("watch:" + user).items.values().stream()
                .anyMatch(r -> r.optString("episode").equals("3") && r.optInt("positionMs") >= 11000));
    }

    /**
     * An episode watched from a catalogue becomes a 我看的 record that reaches the account, with
     * where it stopped, and is listed in 我看的: the episode that followed by itself when the one
     * chosen ended, where the compatible decoder (VLC) that took it over was.
     */
    @Test
    public void watchedEpisodeBecomesARecord() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        J20LiveTest.startSignedIn();
        MainActivity activity = (MainActivity) Ui.current;
        J17VideoTest.openDocumentary();
        Ui.tapRow("第2集");
        Ui.waitForText("正在播放：第2集");
        Ui.waitFor("the episode's length", () -> activity.durationMs() > 0);
        activity.seekVideo(activity.durationMs() - 500);
        Ui.waitWithClock("the next episode", () -> Ui.find("正在播放：宇宙探索纪录片 第3集", false) != null);
        Ui.waitFor("its length", () -> activity.durationMs() > 0);
        // The heading and 暂停 name the episode now playing.
        Ui.tap("暂停");
        Ui.waitForText("已暂停：宇宙探索纪录片 第3集");
        assertTrue(Ui.shown(), Ui.find("宇宙探索纪录片 第3集", false) != null);
        Ui.tap("继续");
        activity.seekVideo(6000);
        activity.player.post(l -> l.onError(new media.CodeException("MediaCodecVideoRenderer error", null, 4003)));
        Ui.waitFor("the compatible decoder past 6 s", () -> activity.vlcPlayer != null && activity.currentPositionMs() >= 6000);
        Ui.tap("返回");
        Ui.tapUntil("返回", "音乐");
        Ui.tap("视频");
        Ui.tap("我看的");
        // The record carries the video's title with the episode (the rows are named 第N集 only).
        Ui.waitFor("the record in 我看的", () -> Ui.find("1. 宇宙探索纪录片 第3集，", true) != null);
        // 我看的 syncs when it opens: the record is on the account with where it stopped.
        long user = server.accounts.requireByPhone(J20LiveTest.PHONE).id;
        Ui.waitFor("the record on the account", () -> {
            SyncApi.Progress progress = server.sync.progress.get("watch:" + user);
            return progress != null && progress.items.values().stream().anyMatch(r -> r.optInt("positionMs") >= 6000
                    && r.optString("episode").equals("3") && r.optString("title").equals("宇宙探索纪录片"));
        });
    }

    /** Deleting a record removes it from 我看的 and from the account. */
    @Test
    public void deletedRecordLeavesTheAccount() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        String key = WatchProgressStore.buildKey(watchedElsewhere(server));
        J20LiveTest.startSignedIn();
        Ui.tap("视频");
        Ui.tap("我看的");
        Ui.longPressRow("宇宙探索纪录片");
        Ui.tapRow("删除记录");
        Ui.tap("删除");
        Ui.waitForText("我看的为空");
        // The delete goes with the next sync (here the one 我看的 starts when it opens again).
        Ui.tap("返回");
        Ui.tap("视频");
        Ui.tap("我看的");
        long user = server.accounts.requireByPhone(J20LiveTest.PHONE).id;
        Ui.waitFor("the delete to reach the account", () -> !server.sync.progress.get("watch:" + user).items.containsKey(key));
    }
}
