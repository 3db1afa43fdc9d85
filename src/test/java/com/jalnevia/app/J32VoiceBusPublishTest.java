package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.VbusApi;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J32VoiceBusPublishTest {
    static JSONObject only(java.util.Map<String, JSONObject> items, VbusApi vbus) {
        synchronized (vbus) {
            return items.size() == 1 ? items.values().iterator().next() : null;
        }
    }

    @Test
    public void createsAnAlbumThenPublishesAProgramWithUploadedAudioIntoIt() throws Exception {
        StubServer server = Ui.server();
        StubServer.addVbusUser("host03", "pass5678");
        J31VoiceBusAccountTest.openSignedIn("host03", "pass5678");
        Ui.tap("新建专辑");
        Ui.waitForText("保存");
        Ui.type(0, "睡前故事");
        Ui.type(1, "轻声慢读");
        Ui.tap("保存");
        Ui.waitFor("the album on vbus.cc", () -> only(server.vbus.albums, server.vbus) != null);
        assertEquals("睡前故事", only(server.vbus.albums, server.vbus).optString("album_name"));
        Ui.tap("我的专辑");
        Ui.waitFor("the album listed", () -> Ui.shown().contains("1. 睡前故事"));

        // 发布节目: the only album is chosen; the audio comes from the document picker (7301).
        Ui.tap("发布节目");
        Ui.waitForText("所属专辑：睡前故事");
        Ui.type(0, "第一夜");
        Ui.type(1, "小狐狸回家");
        // 发布 before any audio is chosen: the form says what is missing and nothing is sent.
        Ui.tap("发布");
        Ui.waitFor("the missing audio", () -> "请选择本地音频文件或填写第三方播放地址".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.vbus.programs.isEmpty());
        Ui.tap("选择音频");
        ShadowActivity.IntentForResult pick = shadowOf((Activity) Ui.current).getNextStartedActivityForResult();
        assertEquals(7301, pick.requestCode);
        byte[] audio = StubServer.bytes("第一夜的录音", 4096);
        shadowOf((Activity) Ui.current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("第一夜.mp3", audio)));
        Ui.idle(300);
        Ui.tap("发布");
        Ui.waitFor("the program on vbus.cc", () -> only(server.vbus.programs, server.vbus) != null);
        JSONObject program = only(server.vbus.programs, server.vbus);
        assertEquals("第一夜", program.optString("program_name"));
        assertEquals(only(server.vbus.albums, server.vbus).optString("album_id"), program.optString("album_id"));
        assertArrayEquals(audio, server.vbus.uploads.get(VbusApi.sha1(audio)));

        // A second album, with other words, is listed beside the first.
        Ui.tap("新建专辑");
        Ui.waitForText("保存");
        Ui.type(0, "晨间新闻");
        Ui.type(1, "每日早报");
        Ui.tap("保存");
        Ui.waitFor("the second album on vbus.cc", () -> {
            synchronized (server.vbus) {
                return server.vbus.albums.size() == 2;
            }
        });
        Ui.tap("我的专辑");
        Ui.waitFor("both albums listed", () -> Ui.shown().contains("睡前故事") && Ui.shown().contains("晨间新闻"));

        // 编辑专辑 reads the album first, then saves its new name.
        Ui.tapRow("晨间新闻");
        Ui.tapRow("编辑专辑");
        Ui.waitForText("编辑专辑");
        Ui.type(0, "晨间要闻");
        Ui.tap("保存");
        Ui.waitFor("the renamed album", () -> Ui.shown().contains("1. 晨间要闻"));
        // 删除专辑 warns of the program still in it; vbus.cc refuses and the album stays.
        Ui.tapRow("睡前故事");
        Ui.tapRow("删除专辑");
        Ui.waitForText("该专辑仍含 1 个节目，服务端可能拒绝删除。确定删除专辑“睡前故事”吗？删除后不可恢复。");
        Ui.tap("删除");
        Ui.waitForText("专辑删除失败，请稍后重试");
        assertTrue(Ui.shown().contains("2. 睡前故事"));
        // The program renamed, then deleted; its album is then empty and goes without the warning.
        Ui.tap("我的节目");
        Ui.tapRow("第一夜");
        Ui.tapRow("编辑节目");
        Ui.waitForText("修改后点击保存");
        Ui.type(0, "第一夜（新版）");
        Ui.tap("保存");
        Ui.waitFor("the renamed program", () -> Ui.shown().contains("1. 第一夜（新版）"));
        Ui.tapRow("第一夜（新版）");
        Ui.tapRow("删除节目");
        // Meanwhile 第二夜 is published on the site, in 晨间要闻.
        JSONObject second = new JSONObject(program.toString()).put("program_id", "9001").put("program_name", "第二夜");
        synchronized (server.vbus) {
            for (JSONObject album : server.vbus.albums.values()) {
                if ("晨间要闻".equals(album.optString("album_name"))) second.put("album_id", album.optString("album_id"));
            }
            server.vbus.programs.put("9001", second);
        }
        Ui.tap("删除");
        Ui.waitFor("the program deleted", () -> only(server.vbus.programs, server.vbus) == second);
        // The app tells the outcome, then reads 我的节目 again, which now lists 第二夜.
        Ui.waitFor("the delete told", () -> "节目删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && Ui.shown().contains("1. 第二夜"));
        // The site loses 第二夜 while the list still shows it: its delete finds it missing, which
        // is told as deleted, and the list is read again; 我的专辑 is opened after that.
        Ui.tapRow("第二夜");
        Ui.tapRow("删除节目");
        Ui.waitForText("确定删除节目“第二夜”吗？删除后不可恢复。");
        synchronized (server.vbus) {
            server.vbus.programs.remove("9001");
        }
        int told = ShadowToast.shownToastCount();
        Ui.tap("删除");
        Ui.waitFor("the lost program told deleted", () -> ShadowToast.shownToastCount() > told
                && "节目删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && !Ui.shown().contains("第二夜"));
        Ui.tap("我的专辑");
        Ui.tapRow("睡前故事");
        Ui.tapRow("删除专辑");
        Ui.waitForText("确定删除专辑“睡前故事”吗？删除后不可恢复。");
        Ui.tap("删除");
        Ui.waitFor("only the renamed album", () -> Ui.shown().contains("1. 晨间要闻") && !Ui.shown().contains("睡前故事"));
    }
}
