package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import java.net.URLEncoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18 我看的: a record watched on another device comes down with the sync and plays on from it. */
@RunWith(RobolectricTestRunner.class)
public class J18WatchHistoryTest {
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

    /** Deleting a record removes it from 我看的 and, with the next sync, from the account. */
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
        // The next sync (signing in again) takes the delete to the account.
        Ui.tap("返回");
        Ui.tap("我的账号");
        Ui.tap("退出账号");
        Ui.tap("退出");
        Ui.waitForText("尚未登录。登录后可同步歌单、收藏和播放记录。");
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        Ui.type(0, J20LiveTest.PHONE);
        Ui.type(1, "secret123");
        Ui.tap("登录");
        long user = server.accounts.requireByPhone(J20LiveTest.PHONE).id;
        Ui.waitFor("the delete to reach the account", () -> !server.sync.progress.get("watch:" + user).items.containsKey(key));
    }
}
