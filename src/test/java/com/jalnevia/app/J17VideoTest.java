package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeInfo;
import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J17 video: a source's catalog, a category, a video's episode list, and an episode on the video player. */
@RunWith(RobolectricTestRunner.class)
public class J17VideoTest {
    @After
    public void signOut() {
        Ui.signOut();
    }

    static boolean requested(String path) {
        for (String line : StubServer.requestLog()) if (line.contains(path) && line.endsWith(" 200")) return true;
        return false;
    }

    /** Taps the row of the list shown that holds text, leaving what the app posted meanwhile to run later. */
    static void tapAtOnce(String text) {
        android.widget.ListView list = ((MainActivity) Ui.current).contentList;
        int row = 0;
        while (!String.valueOf(list.getAdapter().getItem(row)).contains(text)) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** From the main menu: 视频, 哔哩哔哩, 纪录片, 宇宙探索纪录片, until its episode list is shown. */
    static void openDocumentary() throws Exception {
        Ui.tap("视频");
        Ui.tapRow("哔哩哔哩");
        Ui.tapRow("纪录片");
        Ui.tapRow("宇宙探索纪录片");
        Ui.waitForText("3. 第3集");
    }

    @Test
    public void episodeOfACatalogVideoPlays() throws Exception {
        Ui.server();
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        openDocumentary();
        Ui.tapRow("第2集");
        // The player opens the episode's HLS address (through the setting) and reports it ready.
        Ui.waitForText("正在播放：第2集");
        assertTrue(requested("/api/video/play"));
        assertTrue(requested("/jalnevia_media/index.php/video.m3u8"));
        // A line that starts over instead of moving: the seek is checked and made again; starting
        // over once more, the page says the line cannot go there.
        MainActivity activity = (MainActivity) Ui.current;
        Ui.waitFor("the episode's length", () -> activity.durationMs() > 0);
        activity.seekVideo(18000);
        activity.player.seekTo(0);
        Ui.pass(900);
        assertTrue(activity.currentPositionMs() >= 18000);
        activity.player.seekTo(0);
        Ui.pass(900);
        assertEquals("当前线路暂时无法快进到该位置，请换线路或稍后再试。", ShadowToast.getTextOfLatestToast());
        // The device's decoder fails after the first frame while paused: the compatible decoder
        // (VLC) loaded meanwhile is not started then, but takes the episode over on 继续.
        assertTrue(activity.firstFrameShown && activity.libVlc == null);
        Ui.tap("暂停");
        activity.player.post(l -> l.onError(new media.CodeException("MediaCodecVideoRenderer error", null, 4003)));
        Ui.waitFor("the load done while paused", () -> Ui.find("正在切换兼容解码：第2集", false) != null && activity.pendingVlcIndex < 0);
        assertTrue(activity.vlcPlayer == null);
        Ui.tap("继续");
        Ui.waitFor("the compatible decoder playing", () -> activity.vlcPlayer != null && activity.vlcPlayer.isPlaying() && !activity.loadingVisible);
        Ui.waitForText("正在播放：第2集");
        // It reads the episode's length from the playlist too (six 4-second segments), as the
        // progress shows once it is next told.
        Ui.pass(1000);
        Ui.waitWithClock("the compatible decoder's length", () -> Ui.find(" / 0:24", true) != null);
        // 暂停 holds VLC where it is; 继续 plays it on from there.
        Ui.tap("暂停");
        int at = activity.currentPositionMs();
        Ui.idle(300);
        assertTrue(!activity.vlcPlayer.isPlaying() && activity.currentPositionMs() == at);
        Ui.tap("继续");
        Ui.waitFor("the compatible decoder playing on", () -> activity.vlcPlayer.isPlaying() && activity.currentPositionMs() > at);
        // 返回 goes the way back: the episode list (its count line written again), the category,
        // the site's catalog (titled by the app again, not by the category), the main menu.
        Ui.tap("返回");
        Ui.waitForText("共3项");
        Ui.tap("返回");
        Ui.waitForText("1. 宇宙探索纪录片，打开");
        Ui.tap("返回");
        Ui.waitForText("共2个分类");
        assertEquals("好追", String.valueOf(Ui.current.getTitle()));
        Ui.tap("返回");
        Ui.waitForText("我的账号");
        // The main menu is titled by the app again, not by the last video page.
        assertEquals("好追", String.valueOf(Ui.current.getTitle()));
        // Again: the catalog read before shows at once; 纪录片, tapped before it is read again,
        // stays open when that read comes back.
        Ui.tap("视频");
        tapAtOnce("哔哩哔哩");
        tapAtOnce("纪录片");
        Ui.waitForText("1. 宇宙探索纪录片，打开");
        Ui.idle(1500);
        assertTrue(Ui.shown(), Ui.find("1. 宇宙探索纪录片，打开", false) != null && Ui.find("共2个分类", false) == null);
    }

    /**
     * 片头片尾 on an episode's player page: a rule is set (position 10 s less 2 s back = 8 s of
     * intro, 5 s of outro), applied when the episode starts again (it starts past the intro), and
     * deleted (both lengths 0, confirmed), on the server as in the app.
     */
    @Test
    public void skipRuleIsSetAppliedAndDeleted() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        J20LiveTest.startSignedIn();
        MainActivity activity = (MainActivity) Ui.current;
        openDocumentary();
        Ui.tapRow("第2集");
        Ui.waitForText("正在播放：第2集");
        Ui.waitFor("the episode's length", () -> activity.durationMs() > 0);
        activity.seekVideo(10000);
        Ui.tap("片头片尾");
        Ui.waitForText("片头片尾设置");
        Ui.type(0, "2");
        Ui.type(1, "5");
        Ui.tapButton("保存");
        Ui.waitFor("the saved rule", () -> activity.skipRuleState == null && server.sync.skipRules.values().stream()
                .anyMatch(rules -> rules.values().stream().anyMatch(r -> r.optLong("openingMs") == 8000 && r.optLong("endingMs") == 5000)));
        // Started again from the beginning, the episode goes past the intro at once.
        Ui.tap("返回");
        Ui.tapRow("第2集");
        Ui.waitFor("the player", () -> activity.player != null && activity.durationMs() > 0);
        for (int i = 0; i < 20 && activity.currentPositionMs() < 8000; i++) Ui.pass(100);
        assertTrue(activity.currentPositionMs() >= 8000);
        // Both lengths 0 deletes the rule after the confirmation.
        Ui.tap("片头片尾");
        Ui.waitForText("当前规则：片头8秒，片尾5秒。");
        Ui.type(0, "999");
        Ui.type(1, "0");
        Ui.tapButton("保存");
        Ui.tapButton("确认删除");
        Ui.waitFor("the deleted rule", () -> activity.videoSkipRules.isEmpty() && activity.skipRuleState == null
                && server.sync.skipRules.values().stream().allMatch(rules -> rules.isEmpty()));
    }

