package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J20 live TV: a VIP user's permit, the line catalog, a channel's line resolved and played. */
@RunWith(RobolectricTestRunner.class)
public class J20LiveTest {
    static final String PHONE = "13800000001";

    @After
    public void signOut() {
        Ui.signOut();
    }

    /** Starts past the agreement and signs in from 直播's own login request. */
    static void startSignedIn() {
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("直播");
        Ui.waitForText("请先登录账号。");
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        Ui.type(0, PHONE);
        Ui.type(1, "secret123");
        Ui.tap("登录");
        Ui.waitFor("the login", () -> Ui.find("登录账号", false) == null && Ui.find("直播", false) != null);
    }

    /** A member (30 days of VIP) signed in from 直播's prompt. */
    static StubServer startAsMember() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        startSignedIn();
        return server;
    }

    static boolean requested(String request) {
        for (String line : StubServer.requestLog()) if (line.startsWith(request) && line.endsWith(" 200")) return true;
        return false;
    }

    @Test
    public void channelOfTheCatalogPlays() throws Exception {
        startAsMember();
        Ui.tap("直播");
        Ui.tapRow("央视，4 个频道");
        Ui.tapRow("CCTV-1 综合");
        // The catalog line is resolved through the permit's endpoint, then played.
        Ui.waitFor("the play address", () -> requested("GET /media_live/play/main/"));
        Ui.waitForText("正在播放：CCTV-1 综合");
        assertTrue(requested("POST /app_api/public/index.php/api/live/hongkong-permit"));
        assertTrue(requested("POST /app_live/resolve"));
    }

    /**
     * Catalogue channels without a line are looked up by name in the channel source's playlist
     * sources (m3ulist.php; its m3u list asks for the Referer the source names): CCTV-5 体育 under
     * the list's spellings CCTV5 / CCTV-5 体育 1080P, 东南卫视 as 福建东南卫视 高清. CCTV-5+, which the
     * lists lack, is not taken for CCTV5.
     */
    @Test
    public void publicChannelsPlayFromThePlaylistSources() throws Exception {
        startAsMember();
        Ui.tap("直播");
        Ui.tapRow("央视，4 个频道");
        Ui.tapRow("CCTV-5+ 体育赛事");
        Ui.waitFor("the lookup", () -> "直播地址不可用。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requested("GET /m3u.php") && requested("GET /txt.php"));
        assertEquals(0, count("GET /media_live/play/public/"));
        Ui.tapRow("CCTV-5 体育");
        Ui.waitFor("the public address", () -> requested("GET /media_live/play/public/"));
        Ui.waitForText("正在播放：CCTV-5 体育");
        // Both of the list's CCTV5 addresses are lines of the channel.
        assertTrue(Ui.find("切换线路", false) != null);
        Ui.tap("返回");
        Ui.tap("返回");
        Ui.tapRow("卫视，3 个频道");
        int played = count("GET /media_live/play/public/");
        Ui.tapRow("东南卫视");
        Ui.waitForText("正在播放：东南卫视");
        Ui.waitFor("the second channel", () -> count("GET /media_live/play/public/") > played);
    }

    /** A long press on a channel offers 选择线路: each of its lines is resolved, and the one chosen plays. */
    @Test
    public void aLineChosenFromTheChannelMenuPlays() throws Exception {
        startAsMember();
        Ui.tap("直播");
        Ui.tapRow("央视，4 个频道");
        Ui.longPressRow("CCTV-1 综合");
        Ui.tapRow("选择线路");
        Ui.tapRow("线路2");
        Ui.waitForText("正在播放：CCTV-1 综合");
        Ui.waitFor("the second line", () -> requested("GET /media_live/play/backup/"));
    }

    /**
     * How a line played is kept in the user's catalog cache: a line that is down is recorded as
     * failed, so 选择线路 then offers the channel's other line first and 自动选择线路 plays it; once
     * that one plays stably it is recorded as played.
     */
    @Test
    public void aLineThatFailedIsOfferedAfterOneThatPlayed() throws Exception {
        StubServer server = memberAtCctvWithTheMainLineDown();
        MainActivity activity = (MainActivity) Ui.current;
        Ui.longPressRow("CCTV-1 综合");
        Ui.tapRow("选择线路");
        Ui.tapRow("线路1");
        Ui.waitFor("the failure recorded", () -> quality(activity, "main") >= 2_000_000);
        Ui.tap("返回");
        Ui.longPressRow("CCTV-1 综合");
        Ui.tapRow("选择线路");
        Ui.waitForText("已获取2条线路，请选择");
        String chooser = Ui.shown();
        assertTrue(chooser, chooser.indexOf("线路2") < chooser.indexOf("线路1"));
        int backup = count("GET /media_live/play/backup/");
        Ui.tapRow("自动选择线路");
        Ui.waitFor("the other line", () -> count("GET /media_live/play/backup/") > backup);
        Ui.waitWithClock("stable play", () -> Ui.find("直播正在播放。", false) != null);
        Ui.waitFor("the success recorded", () -> quality(activity, "backup") < 1_000_000);
    }

    /**
     * A channel whose line fails on every reconnect has its lines resolved again; once the line
     * is back the retried channel plays (not paused, not left on the compatible decoder).
     */
    @Test
    public void aChannelPlaysAfterItsLinesAreResolvedAgain() throws Exception {
        StubServer server = memberAtCctvWithTheMainLineDown();
        MainActivity activity = (MainActivity) Ui.current;
        Ui.tapRow("CCTV-13 新闻");
        Ui.waitWithClock("the lines resolved again", () -> activity.liveRetryInProgress);
        server.live.downLines.remove("main");
        Ui.waitWithClock("stable play", () -> Ui.find("直播正在播放。", false) != null);
    }

    /** A signed-in user who is no member hears the live permit's refusal, not that the download will be retried. */
    @Test
    public void aNonMemberHearsWhyLiveIsRefused() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        startSignedIn();
        Ui.tap("直播");
        Ui.waitForText("会员已到期或尚未开通");
    }

    /** A member signed in, on 直播's 央视 channels, while every channel's main line is down. */
    static StubServer memberAtCctvWithTheMainLineDown() throws Exception {
        StubServer server = startAsMember();
        server.live.downLines.add("main");
        Ui.tap("直播");
        Ui.tapRow("央视，4 个频道");
        return server;
    }

    /** The line-quality score (lower is better) the user's catalog cache holds for CCTV-1's line of source. */
    static double quality(MainActivity activity, String source) {
        String line = com.jalnevia.stub.LiveApi.CATALOG_BASE + "/api/live/line/" + source + "/" + StubServer.sha256(source + "/CCTV-1 综合") + ".m3u8";
        CatalogCache cache = activity.catalogCache(PHONE);
        synchronized (cache) {
            return cache.quality.score(System.currentTimeMillis(), cache.resolveSegmentUrl(line, "CCTV-1 综合"));
        }
    }

    static int count(String request) {
        int n = 0;
        for (String line : StubServer.requestLog()) if (line.startsWith(request)) n++;
        return n;
    }

    /** Opening 直播 again uses the encrypted catalog cache: sources whose revision is unchanged are not fetched again. */
    @Test
    public void unchangedSourcesComeFromTheCache() throws Exception {
        StubServer server = startAsMember();
        MainActivity activity = (MainActivity) Ui.current;
        Ui.tap("直播");
        // The user moves on to 电台 at once: the download that ends later leaves 广播 shown.
        Ui.tap("返回");
        Ui.tap("电台");
        Ui.waitFor("the download's end", () -> activity.liveConfigStatus.startsWith("共 "));
        Ui.waitForText("北京，2 个电台");
        assertTrue(Ui.shown(), Ui.find("直播", false) == null);
        assertTrue(count("GET /app_api/public/index.php/api/live/catalog/main") == 1);
        int manifests = count("GET /app_live/catalog");
        Ui.tap("返回");
        Ui.tap("直播");
        Ui.waitFor("the manifest read again", () -> count("GET /app_live/catalog") > manifests);
        Ui.waitForText("央视，4 个频道");
        Ui.idle(1000);
        assertTrue(count("GET /app_api/public/index.php/api/live/catalog/main") == 1);
        // A source that changed meanwhile is read again while a group is open: 返回 shows the new groups.
        server.live.sources.get("main").put("CCTV-5 体育|体育", StubServer.sha256("main/CCTV-5 体育"));
        Ui.tap("返回");
        Ui.tap("直播");
        // 央视 is opened from the cached groups, or from the new ones on a machine slow to tap.
        Ui.tapRow("央视，");
        Ui.waitFor("the source read again", () -> count("GET /app_api/public/index.php/api/live/catalog/main") == 2);
        Ui.idle(1000);
        Ui.tap("返回");
        Ui.waitForText("体育，1 个频道");
    }

    /**
     * 回看 from a channel's menu: an hour of the past day is chosen; the relay's probe (starttime)
     * says it is there, and the play address ReplayUrlTask builds (begintimeabs/endtimeabs) plays
     * as a whole programme. The relay knows CCTV-5+ as cctv5plus; 切换线路 offers the replay's lines.
     */
    @Test
    public void replayOfAPastHourPlays() throws Exception {
        startAsMember();
        MainActivity activity = (MainActivity) Ui.current;
        Ui.tap("直播");
        Ui.tapRow("央视，4 个频道");
        Ui.longPressRow("CCTV-5+ 体育赛事");
        Ui.tapRow("回看");
        int hour = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 23) % 24;
        Ui.tapRow(String.format("%02d:00-%02d:00", hour, hour + 1));
        Ui.waitForText("正在播放：CCTV-5+ 体育赛事");
        java.util.List<String> log = StubServer.requestLog();
        assertTrue(log.toString(), requested("GET /ptv/ftv.php"));
        assertTrue(log.toString(), !log.toString().contains("GET /ptv/ftv.php 404"));
        assertTrue(activity.isReplay);
        Ui.tap("切换线路");
        Ui.tapRow("回看线路2");
        assertTrue(ShadowToast.showedToast("已切换到回看线路2"));
        assertTrue(activity.isReplay);
    }
}
