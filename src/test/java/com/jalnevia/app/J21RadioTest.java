package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J21 radio: the broadcast directory by region (RadioCatalog's catalogue, the stub's "radio"
 * component, each region's slice checked against its SHA-256), the station search over the
 * name index, and a station whose first address is an m3u played from the stream the list names
 * (the player takes no m3u itself) until the radio confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class J21RadioTest {
    static boolean requested(String request) {
        for (String line : StubServer.requestLog()) if (line.startsWith(request) && line.endsWith(" 200")) return true;
        return false;
    }

    @Test
    public void regionsListTheirStationsAndASearchedStationPlays() throws Exception {
        Ui.server();
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("电台");
        Ui.waitForText("广播");
        // A region of the Chinese lists: the catalogue component is downloaded on the first read.
        Ui.tapRow("北京，2 个电台");
        Ui.waitForText("广播 · 北京");
        assertTrue(Ui.shown(), Ui.shown().contains("北京新闻广播") && Ui.shown().contains("北京音乐广播"));
        assertTrue(requested("GET /app_update/component-radio-"));
        // A station of the region plays; 返回 comes back to the region's list.
        Ui.tapRow("北京新闻广播");
        Ui.waitWithClock("the radio confirm", () -> Ui.find("广播正在播放：北京新闻广播", false) != null);
        // It plays on to its stream's end (30 s), taken for no video without a picture.
        MainActivity activity = (MainActivity) Ui.current;
        Ui.pass(25000);
        assertTrue(Ui.shown() + " at " + activity.currentPositionMs(), Ui.find("广播正在播放：北京新闻广播", false) != null
                && activity.currentPositionMs() >= 24000 && activity.vlcPlayer == null);
        Ui.tap("返回");
        Ui.waitForText("广播 · 北京");
        Ui.tap("返回");
        // A Radio Browser country, read from its own slice of the same file.
        Ui.tapRow("Radio Browser · Germany，1 个电台");
        Ui.waitForText("广播 · Radio Browser · Germany");
        // Its station's only address is an m3u: it plays as a station all the same, its lines
        // the two streams the list names.
        Ui.tapRow("Germany Radio");
        Ui.waitWithClock("the radio confirm", () -> Ui.find("广播正在播放：Germany Radio", false) != null);
        Ui.tap("切换线路");
        assertTrue(Ui.shown(), Ui.shown().contains("线路1（当前）, 线路2, 取消"));
        Ui.tapRow("线路2");
        Ui.waitFor("the second line", () -> ShadowToast.showedToast("已切换到线路2") && ((MainActivity) Ui.current).currentMediaUrl.endsWith("?backup=1"));
        Ui.tap("返回");
        Ui.waitForText("广播 · Radio Browser · Germany");
        Ui.tap("返回");
        // Harmless mistakes: an empty search, then a name no station has.
        Ui.tap("搜索电台");
        Ui.waitForText("请输入电台名称。");
        Ui.type(0, "交通");
        Ui.tap("搜索电台");
        Ui.waitForText("没有找到名称包含“交通”的电台。");
        // The search finds the station through the index and lists it; its first address is an m3u.
        Ui.type(0, "北京音乐");
        Ui.tap("搜索电台");
        Ui.waitForText("广播 · 搜索：北京音乐");
        Ui.tapRow("北京音乐广播");
        Ui.waitWithClock("the radio confirm", () -> Ui.find("广播正在播放：北京音乐广播", false) != null);
        assertTrue(StubServer.requestLog().toString(), requested("GET /radio/list/2-2.m3u"));
        Ui.tap("返回");
        Ui.waitForText("广播 · 搜索：北京音乐");
    }
}
