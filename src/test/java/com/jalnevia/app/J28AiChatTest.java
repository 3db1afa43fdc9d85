/*
 * Robolectric tests that drive the AI chat screens against a stub server and then check the stub's
 * conversation records directly. atConversationList registers a user, signs in through the account
 * page and opens the conversation list. It returns the server so each test can read server.chat
 * after acting on the screen. The tests create a conversation, send free and paid messages, clear,
 * delete and rename it, and assert both the shown text and the stored state. signOut runs after
 * every test.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;

import com.jalnevia.stub.ChatApi;
import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J28AiChatTest {
    /**
     * One number is used for the account created in setup and for the VIP and points grants in the
     * paid test.
     */
    static final String PHONE = "13900139004";

    /** Signed in, on the main menu's AI 聊天 conversation list. */
    static StubServer atConversationList() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小赵", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：小赵（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("AI 聊天");
        Ui.waitForText("AI聊天会话");
        // 新建会话 is enabled once the list has been read.
        Ui.waitFor("新建会话 enabled", () -> Ui.find("新建会话", false).isEnabled());
        return server;
    }

    /** Waits for a text the screen shows, list rows included. */
    static void waitForShown(String text) {
        // The text only has to occur somewhere in the shown text, so part of a longer row or
        // message line matches.
        Ui.waitFor("\"" + text + "\"", () -> Ui.shown().contains(text));
    }

    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void createsAConversationAndChatsButPaidModelsWaitForPayment() throws Exception {
        StubServer server = atConversationList();
        Ui.tap("新建会话");
        Ui.waitForText("创建");
        Ui.type(0, "天气问题");
        Ui.tap("创建");
        waitForShown("你好，请问有什么需要帮助？");
        Ui.type(0, "今天天气怎么样");
        Ui.tap("发送");
        // The stub's reply names the model and counts the question: "今天天气怎么样" is 7 characters, so
        // it says 共7个字.
        waitForShown("（glm-4-flash）你的问题是“今天天气怎么样”，共7个字。我已经记下了。");
        waitForShown("我：今天天气怎么样");
        // Each test creates one conversation, so the first value in the map is the one just made.
        ChatApi.Conversation conversation = server.chat.conversations.values().iterator().next();
        assertEquals("天气问题", conversation.title);
        // One exchange leaves one item; the same count after the refused paid send proves nothing
        // was added.
        assertEquals(1, conversation.items.size());

        // A paid model: a user without VIP is not charged and nothing is sent.
        Ui.tap("模型：glm-4-flash");
        Ui.tapRow("豆包 Pro（收费）");
        Ui.waitForText("模型：豆包 Pro（收费）");
        Ui.type(0, "再问一次");
        Ui.tap("发送");
        Ui.waitForText("付费发送需要有效VIP；原请求仍可核对。");
        assertEquals(1, conversation.items.size());
        // No paid chat recorded means the user was neither charged nor sent to the paid model.
        assertEquals(0, server.chat.paidChats.size());
    }

    @Test
    public void aMemberWithPointsGetsAQuoteThenThePaidAnswer() throws Exception {
        StubServer server = atConversationList();
        // The 30 days of VIP allow the paid send, and the 1000 points are the balance the charge
        // is checked against below.
        StubServer.grantVip(PHONE, 30);
        StubServer.addPoints(PHONE, 1000);
        Ui.tap("新建会话");
        Ui.waitForText("创建");
        Ui.type(0, "付费问题");
        Ui.tap("创建");
        waitForShown("你好，请问有什么需要帮助？");
        ChatApi.Conversation conversation = server.chat.conversations.values().iterator().next();
        Ui.tap("模型：glm-4-flash");
        Ui.tapRow("豆包 Pro（收费）");
        Ui.waitForText("模型：豆包 Pro（收费）");
        Ui.type(0, "付费的一问");
        Ui.tap("发送");
        // catalog, then the quote (its recovery kept first), then the confirmed send.
        String answer = "（doubao-seed-2-1-pro-260628）你的问题是“付费的一问”，共5个字。我已经记下了。";
        waitForShown(answer);
        assertEquals(1, server.chat.paidChats.size());
        // The quote is used up by the confirmed send, so none is left over.
        assertEquals(0, server.chat.paidQuotes.size());
        assertEquals(1, conversation.items.size());
        // Charged once from the wallet, at the quoted price (the model, plus 联网搜索 when on).
        org.json.JSONObject paid = server.chat.paidChats.values().iterator().next();
        // The price is the model's units, plus the search units only when the stored request has
        // search set. For example, with search off the expected balance is 1000 minus
        // PAID_CHAT_UNITS.
        long price = ChatApi.PAID_CHAT_UNITS + (paid.optBoolean("search") ? ChatApi.PAID_SEARCH_UNITS : 0);
        assertEquals(1000 - price, server.accounts.requireByPhone(PHONE).points);
    }

    @Test
    public void clearsAConversationThenDeletesItFromTheList() throws Exception {
        StubServer server = atConversationList();
        Ui.tap("新建会话");
        Ui.waitForText("创建");
        Ui.type(0, "要删的会话");
        Ui.tap("创建");
        waitForShown("你好，请问有什么需要帮助？");
        Ui.type(0, "第一句");
        Ui.tap("发送");
        waitForShown("我：第一句");
        ChatApi.Conversation conversation = server.chat.conversations.values().iterator().next();
        assertEquals(1, conversation.items.size());

        Ui.tap("清空会话");
        Ui.tap("清空");
        // The server is checked before the page, so a page that merely hides the line cannot pass
        // for a real clear.
        Ui.waitFor("the server's messages cleared", () -> conversation.items.isEmpty());
        Ui.waitFor("the page cleared", () -> !Ui.shown().contains("我：第一句"));

        // Back to the list; a long press offers 删除会话.
        Ui.current.onBackPressed();
        Ui.waitForText("AI聊天会话");
        Ui.longPressRow("要删的会话");
        Ui.tapRow("删除会话");
        Ui.tap("删除");
        // Both the stub's map and the list row must go; an empty map confirms the delete reached
        // the server.
        Ui.waitFor("the server's conversation gone", () -> server.chat.conversations.isEmpty());
        Ui.waitFor("the row gone", () -> !Ui.shown().contains("要删的会话"));
    }

    @Test
    public void renamesAConversationFromTheListAndRefusesAnEmptyName() throws Exception {
        StubServer server = atConversationList();
        Ui.tap("新建会话");
        Ui.waitForText("创建");
        Ui.type(0, "旧的名字");
        Ui.tap("创建");
        waitForShown("你好，请问有什么需要帮助？");
        ChatApi.Conversation conversation = server.chat.conversations.values().iterator().next();
        Ui.current.onBackPressed();
        Ui.waitForText("AI聊天会话");

        // A long press offers 重命名会话; the field holds the current name.
        Ui.longPressRow("旧的名字");
        Ui.tapRow("重命名会话");
        Ui.waitForText("旧的名字");
        // An empty name is refused and the dialog stays open for another try.
        Ui.type(0, "");
        Ui.tapButton("确定");
        Ui.waitForText("重命名会话");
        // The stored title is unchanged, proving the empty name never reached the server.
        assertEquals("旧的名字", conversation.title);

        Ui.type(0, "新的名字");
        Ui.tapButton("确定");
        // The new name must reach the stub and replace the old one in the list.
        Ui.waitFor("the server's conversation renamed", () -> "新的名字".equals(conversation.title));
        Ui.waitFor("the row renamed", () -> Ui.shown().contains("新的名字") && !Ui.shown().contains("旧的名字"));
    }
}
