package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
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
        if (!draw.optBoolean("won")) return;
        assertTrue(Ui.shown(), Ui.find("抽中了：" + draw.getString("prizeName") + "。兑奖编号：" + draw.getString("receipt"), true) != null);
        Ui.tap("复制中奖信息");
        ClipboardManager clipboard = (ClipboardManager) Ui.current.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(draw.getString("copyText"), String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        // The record list and the count left follow the draw.
        Ui.tapRow(draw.getString("receipt"));
        Ui.waitFor("刷新 enabled", () -> Ui.find("刷新", false).isEnabled());
        Ui.tap("刷新");
        Ui.waitForText("今天还可抽 2 次。");
    }
}
