package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.jalnevia.stub.StubServer;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J14MusicAccountsTest {
    static final String PHONE = "13600136000";
    static final String SITE_PHONE = "13511112222";

    /** Signed in, on 我的账号 → 音乐平台账号. */
    static StubServer atMusicAccounts() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        Ui.tap("音乐平台账号");
        return server;
    }

    /** The site's 手机验证码登录 asked for SITE_PHONE, until its sign-in service has texted the code. */
    static void askForTextedCode(String site) {
        Ui.tap(site + "：未登录");
        Ui.tapRow("手机验证码登录");
        Ui.waitForText(site + "验证码登录");
        Ui.type(0, SITE_PHONE);
        Ui.tap("发送验证码");
        Ui.waitFor("the texted code", () -> StubServer.lastSmsCode("site:" + SITE_PHONE) != null);
    }

    /** The QR code shown in the login dialog, or null while none is loaded. */
    static Drawable qrPicture() {
        return qrPicture("酷狗音乐登录二维码");
    }

    static Drawable qrPicture(String description) {
        for (View root : Ui.roots()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : found) {
                if (view instanceof ImageView) return ((ImageView) view).getDrawable();
            }
        }
        return null;
    }

    static int musicRequests() {
        int n = 0;
        for (String line : StubServer.requestLog()) if (line.startsWith("GET /app_api/public/index.php/api/music ")) n++;
        return n;
    }

    @Test
    public void logsInToNeteaseWithATextedCode() throws Exception {
        StubServer server = atMusicAccounts();
        askForTextedCode("网易云音乐");
        String code = StubServer.lastSmsCode("site:" + SITE_PHONE);
        // A wrong code is refused with the service's word and the form stays.
        Ui.type(1, code.equals("000000") ? "111111" : "000000");
        Ui.tap("登录");
        Ui.waitForText("登录失败");
        assertTrue(Ui.shown(), Ui.shown().contains("网易云音乐登录失败：验证码错误"));
        Ui.tap("确定");
        Ui.type(1, code);
        Ui.tap("登录");
        Ui.waitForText("网易云音乐：已登录（用户2222）");
        assertTrue(Ui.shown(), Ui.find("QQ 音乐：未登录", false) != null);
        // The sign-in service took the code (it is used up).
        assertNull(StubServer.lastSmsCode("site:" + SITE_PHONE));

        // The session is kept: the page shows it again after the app's account page is left.
        Ui.tap("返回我的账号");
        Ui.tap("音乐平台账号");
        Ui.waitForText("网易云音乐：已登录（用户2222）");

        // 退出登录 forgets the platform's session.
        Ui.tap("网易云音乐：已登录（用户2222）");
        Ui.tapRow("退出登录");
        Ui.tap("退出");
        Ui.waitForText("网易云音乐：未登录");
    }

    /** 酷狗's sign-in service names the account by its userid and token rather than a cookie. */
    @Test
    public void logsInToKugouWithATextedCode() throws Exception {
        atMusicAccounts();
        askForTextedCode("酷狗音乐");
        Ui.type(1, StubServer.lastSmsCode("site:" + SITE_PHONE));
        Ui.tap("登录");
        Ui.waitForText("酷狗音乐：已登录（用户2222）");
    }

    @Test
    public void aQrLoginShowsTheCodeAndKeepsAskingUntilItIsScanned() throws Exception {
        StubServer server = atMusicAccounts();
        Ui.tap("酷狗音乐：未登录");
        Ui.tapRow("扫码登录");
        Ui.waitFor("the QR code to be issued", () -> server.media.siteLogins.size() == 1);
        Ui.waitFor("the code's picture", () -> qrPicture() != null);
        Ui.waitWithClock("the first check's answer", () -> Ui.find("等待酷狗扫码确认", false) != null);
        // Nobody scans it: the app keeps asking (every 2 s) and the platform stays signed out.
        int asked = musicRequests();
        Ui.waitWithClock("two more checks of the code", () -> musicRequests() >= asked + 2);
        // 关闭 (the panel's 返回) ends the login: no more checks are sent.
        Ui.tap("返回");
        Ui.waitForText("酷狗音乐：未登录");
        Ui.idle(500);
        int closed = musicRequests();
        // Six seconds on the app's clock: three polls would have been due.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Ui.idle(300);
        assertEquals(closed, musicRequests());

        // A new code, scanned and confirmed on the phone of the site account: the next check signs in.
        Ui.tap("酷狗音乐：未登录");
        Ui.tapRow("扫码登录");
        Ui.waitFor("the new code's picture", () -> server.media.siteLogins.size() == 2 && qrPicture() != null);
        assertTrue(StubServer.confirmQr(SITE_PHONE));
        Ui.waitWithClock("the login", () -> Ui.find("酷狗音乐：已登录（用户2222）", false) != null);
    }

    @Test
    public void qqsOwnQrLoginAsksQqDirectlyAndWaitsForTheScan() throws Exception {
        StubServer server = atMusicAccounts();
        Ui.tap("QQ 音乐：未登录");
        Ui.tapRow("QQ 扫码登录");
        // QQ's own sign-in pages (mapped like the app's hosts): the login page, then the picture.
        Ui.waitFor("the QR code to be issued", () -> server.media.siteLogins.containsValue("waiting"));
        Ui.waitFor("the code's picture", () -> qrPicture("QQ 音乐登录二维码") != null);
        // The state query carries the picture's qrsig as its ptqrtoken; nobody scans, so it waits.
        Ui.waitWithClock("the first check's answer", () -> Ui.find("等待 QQ 扫码", false) != null);
        assertTrue(StubServer.requestLog().toString(), StubServer.requestLog().contains("GET /ssl/ptqrlogin 200"));
        // Scanned and confirmed: QQ's check_sig, its authorize for QQ 音乐 and the music key exchange sign in.
        assertTrue(StubServer.confirmQr(SITE_PHONE));
        Ui.waitWithClock("the QQ login", () -> Ui.find("QQ 音乐：已登录（用户2222）", false) != null);
        // 微信扫码登录 goes through the music API; another account's phone confirms it.
        Ui.tap("QQ 音乐：已登录（用户2222）");
        Ui.tapRow("微信扫码登录");
        Ui.waitFor("the WeChat code's picture", () -> qrPicture("QQ 音乐登录二维码") != null);
        assertTrue(StubServer.confirmQr("13533334444"));
        Ui.waitWithClock("the WeChat login", () -> Ui.find("QQ 音乐：已登录（用户4444）", false) != null);
    }
}
