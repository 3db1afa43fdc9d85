package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J31VoiceBusAccountTest {
    /** 声音巴士 from the main menu, signed in with a vbus.cc account through its login dialog. */
    static void openSignedIn(String username, String password) {
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("声音巴士");
        Ui.waitForText("未登录声音巴士账号");
        Ui.tap("登录声音巴士");
        Ui.type(0, username);
        Ui.type(1, password);
        Ui.tap("登录");
        Ui.waitForText("个人资料");
    }

    @Test
    public void logsInShowsProfileAndLogsOut() throws Exception {
        Ui.server();
        String uid = StubServer.addVbusUser("listener01", "pass1234");
        openSignedIn("listener01", "pass1234");
        assertTrue(StubServer.requestLog().toString().contains("/api/v1/user/login 200"));
        Ui.tap("个人资料");
        Ui.waitFor("the profile", () -> Ui.shown().contains("UID：" + uid) && Ui.shown().contains("专辑数量：0"));
        // The next section's status line is read as its own text, not as the profile.
        Ui.tap("我的专辑");
        Ui.waitForText("我的专辑，第 1 页，没有内容");
        assertEquals("我的专辑，第 1 页，没有内容", String.valueOf(((MainActivity) Ui.current).statusView.getContentDescription()));
        assertFalse(Ui.shown().contains("UID："));

        Ui.tap("退出登录");
        Ui.tap("退出");
        Ui.waitForText("登录声音巴士");
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsSaved() throws Exception {
        Ui.server();
        StubServer.addVbusUser("listener02", "pass1234");
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("声音巴士");
        Ui.tap("登录声音巴士");
        Ui.type(0, "listener02");
        Ui.type(1, "wrong99");
        Ui.tap("登录");
        Ui.waitFor("the refusal", () -> "声音巴士账号或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The page's status line under the dialog tells it too, in its text and its description alike.
        MainActivity activity = (MainActivity) Ui.current;
        assertEquals("声音巴士账号或密码错误", activity.statusView.getText().toString());
        assertEquals("声音巴士账号或密码错误", String.valueOf(activity.statusView.getContentDescription()));
        // The dialog stays for another try, and the page still has no account.
        Ui.waitForText("登录声音巴士");
        assertTrue(Ui.find("登录", false).isEnabled());
        assertNull(((MainActivity) Ui.current).currentVoiceAccount());
        // The right password in the same dialog signs in.
        Ui.type(1, "pass1234");
        Ui.tap("登录");
        Ui.waitForText("个人资料");
        assertEquals("listener02", ((MainActivity) Ui.current).currentVoiceAccount().username);
    }
}
