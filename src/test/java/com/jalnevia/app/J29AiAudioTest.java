package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class J29AiAudioTest {
    static final String PHONE = "13900139029";
    static final String SHORT = "今天天气很好，适合出门散步。";
    /** 112 characters: 28 seconds, 280 points, more than the 240 a submission reserves. */
    static final String LONG = "春风又绿江南岸，明月何时照我还。".repeat(7);

    @After
    public void signOut() {
        Ui.signOut();
    }

    /** The record of the stub whose prompt starts so (the app made its request id). */
    static JSONObject record(StubServer server, String title) {
        for (JSONObject r : server.chat.audio.values()) {
            if (title.startsWith(r.optString("title"))) return r;
        }
        return null;
    }

    static void submitAndWait(String text, String finished) {
        Ui.type(0, text);
        Ui.tap("提交生成");
        Ui.waitForText("正在生成，请稍候查询。");
        // The page polls the pending request every 4 s until the server has finished it.
        Ui.waitWithClock("\"" + finished + "\"", () -> Ui.shown().contains(finished));
        Ui.waitFor("提交生成 enabled", () -> Ui.find("提交生成", false).isEnabled());
    }

    /** 查询结果 reads the records again; its buttons are usable again once the answer is in. */
    static void query(String expected) {
        Ui.tap("查询结果");
        Ui.waitFor("\"" + expected + "\" after the query",
                () -> Ui.find("查询结果", false).isEnabled() && Ui.shown().contains(expected));
    }

    @Test
    public void generatesTwoTextsButTheUnpaidOneStaysUnplayableThenDeletesOne() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小音", "secret1");
        StubServer.addPoints(PHONE, 60000);
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：小音（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("AI 音频");
        Ui.waitForText("AI音频生成");
        Ui.waitForText("暂无生成记录。");

        // An empty prompt is refused on the phone; nothing reaches the server.
        Ui.tap("提交生成");
        Ui.waitForText("请输入1到3000字的提示词。");
        assertTrue(server.chat.audio.isEmpty());

        // A short text fits the 240 points reserved: completed and charged 30 points.
        submitAndWait(SHORT, SHORT + "；生成完成。 时长3秒，总费用30积分。");
        // The first result, picked as a reference audio (request 7304), goes with the next one.
        byte[] reference = server.chat.audioBytes.get(record(server, SHORT).getString("requestId"));
        Ui.tap("添加参考音频");
        ShadowActivity shadow = shadowOf((Activity) Ui.current);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("参考.wav", reference)));
        Ui.waitForText("已添加参考音频，提交前服务器会检查实际格式和时长。");
        Ui.waitFor("the reference counted", () -> Ui.shown().contains("参考音频：1条"));
        // A long one costs more than the reservation: it waits for the rest to be paid.
        submitAndWait(LONG, "需补款40积分后领取。 时长28秒，总费用280积分。");
        assertEquals("completed", record(server, SHORT).getString("state"));
        assertEquals("awaiting_payment", record(server, LONG).getString("state"));
        JSONArray sent = server.chat.audioRequests.get(record(server, LONG).getString("requestId")).getJSONArray("references");
        assertEquals(1, sent.length());
        assertArrayEquals(reference, Base64.getDecoder().decode(sent.getString(0)));

        query("已读取 2 条生成记录。");

        // The unpaid record does not play; 补款领取 is answered unpaid, so it still does not.
        Ui.tapRow("春风又绿江南岸");
        Ui.waitForText("请先等待生成完成或补款领取。");
        Ui.tap("补款领取");
        Ui.waitFor("the unpaid answer", () -> Ui.shown().contains("补款未完成，请联系客服充值后再领取。"));
        assertEquals("awaiting_payment", record(server, LONG).getString("state"));
        Ui.tapRow("春风又绿江南岸");
        Ui.waitForText("请先等待生成完成或补款领取。");

        // The completed one's audio comes down whole into the page's cache.
        Ui.longPressRow(SHORT);
        Ui.tapRow("下载音频");
        Ui.waitFor("the saved audio", () -> Ui.shown().contains("音频已保存："));
        String requestId = record(server, SHORT).getString("requestId");
        String saved = ((android.widget.TextView) Ui.find("音频已保存：", true)).getText().toString();
        File cached = new File(saved.substring("音频已保存：".length()));
        assertTrue(cached.getName().endsWith(requestId + ".wav"));
        assertArrayEquals(server.chat.audioBytes.get(requestId), Files.readAllBytes(cached.toPath()));

        // Deleting it removes the server's record, the row and the cached file.
        Ui.longPressRow(SHORT);
        Ui.tapRow("删除音频");
        Ui.waitForText("音频已删除。");
        assertNull(record(server, SHORT));
        assertFalse(cached.exists());
        Ui.waitFor("the row gone", () -> !Ui.shown().contains(SHORT + "；"));
        query("已读取 1 条生成记录。");
        // Fewer than a page: there is nothing older to read.
        assertFalse(Ui.find("更早记录", false).isEnabled());
    }

    /** 更早记录 puts the older page below the newest one; once nothing is older it is disabled. */
    @Test
    public void olderRecordsComeBelowTheNewestUntilNoneAreLeft() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小音", "secret1");
        long user = server.accounts.usersByPhone.get(PHONE).id;
        for (int i = 1; i <= 23; i++) {
            JSONObject r = new JSONObject().put("requestId", "narration-record-" + i).put("userId", user)
                    .put("title", "第" + i + "段旁白").put("sequence", ++server.chat.audioSequence)
                    .put("state", "failed").put("message", "生成失败。");
            server.chat.audio.put(r.getString("requestId"), r);
        }
        MainActivity activity = Ui.startSignedIn(PHONE, "secret1");
        Ui.tap("AI 音频");
        Ui.waitForText("已读取 20 条生成记录。");
        Ui.tap("更早记录");
        Ui.waitFor("the older page", () -> Ui.shown().contains("已读取 23 条生成记录。") && Ui.find("查询结果", false).isEnabled());
        assertFalse(Ui.find("更早记录", false).isEnabled());
        java.util.List<String> rows = ((AudioTaskController) activity.currentPanel).historyItems;
        for (int i = 0; i < 23; i++) assertEquals("第" + (23 - i) + "段旁白；生成失败。", rows.get(i));
    }
}
