/*
 * Tests for the support messages page. openMessages registers a user, signs in through the login
 * form and opens 消息, whose history starts empty. The first test sends a question, gets the stub's
 * reply without a tap, and follows the stub's stored list: index 0 is the question, 1 the reply, 2
 * the second question. The second test checks that blank and overlong inputs are refused on the
 * phone without any message POST.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J30SupportChatTest {
    static final String PHONE = "13700137000";

    /** The messages page of a signed-in user, reached from the main menu. */
    static void openMessages() {
        // The user exists in the stub before the app starts, so the login below can succeed.
        StubServer.addUser(PHONE, "小李", "secret1");
        Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("我的账号");
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        Ui.type(0, PHONE);
        Ui.type(1, "secret1");
        Ui.tap("登录");
        Ui.waitForText("账号：小李（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("消息");
        Ui.waitForText("暂无消息，可在下方输入后发送。");
    }

    @Test
    public void sendsToSupportAndTheReplyArrivesByLongPollMarkedRead() throws Exception {
        StubServer server = Ui.server();
        openMessages();
        Ui.type(0, "你好，会员怎么开通？");
        Ui.tap("发送");
        Ui.waitFor("the message on the page", () -> Ui.find("：你好，会员怎么开通？", true) != null);
        long userId = server.accounts.requireByPhone(PHONE).id;
        // This is the stub's own list, so later waits see the reply and the second question
        // appended to it.
        List<JSONObject> stored = server.chat.support.get(userId);
        assertEquals("你好，会员怎么开通？", stored.get(0).getString("content"));

        // The page waits on chat/wait: support's answer shows without a tap, and is marked
        // delivered and read while the page is in front.
        StubServer.supportReply(PHONE, "您好，请在我的账号里开通。");
        Ui.waitFor("the reply on the page", () -> Ui.find("：您好，请在我的账号里开通。", true) != null);
        // Both flags are required: the reply must count as delivered and as read while the page is
        // in front.
        Ui.waitFor("the reply marked read", () -> stored.get(1).optBoolean("read") && stored.get(1).optBoolean("delivered"));
        // The request log proves the reply came through the chat/wait call rather than a manual
        // refresh.
        assertTrue(StubServer.requestLog().toString().contains("/api/chat/wait"));

        // A second question goes out below the answer.
        Ui.type(0, "开通后多久生效？");
        Ui.tap("发送");
        Ui.waitFor("the second message on the page", () -> Ui.find("：开通后多久生效？", true) != null);
        Ui.waitFor("the second message stored", () -> stored.size() == 3 && "开通后多久生效？".equals(stored.get(2).optString("content")));
    }

    /** What the page says (its status line, spoken as a toast too). */
    static void waitForNotice(String text) {
        // Either a view with the text or the latest toast satisfies the wait, since the notice is
        // shown both ways.
        Ui.waitFor("\"" + text + "\"", () -> Ui.find(text, false) != null
                || text.equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void blankAndOverlongMessagesAreNotSent() throws Exception {
        StubServer server = Ui.server();
        openMessages();
        Ui.type(0, "   ");
        Ui.tap("发送");
        waitForNotice("请输入消息内容。");
        StringBuilder longText = new StringBuilder();
        // 2001 characters is one past the 2000 limit the notice states.
        for (int i = 0; i < 2001; i++) longText.append('字');
        Ui.type(0, longText.toString());
        Ui.tap("发送");
        waitForNotice("消息不能超过 2000 个字。");
        // The pause gives any stray send time to be logged before the log is checked.
        Ui.idle(300);
        assertTrue(StubServer.requestLog().toString(), !StubServer.requestLog().toString().contains("POST /app_api/public/index.php/api/chat/messages"));
        List<JSONObject> stored = server.chat.support.get(server.accounts.requireByPhone(PHONE).id);
        // A null list is accepted because with nothing ever sent the stub may hold no list for the
        // user.
        assertTrue(stored == null || stored.isEmpty());
    }
}
