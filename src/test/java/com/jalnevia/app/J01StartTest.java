package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalnevia.stub.StubServer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the start, its user agreement, the server's startup notice and announcements, the main menu. */
@RunWith(RobolectricTestRunner.class)
public class J01StartTest {
    static final String AGREE = "我已阅读并同意以上用户协议";

    @Test
    public void agreementThenNoticeAndAnnouncementsThenMenuAndAgreementIsRemembered() throws Exception {
        Ui.server();
        StubServer.setStartupNotice("服务通知", "今晚十点维护一小时。");
        StubServer.announce("新功能上线", "听歌识曲已可用。");
        Ui.launch();
        // The agreement the server configures (GET /api/support/contacts).
        Ui.waitForText("欢迎使用本应用。使用本应用即表示你同意遵守本协议。");
        // 确定 counts only with the box ticked.
        Ui.tap("确定");
        assertNotNull(Ui.shown(), Ui.find(AGREE, false));
        Ui.check(AGREE);
        Ui.tap("确定");
        // After it: the startup notice and the announcement board with what is new.
        Ui.waitForText("今晚十点维护一小时。");
        Ui.tap("确定");
        // Choosing an announcement reads it again and shows its text.
        Ui.tapRow("新功能上线");
        Ui.waitForText("听歌识曲已可用。");
        Ui.tap("返回");
        Ui.tap("返回");
        Ui.waitForText("设置");
        for (String[] section : MainActivity.MENU) assertNotNull(Ui.shown(), Ui.find(section[0], false));
        assertNull(Ui.find(AGREE, false));
        List<String> log = StubServer.requestLog();
        assertTrue(log.toString(), log.contains("GET /app_api/public/index.php/api/startup-unavailable-message 200"));

        // The next start remembers the consent, and the board opens only for news.
        Ui.launch();
        Ui.waitForText("今晚十点维护一小时。");
        Ui.tap("确定");
        Ui.idle(500);
        assertNull(Ui.shown(), Ui.find(AGREE, false));
        assertNull(Ui.shown(), Ui.find("新功能上线", false));
        assertNotNull(Ui.shown(), Ui.find("我的账号", false));
    }

    @Test
    public void theBoardOpensAgainForNewsAndAWithdrawnNoticeIsForgotten() throws Exception {
        Ui.server();
        StubServer.setStartupNotice("服务通知", "今晚十点维护一小时。");
        StubServer.announce("新功能上线", "听歌识曲已可用。");
        MainActivity activity = Ui.launch();
        Ui.check(AGREE);
        Ui.tap("确定");
        Ui.waitForText("今晚十点维护一小时。");
        Ui.tap("确定");
        assertEquals("今晚十点维护一小时。", activity.getSharedPreferences("jalnevia_settings", 0).getString("startup_unavailable_message_v1", ""));

        // A newer announcement opens the board at the next start; the withdrawn notice is not shown and is forgotten.
        StubServer.announce("版本更新", "修复了若干问题。");
        StubServer.setStartupNotice(null, null);
        activity = Ui.launch();
        Ui.waitForText("1. 版本更新");
        assertNull(Ui.shown(), Ui.find("今晚十点维护一小时。", false));
        Ui.waitFor("the stored notice to be cleared", () -> !Ui.current.getSharedPreferences("jalnevia_settings", 0)
                .contains("startup_unavailable_message_v1"));
    }

    @Test
    public void decliningTheAgreementExitsAndAsksAgainNextStart() throws Exception {
        Ui.server();
        MainActivity activity = Ui.launch();
        Ui.tap("不同意并退出");
        assertTrue(activity.isFinishing());
        Ui.launch();
        Ui.waitForText(AGREE);
    }

    @Test
    public void anAgreementThatCannotBeReadOffersRetry() throws Exception {
        StubServer server = StubServer.start();
        // Nothing answers at first: the agreement cannot be read.
        System.setProperty(Nat64MirrorUtils.SERVER_PROPERTY, "http://127.0.0.1:9");
        MainActivity activity = Ui.launch();
        Ui.waitForText("读取用户协议失败");
        System.setProperty(Nat64MirrorUtils.SERVER_PROPERTY, server.baseUrl);
        Ui.tap("重试");
        Ui.check(AGREE);
        Ui.tap("确定");
        Ui.waitForText("我的账号");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachMenuEntryOpensItsSection() throws Exception {
        Ui.server();
        StubServer.addUser(J04LoginTest.PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(J04LoginTest.PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + J04LoginTest.PHONE + "）");
        MainActivity activity = (MainActivity) Ui.current;
        // What each section shows first (a page, a dialog over the menu, or its own activity).
        String[][] opens = {
                {"音乐", "音乐搜索"}, {"视频", "我看的"}, {"直播", "直播"}, {"电台", "广播"}, {"小说", "番茄小说"},
                {"时钟与计时", "好追时钟"}, {"AI 聊天", "AI聊天会话"}, {"AI 音频", "AI音频生成"},
                {"消息", "消息"}, {"声音巴士", "登录声音巴士"},
                {"直链工具", "上传文件"}, {"听歌识曲", "SongRecognitionActivity"}, {"中国象棋", "中国象棋资源准备"},
                {"斗地主", "斗地主资源准备"}, {"我的账号", "账号：老王（" + J04LoginTest.PHONE + "）"}, {"设置", "深色模式"},
        };
        assertEquals(MainActivity.MENU.length, opens.length);
        for (int i = 0; i < opens.length; i++) {
            assertEquals(opens[i][0], MainActivity.MENU[i][0]);
            activity.returnToMainMenu();
            Ui.tap(opens[i][0]);
            if (opens[i][1].endsWith("Activity")) {
                android.content.Intent started = shadowOf(activity).getNextStartedActivity();
                assertNotNull(opens[i][0], started);
                assertEquals(opens[i][1], started.getComponent().getShortClassName().substring(1));
                continue;
            }
            Ui.waitFor(opens[i][0] + " to open", () -> !activity.isMainMenuShown() || activity.dialogStack.top() != null);
            Ui.waitForText(opens[i][1]);
            while (activity.dialogStack.top() != null) activity.dialogStack.top().dismiss();
        }
    }
}