    /** 搜索 on the 视频 page asks B站's search; a result opens the video's episode list. */
    @Test
    public void searchFindsAVideoWithItsEpisodes() throws Exception {
        Ui.server();
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("视频");
        Ui.tap("搜索");
        Ui.type(0, "纪录");
        Ui.tap("搜索");
        Ui.tapRow("1. 宇宙探索纪录片");
        Ui.waitForText("3. 第3集");
        assertTrue(requested("/x/web-interface/search/all/v2"));
        assertTrue(requested("/api/video/detail"));
        // 倒序: the last episode comes first, and a row still plays its own episode.
        Ui.tap("倒序");
        Ui.waitForText("剧集已按倒序显示。");
        assertTrue(String.valueOf(((MainActivity) Ui.current).contentList.getAdapter().getItem(0)).startsWith("3. 第3集"));
        Ui.tapRow("第1集");
        Ui.waitForText("正在播放：第1集");
        // Back on the search page, the window is titled by the app again, not by the video.
        Ui.tap("返回");
        Ui.tap("返回");
        Ui.waitForText("视频搜索");
        assertEquals("好追", String.valueOf(Ui.current.getTitle()));
        // A video played from one MP4 file shows the file's own length.
        Ui.type(0, "盲文");
        Ui.tap("搜索");
        Ui.tapRow("1. 盲文入门课");
        Ui.tapRow("第3集");
        Ui.waitWithClock("the file's length", () -> Ui.find(" / 0:28", true) != null);
        // It plays on past the startup check's 20 s (of the app's clock): a player that plays is not timed out.
        MainActivity activity = (MainActivity) Ui.current;
        Ui.pass(26000);
        assertTrue(activity.currentPositionMs() + " ms", activity.currentPositionMs() >= 25000 && !activity.startupTimedOut);
        // Stepped back to the start by the screen reader, it plays on from there: a seek is no stall.
        for (int i = 0; i < 2; i++) activity.seekBar.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        Ui.pass(22000);
        assertTrue(activity.currentPositionMs() + " ms", activity.currentPositionMs() >= 20000 && !activity.startupTimedOut && activity.playRetryCount == 0);
    }

    /**
     * A 我看的 record of the catalogue's first video at url, kept on the server for a member who
     * then signs in here, is tapped in 视频 → 我看的; returns the activity playing it.
     */
    static MainActivity playWatchRecord(String url) throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(J20LiveTest.PHONE, "小明", "secret123");
        MainActivity.ListenItem item = new MainActivity.ListenItem();
        item.title = server.media.videos.get(0).title;
        item.url = url;
        item.primaryUrl = item.url;
        item.updatedAt = System.currentTimeMillis();
        StubServer.watchElsewhere(J20LiveTest.PHONE, WatchProgressStore.buildKey(item), item.toJson());
        J20LiveTest.startSignedIn();
        Ui.tap("视频");
        Ui.tap("我看的");
        Ui.tapRow(item.title);
        return (MainActivity) Ui.current;
    }

    /**
     * A stream the server no longer has (404, no other line, nothing to refresh it from): the
     * player's error ends in the final failure, said on the page, with the player released.
     */
    @Test
    public void missingStreamEndsInTheFailureMessage() throws Exception {
        MainActivity activity = playWatchRecord("https://203.0.113.10/jalnevia_media/index.php/video.m3u8?id=v1&ep=9");
        Ui.waitForText("播放失败，请返回换线路，或重新打开当前剧集。");
        assertTrue(StubServer.requestLog().toString().contains("GET /jalnevia_media/index.php/video.m3u8 404"));
        assertTrue(activity.player == null);
        assertTrue(activity.playbackStopped);
    }

    /**
     * A 我看的 record whose address never answers ends in the loading timeout's message, which
     * stays: the player given up on is no longer taken for a stall.
     */
    @Test
    public void anAddressThatNeverAnswersEndsInTheTimeoutAlone() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            MainActivity activity = playWatchRecord("http://127.0.0.1:" + silent.getLocalPort() + "/video.mp4");
            Ui.waitFor("the player", () -> activity.player != null);
            Ui.pass(60000);
            Ui.waitForText("加载超时，请返回换线路或稍后重试。");
            int toasts = ShadowToast.shownToastCount();
            Ui.pass(40000);
            assertTrue(Ui.shown(), Ui.find("加载超时，请返回换线路或稍后重试。", false) != null && ShadowToast.shownToastCount() == toasts);
        }
    }
}
