package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class J08LuckyDrawTest {
    static final String PHONE = "13900139003";

    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void drawsWhileTheSoundPlaysThenShowsAndCopiesThePrize() throws Exception {
        StubServer server = Ui.server();
        // The host's media player: the bundled draw sound (res/raw/cj_yy) lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StubServer.addUser(PHONE, "小张", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：小张（" + PHONE + "）");
        Ui.tap("疯狂幸运抽");
        Ui.waitForText("今天还可抽 3 次。");
        // The button is enabled once the records are read too.
        Ui.waitFor("开始抽奖 enabled", () -> Ui.find("开始抽奖", false).isEnabled());
        Ui.tap("开始抽奖");
        Ui.waitForText("抽奖开始，请等待音效播放完成。");
        AccountApi.User user = server.accounts.usersByPhone.get(PHONE);
        Ui.waitFor("the server's draw", () -> user.draws.size() == 1);
        JSONObject draw = user.draws.get(0);
        // The result waits for the end of the sound (one second of the app's clock).
        String title = draw.optBoolean("won") ? "抽奖结果：中奖了" : "抽奖结果：未中奖";
        Ui.waitWithClock(title, () -> Ui.find(title, false) != null);
        ClipboardManager clipboard = (ClipboardManager) Ui.current.getSystemService(Context.CLIPBOARD_SERVICE);
        if (draw.optBoolean("won")) {
            assertTrue(Ui.shown(), Ui.find("抽中了：" + draw.getString("prizeName") + "。兑奖编号：" + draw.getString("receipt"), true) != null);
            // The result's 复制中奖信息 copies the prize and closes it.
            Ui.tap("复制中奖信息");
            assertEquals(draw.getString("copyText"), String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        } else {
            Ui.tap("知道了");
        }

        // A second draw is a new request with its own result.
        Ui.waitFor("开始抽奖 enabled again", () -> Ui.find("开始抽奖", false).isEnabled());
        Ui.tap("开始抽奖");
        Ui.waitFor("the second draw", () -> user.draws.size() == 2);
        JSONObject second = user.draws.get(1);
        String title2 = second.optBoolean("won") ? "抽奖结果：中奖了" : "抽奖结果：未中奖";
        Ui.waitWithClock(title2, () -> Ui.find(title2, false) != null);
        Ui.tap("知道了");
        JSONObject won = second.optBoolean("won") ? second : draw.optBoolean("won") ? draw : null;
        if (won != null) {
            // The page's 复制中奖信息 copies the record chosen in the list.
            Ui.tapRow(won.getString("receipt"));
            Ui.waitFor("复制中奖信息 enabled", () -> Ui.find("复制中奖信息", false).isEnabled());
            Ui.tap("复制中奖信息");
            Ui.waitForText("中奖信息已复制，可以发给客服。");
            assertEquals(won.getString("copyText"), String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        }
        // The count left follows the draws.
        Ui.waitFor("刷新 enabled", () -> Ui.find("刷新", false).isEnabled());
        Ui.tap("刷新");
        Ui.waitForText("今天还可抽 1 次。");

        // The third draw is the last of the day: a fourth is refused, not sent.
        Ui.waitFor("开始抽奖 enabled", () -> Ui.find("开始抽奖", false).isEnabled());
        Ui.tap("开始抽奖");
        Ui.waitFor("the third draw", () -> user.draws.size() == 3);
        String title3 = user.draws.get(2).optBoolean("won") ? "抽奖结果：中奖了" : "抽奖结果：未中奖";
        Ui.waitWithClock(title3, () -> Ui.find(title3, false) != null);
        Ui.tap("知道了");
        Ui.waitFor("刷新 enabled", () -> Ui.find("刷新", false).isEnabled());
        Ui.tap("刷新");
        Ui.waitForText("今天的抽奖次数已用完。");
        Ui.waitFor("刷新 enabled", () -> Ui.find("刷新", false).isEnabled());
        assertFalse(Ui.find("开始抽奖", false).isEnabled());
        Ui.find("开始抽奖", false).performClick();
        Ui.idle(300);
        assertEquals(3, user.draws.size());
    }
}
