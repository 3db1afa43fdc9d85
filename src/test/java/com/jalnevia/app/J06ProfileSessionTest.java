package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J06ProfileSessionTest {
    static final String PHONE = J04LoginTest.PHONE;

    static void loggedIn() {
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        // What a login starts (membership check, syncs) settles first.
        Ui.idle(1000);
    }

    static long count(String request) {
        return StubServer.requestLog().stream().filter(r -> r.equals(request)).count();
    }

    /** Five minutes with the app in front; then the answers of what they started arrive. */
    static void fiveMinutes() {
        Ui.pass(5 * 60 * 1000L + 10);
        Ui.idle(1500);
    }

    /** 账号菜单 -> 修改资料: the form shows the server's profile. */
    static void openProfile() {
        Ui.tap("账号菜单");
        Ui.tapRow("修改资料");
        Ui.waitFor("the profile to load", () -> Ui.find("老王", false) instanceof EditText);
    }

    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void editsTheProfileLoadedFromTheServer() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        loggedIn();
        openProfile();
        Ui.type(0, "王大爷");
        Ui.choose("男性");
        Ui.tap("保存");
        Ui.waitForText("资料已保存");
        AccountApi.User user = server.accounts.requireByPhone(PHONE);
        assertEquals("王大爷", user.nickname);
        assertEquals("male", user.gender);
        Ui.tap("确定");
        Ui.waitForText("账号：王大爷（" + PHONE + "）");
    }

    @Test
    public void refreshingTheAccountPageShowsAMembershipGrantedMeanwhile() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        loggedIn();
        assertNotNull(Ui.shown(), Ui.find("会员：未开通", false));
        // An administrator grants 30 days while the page is open.
        StubServer.grantVip(PHONE, 30);
        Ui.tap("刷新账号信息");
        Ui.waitForText("会员：会员，剩余30天");
        assertTrue(StubServer.requestLog().contains("GET /app_api/public/index.php/api/account 200"));
    }

    @Test
    public void aProfileChangedOnAnotherPhoneMeanwhileIsNotOverwritten() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        loggedIn();
        openProfile();
        // Saved from another phone while this form is open.
        AccountApi.User user = server.accounts.requireByPhone(PHONE);
        synchronized (user) {
            user.nickname = "王老师";
            user.profileRevision++;
        }
        Ui.type(0, "王大爷");
        Ui.tap("保存");
        Ui.waitForText("资料保存失败");
        assertNotNull(Ui.shown(), Ui.find("资料已在其他设备修改，请重新进入。", false));
        assertEquals("王老师", user.nickname);
        // The form stays to be sent again.
        Ui.tap("确定");
        assertTrue(Ui.find("保存", false).isEnabled());
    }

    @Test
    public void heartbeatsWhileInFrontAndSignsOutWhenAnotherPhoneTakesTheSlot() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        loggedIn();
        String heartbeat = "POST /app_api/public/index.php/api/heartbeat 200";
        Ui.waitFor("a heartbeat", () -> count(heartbeat) >= 1);
        Ui.idle(300);
        long before = count(heartbeat);
        // Every five minutes in front the session says it is alive (a tick while one is still
        // on its way sends none).
        for (int i = 0; i < 3 && count(heartbeat) == before; i++) fiveMinutes();
        Ui.waitFor("the next heartbeat", () -> count(heartbeat) > before);

        AccountApi.Session live = J04LoginTest.liveSession(server);
        JSONObject other = J04LoginTest.loginElsewhere(server, PHONE, "secret1", "main");
        assertEquals("session_replaced", live.endedCode);
        String signedOut = "尚未登录。登录后可同步歌单、收藏和播放记录。";
        for (int i = 0; i < 3 && Ui.find(signedOut, false) == null; i++) fiveMinutes();
        Ui.waitForText(signedOut);
        assertEquals("登录已失效，请重新登录。", ShadowToast.getTextOfLatestToast());
        assertTrue(count("POST /app_api/public/index.php/api/heartbeat 401") >= 1);
        assertNull(server.accounts.sessions.get(other.getString("token")).endedCode);
    }

    @Test
    public void aTokenNearItsExpiryIsRefreshedBeforeUse() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        // Tokens that last 30 s are within the app's 60 s margin: each use trades them first.
        server.accounts.tokenLifetime = 30;
        loggedIn();
        Ui.idle(1000);
        openProfile();
        Ui.idle(500);
        assertTrue(count("POST /app_api/public/index.php/api/token/refresh 200") >= 1);
        MainActivity activity = (MainActivity) Ui.current;
        Ui.waitFor("the app to hold the live token", () -> J04LoginTest.liveSession(server) != null
                && activity.savedToken().equals(J04LoginTest.liveSession(server).token));
        AccountApi.Session live = J04LoginTest.liveSession(server);
        // A spent refresh ends the token it replaced.
        for (AccountApi.Session s : server.accounts.sessions.values()) {
            if (s != live) assertEquals("invalid_token", s.endedCode);
        }
    }

    /** The Back key: the topmost system dialog takes it, else the screen (which closes its own top panel). */
    static void back() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                shown.get(i).onBackPressed();
                Ui.idle(50);
                return;
            }
        }
        Ui.current.onBackPressed();
        Ui.idle(50);
    }

    @Test
    public void anAdministratorOpensASecondaryDeviceAndTheUserLogsInOnIt() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser("13700137000", "管理员", "admin12");
        StubServer.grantAdmin("13700137000");
        StubServer.addUser(PHONE, "老王", "secret1");
        StubServer.grantVip(PHONE, 30);
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn("13700137000", "admin12", false);
        Ui.waitForText("账号：管理员（13700137000）");
        Ui.tap("账号菜单");
        Ui.tapRow("管理中心");
        Ui.tap("手机号查询");
        Ui.type(0, PHONE);
        Ui.tap("查询用户");
        Ui.waitForText("已找到用户。长按用户信息可管理附属设备。");
        Ui.longPress("手机号：" + PHONE);
        Ui.tapRow("附属设备管理");
        Ui.waitForText("已开通 0/5 个附属设备。");
        Ui.tap("开通附属设备");
        Ui.tap("开通");
        AccountApi.User user = server.accounts.requireByPhone(PHONE);
        Ui.waitFor("the device to be opened", () -> user.secondaries.size() == 1);
        assertEquals("android", user.secondaries.get(0).platform);
        Ui.waitFor("the device list", () -> Ui.find("附属设备1", true) != null);

        // Back out of the dialogs to the account page, then log out and in as the user.
        for (int i = 0; i < 8 && Ui.find("返回", false) != null; i++) back();
        Ui.tap("退出账号");
        Ui.tap("退出");
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("选择登录设备");
        Ui.tapRow("附属设备1，未占用");
        Ui.tap("登录所选设备");
        Ui.waitForText("账号：老王（" + PHONE + "）");
        assertEquals(user.secondaries.get(0).id, J04LoginTest.liveSession(server).slot);
        Ui.tap("账号菜单");
        // A refresh that lands while the menu is open (the login's sync) leaves the menu in place.
        ((MainActivity) Ui.current).refreshContent();
        Ui.tapRow("附属设备");
        // This phone is the device now online on it.
        Ui.waitForText("附属设备1\n平台：安卓，在线，30天");
        assertNotNull(Ui.shown(), Ui.find("已开通 1/5 个附属设备。", true));
    }
}
