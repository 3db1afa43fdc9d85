/*
 * Registration tests drive the account page through the 注册账号 form against the stub server. The
 * happy path sends an SMS code, reads that code back from the stub, registers and hands over to
 * login. Two further tests check that the form stays open after the server refuses it, and that
 * local checks fail before any request is sent. The static helpers are shared: startAtAccountPage
 * must run first, then openRegisterForm, then fillAndSubmit, because each expects the screen the
 * one before it left.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J03RegisterTest {
    /** From the account page: 注册账号, the form filled as its fields come (code from the SMS the stub recorded). */
    static void openRegisterForm(String phone) {
        Ui.tap("注册账号");
        Ui.waitForText("发送验证码");
        // Ui.type addresses the form's edit fields by position: 0 nickname, 1 password, 2 password
        // again, 3 phone, 4 code.
        Ui.type(3, phone);
    }

    /**
     * Needs openRegisterForm to have run first; the same password goes into fields 1 and 2 so the
     * match check passes.
     */
    static void fillAndSubmit(String nickname, String password, String code, String gender) {
        Ui.type(0, nickname);
        Ui.type(1, password);
        Ui.type(2, password);
        Ui.type(4, code);
        Ui.choose(gender);
        Ui.tap("注册");
    }

    /**
     * The agreement has to be accepted before the menu is reachable, so every test starts here.
     */
    static void startAtAccountPage() {
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("我的账号");
        Ui.waitForText("尚未登录。登录后可同步歌单、收藏和播放记录。");
    }

    @Test
    public void registersWithSmsCodeThenOffersLogin() throws Exception {
        StubServer server = Ui.server();
        startAtAccountPage();
        openRegisterForm("13800138000");
        Ui.tap("发送验证码");
        Ui.waitForText("60秒后可重新发送");
        // The code only exists after 发送验证码 reached the stub, which the 60-second countdown text
        // confirms.
        String code = StubServer.lastSmsCode("13800138000");
        assertNotNull(code);
        fillAndSubmit("小明", "secret1", code, "女性");
        Ui.waitForText("注册成功");
        assertNotNull(Ui.shown(), Ui.find("账号注册成功。\n请使用手机号和密码登录。", false));
        AccountApi.User user = server.accounts.requireByPhone("13800138000");
        assertEquals("小明", user.nickname);
        assertEquals("female", user.gender);
        // 去登录 opens the login form with the new phone filled in.
        Ui.tap("去登录");
        Ui.waitForText("记住密码");
        assertNotNull(Ui.shown(), Ui.find("13800138000", false));
    }

    @Test
    public void wrongCodeAndTakenPhoneAreRefusedWithTheServersMessage() throws Exception {
        Ui.server();
        StubServer.addUser("13900139000", "老王", "secret1");
        startAtAccountPage();
        openRegisterForm("13800138000");
        Ui.tap("发送验证码");
        Ui.waitForText("60秒后可重新发送");
        String code = StubServer.lastSmsCode("13800138000");
        // Any six digits other than the sent code will do; if the stub sent 000000, 111111 is used
        // instead.
        String wrong = code.equals("000000") ? "111111" : "000000";
        fillAndSubmit("小明", "secret1", wrong, "男性");
        Ui.waitForText("注册失败");
        assertNotNull(Ui.shown(), Ui.find("验证码错误或已失效。", false));
        Ui.tap("确定");
        // The form stays for a correction; 注册 is usable again.
        assertTrue(Ui.find("注册", false).isEnabled());
        // A phone that already has an account gets no code, and cannot register.
        Ui.type(3, "13900139000");
        Ui.type(4, code);
        Ui.tap("注册");
        Ui.waitForText("该手机号已注册，请直接登录。");
        // Registration for a taken phone is refused, and no SMS is ever recorded for that number.
        assertEquals(null, StubServer.lastSmsCode("13900139000"));
        assertEquals("老王", StubServer.current.accounts.requireByPhone("13900139000").nickname);
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() throws Exception {
        Ui.server();
        startAtAccountPage();
        openRegisterForm("13800138000");
        // No gender chosen: that is said first.
        Ui.type(0, "小明");
        Ui.type(1, "secret1");
        Ui.type(2, "secret1");
        Ui.type(4, "123456");
        // The local checks report one problem at a time, in this order: gender, password mismatch,
        // code length (five digits here).
        Ui.tap("注册");
        Ui.waitForText("请选择性别：男性、女性或保密。");
        Ui.tap("确定");
        Ui.choose("保密");
        Ui.type(2, "secret2");
        Ui.tap("注册");
        Ui.waitForText("两次输入的密码不一致。");
        Ui.tap("确定");
        Ui.type(2, "secret1");
        Ui.type(4, "12345");
        Ui.tap("注册");
        Ui.waitForText("请输入 6 位验证码。");
        // None of the three refusals reached the server.
        assertTrue(StubServer.requestLog().stream().noneMatch(r -> r.contains("/api/register")));
    }
}
