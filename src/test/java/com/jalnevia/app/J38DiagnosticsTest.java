package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J38: the diagnostic log, its automatic upload, and activity reporting. */
@RunWith(RobolectricTestRunner.class)
public class J38DiagnosticsTest {
    static MainActivity signedIn() {
        StubServer.addUser(J04LoginTest.PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(J04LoginTest.PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + J04LoginTest.PHONE + "）");
        Ui.tap("返回主菜单");
        return (MainActivity) Ui.current;
    }

    /** The user leaves the app and comes back, once the upload's minute of waiting is over. */
    static void comeBackLater(MainActivity activity) {
        activity.nextDiagnosticTime = 0L;
        Ui.controller.pause().resume();
        Ui.idle(300);
    }

    @Test
    public void theLogIsUploadedWhileSwitchedOnAndNothingIsSentTwice() throws Exception {
        StubServer server = Ui.server();
        MainActivity activity = signedIn();
        Ui.tap("设置");
        Ui.tap("开启自动上传诊断日志");
        assertEquals("已开启自动上传诊断日志。", ShadowToast.getTextOfLatestToast());
        // The first return starts the upload session (its marker line goes into the log); what
        // the app logs after it is sent on a later return.
        comeBackLater(activity);
        MainActivity.logEvent(activity, "first_event", "a=1");
        comeBackLater(activity);
        Ui.waitFor("the upload", () -> StubServer.diagnostics().size() == 1);
        JSONObject first = StubServer.diagnostics().get(0);
        assertEquals(server.accounts.requireByPhone(J04LoginTest.PHONE).id, first.getLong("userId"));
        assertTrue(first.getString("body"), first.getString("body").contains(" first_event a=1\n"));
        assertFalse(first.getString("body").contains("diagnostic_auto_cursor"));
        Ui.waitFor("the upload to end", () -> !activity.diagnosticUploadRunning);

        MainActivity.logEvent(activity, "second_event", "b=2");
        comeBackLater(activity);
        Ui.waitFor("the second upload", () -> StubServer.diagnostics().size() == 2);
        String second = StubServer.diagnostics().get(1).getString("body");
        assertTrue(second, second.contains(" second_event b=2\n") && !second.contains("first_event"));
        Ui.waitFor("the upload to end", () -> !activity.diagnosticUploadRunning);

        // Switched off, nothing more is sent.
        Ui.tap("关闭自动上传诊断日志");
        MainActivity.logEvent(activity, "third_event", "c=3");
        comeBackLater(activity);
        Ui.idle(1000);
        assertEquals(2, StubServer.diagnostics().size());

        // Switched on again: what was logged while it was off stays on the phone; what comes after is sent.
        Ui.tap("开启自动上传诊断日志");
        comeBackLater(activity);
        MainActivity.logEvent(activity, "fourth_event", "d=4");
        comeBackLater(activity);
        Ui.waitFor("the third upload", () -> StubServer.diagnostics().size() == 3);
        String third = StubServer.diagnostics().get(2).getString("body");
        assertTrue(third, third.contains(" fourth_event d=4\n") && !third.contains("third_event"));
    }

    @Test
    public void theTimerPageReportsWhatTheUserIsDoing() throws Exception {
        StubServer server = Ui.server();
        signedIn();
        Ui.tap("时钟与计时");
        Ui.waitForText("好追时钟");
        AccountApi.User user = server.accounts.requireByPhone(J04LoginTest.PHONE);
        // Reports are gathered for 200 ms, then sent.
        Ui.waitFor("an activity report", () -> {
            Ui.pass(250);
            return user.activityItems != null;
        });
        JSONObject item = user.activityItems.getJSONObject(0);
        assertEquals("page", item.getString("kind"));
        assertEquals("好追时钟 · 计时", item.getString("label"));
        assertEquals("viewing", item.getString("state"));
        // Back to the menu: the page item goes, and the server hears that nothing is shown.
        Ui.current.onBackPressed();
        Ui.waitFor("the report without the page", () -> {
            Ui.pass(1100);
            return user.activityItems != null && user.activityItems.length() == 0;
        });
        assertEquals(null, ActivityReporter.pageContext);
    }

    @Test
    public void theDouDizhuTableIsReportedWhileInFront() throws Exception {
        StubServer server = J37UpdatesTest.overHttps();
        StubServer.addUser(J36DoudizhuTest.PHONE, "老张", "secret1");
        StubServer.grantVip(J36DoudizhuTest.PHONE, 30);
        DoudizhuUnityActivity table = J36DoudizhuTest.openTable();
        table.onTableReady();
        AccountApi.User user = server.accounts.requireByPhone(J36DoudizhuTest.PHONE);
        // The reporter keeps its last send times from an earlier test, whose clock ran on: steps
        // of a second let its wait pass soon.
        Ui.waitFor("the game's report", () -> {
            Ui.pass(1100);
            return user.activityItems != null && user.activityItems.length() == 1;
        });
        JSONObject item = user.activityItems.getJSONObject(0);
        assertEquals("game", item.getString("kind"));
        assertEquals("斗地主", item.getString("label"));
        assertEquals("playing", item.getString("state"));
        // The game leaves the table: the server hears that nothing is shown.
        table.leaveTable();
        Ui.waitFor("the report without the game", () -> {
            Ui.pass(1100);
            return user.activityItems.length() == 0;
        });
    }
}
