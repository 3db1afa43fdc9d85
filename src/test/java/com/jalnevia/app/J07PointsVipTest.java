/*
 * Robolectric tests for the points wallet, VIP grants and cancellation, points top-ups and moving
 * VIP between accounts, each run by an administrator in the app. atAccountMenu seeds an
 * administrator holding 5.00 points and an ordinary user, logs the administrator in and opens
 * 账号菜单, and every test starts from there. The UI is driven through Ui, while the effects are
 * checked on the stub server's user and order records, read directly.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J07PointsVipTest {
    /**
     * The administrator's phone; the lookups also use numbers that no seeded user has.
     */
    static final String ADMIN = "13900139001";
    static final String USER = "13900139002";

    /** An administrator with 5.00 points signed in, on 我的账号 → 账号菜单. */
    static StubServer atAccountMenu() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(ADMIN, "管理员", "secret1");
        StubServer.grantAdmin(ADMIN);
        StubServer.addUser(USER, "小李", "secret2");
        // 500 is in hundredths, which the wallet shows as 5.00 points.
        StubServer.addPoints(ADMIN, 500);
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(ADMIN, "secret1", false);
        Ui.waitForText("账号：管理员（" + ADMIN + "）");
        // The login's follow-up syncs finish before the menu opens.
        Ui.idle(1500);
        Ui.tap("账号菜单");
        return server;
    }

    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void walletAndLedgerShowThenAnAdminGrantsVip() throws Exception {
        StubServer server = atAccountMenu();
        Ui.tapRow("积分");
        Ui.waitForText("余额：5.00 积分；可用：5.00 积分；预留：0.00 积分");
        Ui.tap("查询明细");
        Ui.waitFor("the ledger row", () -> Ui.shown().contains("积分: +5.00; 剩余: 5.00"));
        Ui.tap("返回");

        Ui.tapRow("管理中心");
        Ui.tap("手机号查询");
        // A number nobody registered finds no one; the form stays for the next number.
        Ui.type(0, "13900139099");
        Ui.tap("查询用户");
        Ui.waitForText("没有找到手机号为13900139099的用户。");
        Ui.type(0, USER);
        Ui.tap("查询用户");
        Ui.waitForText("手机号：" + USER + "，昵称：小李，非VIP");
        // The stub's own record, so each grant can be checked on the server side rather than only
        // in the UI.
        AccountApi.User user = server.accounts.usersByPhone.get(USER);
        assertFalse(user.isVip());
        Ui.tap("开通或续期VIP");
        // 0 days is refused before anything is sent.
        Ui.type(0, "0");
        Ui.tap("确认开通或续期");
        // The app checks the range 1 to 3650 itself, so the user is still not VIP.
        Ui.waitForText("自定义天数请输入1到3650之间的数字。");
        assertFalse(user.isVip());
        Ui.type(0, "30");
        Ui.tap("确认开通或续期");
        Ui.waitFor("VIP开通成功", () -> Ui.find("VIP开通成功。", true) != null);
        assertTrue(user.isVip());
        // Whole days left, by integer division of seconds. A 30-day grant read one second later
        // gives 30*86400-1 seconds, which is 29 days, hence the range 29 to 30.
        long days = (user.vipExpireAt - StubServer.now()) / 86400;
        assertTrue("days " + days, days >= 29 && days <= 30);
        assertNotNull(Ui.shown(), Ui.find("会员状态：会员，剩余30天", true));
        Ui.tap("确定");
        // The lookup is read again: the user line now says the membership.
        Ui.waitFor("the user line with VIP", () -> Ui.find("昵称：小李，VIP到期：", true) != null);
        // Taken before 取消VIP changes the expiry, so the history can be matched against the expiry
        // of the grant.
        String expires = MainActivity.formatExpiry(user.vipExpireAt);
        // 取消VIP, confirmed, ends it at once.
        Ui.tap("取消VIP");
        Ui.tap("确定");
        Ui.waitForText("手机号：" + USER + "，昵称：小李，非VIP");

        // 我的开通历史 lists the grant with its dates; the cancellation is no grant.
        Ui.tap("返回");
        Ui.tap("我的开通历史");
        Ui.waitFor("the grant in the history", () -> Ui.shown().contains("开通后到期：" + expires));
        // Only the first ten characters of the formatted time are compared, so later characters,
        // which can differ between the grant and this check, are left out.
        assertTrue(Ui.shown(), Ui.shown().contains("开通时间：" + MainActivity.formatExpiry(StubServer.now()).substring(0, 10)));
        assertTrue(Ui.shown(), Ui.shown().contains("已显示1条开通记录。"));
    }

    @Test
    public void aTopUpStaysPendingUntilPaidThenItsCheckBooksThePoints() throws Exception {
        StubServer server = atAccountMenu();
        Ui.tapRow("管理中心");
        Ui.tap("AI积分管理");
        // A number nobody registered finds no account to top up.
        Ui.type(0, "13900139099");
        Ui.tap("查询用户");
        // Here an unknown number gives this message rather than the not-found text of 手机号查询.
        Ui.waitForText("账户信息不完整，请重新查询。");
        Ui.type(0, USER);
        Ui.tap("查询用户");
        Ui.waitFor("the user found", () -> Ui.find("昵称：小李", true) != null);
        Ui.tap("20元");
        Ui.tap("预览充值");
        Ui.waitForText("确认充值");
        // The same words also appear as the preview's title, so the button is targeted explicitly.
        Ui.tapButton("确认充值");
        Ui.waitFor("the order", () -> server.accounts.orders.size() == 1);
        JSONObject order = server.accounts.orders.values().iterator().next();
        AccountApi.User user = server.accounts.usersByPhone.get(USER);
        // Billing answers unpaid: the order waits and the wallet is untouched.
        Ui.waitFor("核对本次结果 enabled", () -> Ui.find("核对本次结果", false).isEnabled());
        Ui.tap("核对本次结果");
        Ui.waitForText("本次充值仍待核对，请稍后再核对，勿重复充值。");
        assertEquals(0, user.points);

        // Marks the stub's order as paid by its operation id; true means the stub knew the id.
        assertTrue(StubServer.markPaid(order.getString("operationId")));
        Ui.tap("核对本次结果");
        Ui.waitFor("已核实充值成功", () -> Ui.find("已核实充值成功。", true) != null);
        // 20 元 is 200.00 points (hundredths).
        assertEquals(20000, user.points);
    }

    @Test
    public void anAdminMovesAUsersVipToAnotherPhone() throws Exception {
        StubServer server = atAccountMenu();
        StubServer.addUser("13900139005", "小周", "secret3");
        StubServer.grantVip(USER, 30);
        Ui.tapRow("管理中心");
        Ui.tap("手机号查询");
        Ui.type(0, USER);
        Ui.tap("查询用户");
        Ui.waitFor("the user found", () -> Ui.find("昵称：小李，VIP到期：", true) != null);
        AccountApi.User from = server.accounts.usersByPhone.get(USER);
        AccountApi.User to = server.accounts.usersByPhone.get("13900139005");
        // The expiry is kept from before the transfer so the recipient's new expiry can be
        // compared with it.
        long expires = from.vipExpireAt;
        Ui.tap("VIP转移");
        Ui.type(0, "13900139005");
        Ui.tap("查询");
        Ui.waitFor("the recipient", () -> Ui.find("接收账号：小周（13900139005）", true) != null);
        Ui.tapButton("确认转移");
        Ui.waitFor("the confirmation", () -> Ui.find("转移到小周（13900139005）？", true) != null);
        Ui.tap("确认");
        Ui.waitForText("VIP转移成功");
        // The whole remaining time moved; the lookup shows the source without VIP.
        assertFalse(from.isVip());
        // A tolerance of 5 seconds allows for time passing during the move: an expiry of 1000 on
        // the source and 1003 on the recipient passes.
        assertTrue("moved " + to.vipExpireAt + " of " + expires, Math.abs(to.vipExpireAt - expires) <= 5);
        Ui.waitForText("手机号：" + USER + "，昵称：小李，非VIP");
    }
}
