package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class J23LocalNovelTest {
    @Test
    public void importsATxtBookFromThePickerAndReadsItsChapters() throws Exception {
        Ui.server();
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("小说");
        Ui.tap("导入本地小说");
        // Before the first import the shelf is empty (its folder is made by the first import).
        Ui.waitForText("书架为空，请导入TXT小说。");
        Ui.tap("导入TXT小说");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7422, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        byte[] book = "第一章 开端\n雨下了一整夜。\n第二章 相遇\n清晨他在桥上遇见了她。\n".getBytes(StandardCharsets.UTF_8);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("雨夜.txt", book)));
        Ui.waitForText("共1本本地小说。");
        Ui.tapRow("雨夜");
        Ui.waitForText("共2章");
        Ui.tapRow("第二章 相遇");
        Ui.waitForText("清晨他在桥上遇见了她。");
        // Local chapters are read from the imported file, never asked of the server.
        assertEquals(false, StubServer.requestLog().toString().contains("/api/novels/"));
    }

    /** The local shelf with a document picked in 导入TXT小说. */
    static void importDocument(MainActivity activity, String name, byte[] data) {
        Ui.tap("导入TXT小说");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put(name, data)));
    }

    @Test
    public void decodesGb18030KeepsTheOpeningAndRefusesAnEmptyOrTooLargeFile() throws Exception {
        Ui.server();
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("小说");
        Ui.tap("导入本地小说");
        importDocument(activity, "空白.txt", " \n\n".getBytes(StandardCharsets.UTF_8));
        Ui.waitForText("加载失败：所选文件没有文字内容。");
        // The limit is the 16MB the page states.
        byte[] large = new byte[16 * 1024 * 1024 + 1];
        java.util.Arrays.fill(large, (byte) 'a');
        importDocument(activity, "太长.txt", large);
        Ui.waitForText("加载失败：TXT文件超过16MB，无法导入。");

        // A GB18030 file (not valid UTF-8), with a preface before its first heading.
        byte[] gbk = "夜深了，写给睡不着的人。\n第1章 灯火\n灯一盏盏亮了。\n".getBytes(java.nio.charset.Charset.forName("GB18030"));
        importDocument(activity, "灯火.txt", gbk);
        Ui.waitForText("共1本本地小说。");
        Ui.tapRow("灯火");
        Ui.waitForText("共2章");
        Ui.tapRow("开篇");
        Ui.waitForText("夜深了，写给睡不着的人。");
    }
}
