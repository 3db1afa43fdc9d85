package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J22NovelTest {
    @After
    public void signOut() {
        Ui.signOut();
    }

    /** A press of a headset or Bluetooth media key, as the media session hands it on. */
    static void pressMediaKey(int code) {
        long down = SystemClock.uptimeMillis();
        NovelPlaybackService.handleMediaKey(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        assertTrue(NovelPlaybackService.handleMediaKey(new KeyEvent(down, down + 80, KeyEvent.ACTION_UP, code, 0)));
    }

    /**
     * A chapter of a found book open in the reader, with 自动朗读 off (speech is instant in the
     * host, so with it on the reading would run on through the book at once); signed in with
     * phone, or as a guest when it is null.
     */
    static NovelSearchPanel.ChapterReader openChapter(String phone, String query, String book, String chapter) {
        if (phone != null) {
            Ui.startSignedIn(phone, "secret123");
        } else {
            Ui.launch();
            Ui.check("我已阅读并同意以上用户协议");
            Ui.tap("确定");
        }
        Ui.tap("小说");
        Ui.tap("自动朗读");
        // 搜索 with the field still empty asks for a title or author first.
        Ui.tap("搜索");
        Ui.waitForText("请输入书名或作者。");
        Ui.type(0, query);
        Ui.tap("搜索");
        Ui.waitForText("找到1本小说。");
        Ui.tapRow(book);
        Ui.waitForText("共12章");
        Ui.runServices = true;
        Ui.tapRow(chapter);
        Ui.waitForText(chapter + "，点击正文开始朗读。");
        return ((NovelSearchPanel) ((MainActivity) Ui.current).currentPanel).readerSession;
    }

    @Test
    public void searchesOpensCatalogAndReadsChapterAloudWithMediaKeys() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser("13800000022", "小李", "secret123");
        NovelSearchPanel.ChapterReader reader = openChapter("13800000022", "长安", "长安十二时辰，马伯庸", "第1章");
        assertTrue(StubServer.requestLog().toString().contains("GET /app_api/public/index.php/api/novels/chapter 200"));

        // 朗读: the playback service takes the reading, and the built-in engine speaks it to the end.
        Ui.tap("朗读");
        Ui.waitForText("本章已读完。");
        assertNotNull(NovelPlaybackService.instance);
        assertEquals(reader.player.text.length(), reader.player.readPosition);

        // Media keys: NEXT opens the next chapter, PLAY reads it.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        Ui.waitForText("阅读 · 番茄小说 · 长安十二时辰 · 第2章");
        Ui.waitForText("第2章，点击正文开始朗读。");
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        Ui.waitForText("本章已读完。");
        assertEquals(1, reader.chapterIndex);

        // The reading record was kept as the reading stopped: 我读的 lists the book at chapter 2,
        // read to its end.
        MainActivity activity = (MainActivity) Ui.current;
        while (activity.dialogStack.top() != null) activity.dialogStack.top().dismiss();
        Ui.tap("我读的");
        Ui.waitFor("the record in 我读的", () -> Ui.shown().contains("长安十二时辰，第2章，本章已读完"));
        // The record is synced to the account.
        long user = server.accounts.requireByPhone("13800000022").id;
        Ui.waitFor("the record on the server", () -> {
            SyncApi.Progress records = server.sync.progress.get("read:" + user);
            if (records == null) return false;
            synchronized (records) {
                return records.items.toString().contains("长安十二时辰");
            }
        });

        // The record opens the reader at that chapter again; a swipe to the right on its text turns
        // to the next chapter.
        Ui.tapRow("长安十二时辰，第2章");
        Ui.waitForText("第2章，点击正文开始朗读。");
        NovelSearchPanel.ChapterReader reopened = ((NovelSearchPanel) activity.currentPanel).readerSession;
        long down = SystemClock.uptimeMillis();
        reopened.chapterList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 200, 0));
        reopened.chapterList.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 400, 210, 0));
        Ui.waitForText("第3章，点击正文开始朗读。");
        assertEquals(2, reopened.chapterIndex);
    }

    @Test
    public void aPressDeliveredTwiceActsOnceAndPlayNeverPauses() throws Exception {
        Ui.server();
        NovelSearchPanel.ChapterReader reader = openChapter(null, "林雨", "小城故事", "第3章");
        Ui.tap("朗读");
        Ui.waitForText("本章已读完。");

        // One PLAY_PAUSE press handed over twice (same key, same down time) starts once; acting
        // twice would pause the reading it just started.
        // The status line is cleared so the end of this reading shows anew.
        reader.statusLabel.setText("");
        long down = SystemClock.uptimeMillis();
        KeyEvent up = new KeyEvent(down, down + 60, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertTrue(NovelPlaybackService.handleMediaKey(up));
        assertTrue(NovelPlaybackService.handleMediaKey(up));
        Ui.waitForText("本章已读完。");
        assertNull(Ui.find("朗读已暂停。", false));

        // Two PLAY presses: the second finds it reading and leaves it so.
        // The status line is cleared so the end of this reading shows anew.
        reader.statusLabel.setText("");
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        Ui.waitForText("本章已读完。");
        assertNull(Ui.find("朗读已暂停。", false));
    }
}
