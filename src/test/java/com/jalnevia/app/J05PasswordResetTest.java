/*
 * Robolectric tests that drive the app's password reset through the Ui helper against a stub
 * server. Each test seeds one user, starts on the account page and opens the reset form with a
 * phone already typed into field 0. The first test finishes a reset with the SMS code the stub
 * recorded, then checks that the old password is refused and the new one logs in. The second test
 * checks that an unregistered phone and a wrong code are each refused with the server's own
 * message, and that the old password still works afterwards.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J05PasswordResetTest {
    /**
     * Reuses the login test's number, so both files act on the same seeded account.
     */
    static final String PHONE = J04LoginTest.PHONE;

    /** 登录 -> 忘记密码: the 找回密码 form (phone, code, new password twice). */
    static void openResetForm(String phone) {
        Ui.tap("登录");
        Ui.tap("忘记密码");
        // The form opens a moment after the tap.
        Ui.pass(200);
        Ui.waitForText("找回密码");
        // Field 0 is the phone; the tests then fill field 1 with the code and fields 2 and 3 with
        // the new password twice.
        Ui.type(0, phone);
    }

    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void resetsThePasswordWithTheSmsCodeAndLogsInWithIt() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        openResetForm(PHONE);
        Ui.tap("发送验证码");
        // The countdown text shows the send succeeded, so the stub has a code to hand out on the
        // next line.
        Ui.waitForText("60秒后可重新发送");
        String code = StubServer.lastSmsCode(PHONE);
        Ui.type(1, code);
        Ui.type(2, "newpass2");
        Ui.type(3, "newpass2");
        Ui.tap("确定");
        Ui.waitForText("密码已经找回，请妥善保管你的密码。");
        Ui.tap("确认");
        // Back in the login form: the phone is filled in, the password is the user's to type.
        Ui.waitForText("记住密码");
        assertNotNull(Ui.shown(), Ui.find(PHONE, false));
        Ui.type(1, "secret1");
        Ui.tap("登录");
        // The old password no longer matches after the reset.
        Ui.waitForText("手机号或密码错误。");
        Ui.tap("重新登录");
        Ui.waitForText("记住密码");
        Ui.type(0, PHONE);
        Ui.type(1, "newpass2");
        Ui.tap("登录");
        Ui.waitForText("账号：老王（" + PHONE + "）");
        // Entries in the request log read as method, path and status, so this checks that the
        // reset call itself got a 200.
        assertTrue(StubServer.requestLog().toString().contains("POST /app_api/public/index.php/api/password-reset 200"));
    }

    @Test
    public void anUnknownPhoneAndAWrongCodeAreRefusedWithTheServersMessage() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        openResetForm("13700137000");
        Ui.tap("发送验证码");
        Ui.waitForText("发送验证码失败");
        assertNotNull(Ui.shown(), Ui.find("该手机号尚未注册。", false));
        Ui.tap("确定");
        // No code was sent to the unknown number, so the stub holds none for it.
        assertNull(StubServer.lastSmsCode("13700137000"));

        Ui.type(0, PHONE);
        Ui.tap("发送验证码");
        Ui.waitForText("60秒后可重新发送");
        String code = StubServer.lastSmsCode(PHONE);
        // Picks a code that differs from the real one: if the stub sent "000000", "111111" is
        // typed; otherwise "000000".
        Ui.type(1, code.equals("000000") ? "111111" : "000000");
        Ui.type(2, "newpass2");
        Ui.type(3, "newpass2");
        Ui.tap("确定");
        Ui.waitForText("找回密码失败");
        assertNotNull(Ui.shown(), Ui.find("验证码错误或已失效。", false));
        // The old password still opens the account.
        Ui.tap("确定");
        Ui.tap("取消");
        Ui.type(0, PHONE);
        Ui.type(1, "secret1");
        Ui.tap("登录");
        Ui.waitForText("账号：老王（" + PHONE + "）");
        // The refused reset opened no session, so only the password login's session exists.
        assertEquals(1, server.accounts.sessions.size());
    }
}
