package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J16DownloadTest {
    static final String PHONE = "13500135000";

    /** The download service the app started, brought up as the system does. */
    static EpisodeDownloadService startedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        Ui.waitFor("the download service to be started", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (EpisodeDownloadService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildService(EpisodeDownloadService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** The finished record of the song titled title, or null while there is none. */
    static MainActivity.DownloadRecord finished(String title) {
        synchronized (DownloadStore.RECORDS_LOCK) {
            for (MainActivity.DownloadRecord record : DownloadStore.loadRecords(Ui.current)) {
                if (record.title.contains(title) && MainActivity.downloadRecordKind(record).equals("success")) return record;
            }
        }
        return null;
    }

    /** Signed in, on 音乐 with the results for 月光下的小河, its song menu open. */
    static StubServer atSongMenu() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("音乐");
        Ui.type(0, "月光下的小河");
        Ui.tap("搜索");
        Ui.longPressRow("月光下的小河");
        return server;
    }

    /** The stub's audio of the downloaded song at quality qn. */
    static byte[] served(StubServer server, MainActivity.DownloadRecord record, String qn) {
        for (MediaApi.Song s : server.media.songs) {
            if (record.source.equals(s.source) && "月光下的小河".equals(s.name)) return server.media.audio(s, qn);
        }
        return null;
    }

    @Test
    public void downloadsASongAndListsItsRecord() throws Exception {
        StubServer server = atSongMenu();
        Ui.tapRow("下载");
        // One batch at a time: a second 下载 while the first is being set up is refused.
        Ui.longPressRow("月光下的小河");
        Ui.tapRow("下载");
        assertTrue(ShadowToast.showedToast("已有下载任务在进行，请等它完成或取消后再试。"));
        EpisodeDownloadService service = startedService();
        Ui.waitForText("下载已开始，锁屏或切到后台会继续下载。");
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Ui.waitFor("the finished record", () -> finished("月光下的小河") != null);
        MainActivity.DownloadRecord record = finished("月光下的小河");
        assertArrayEquals(served(server, record, "0"), Files.readAllBytes(new File(record.filePath).toPath()));

        // 视频 → 下载记录 → 查看已完成 lists it.
        Ui.tap("返回");
        Ui.tap("视频");
        Ui.tap("下载记录");
        Ui.tap("查看已完成");
        Ui.waitForText("共1条记录");
        assertTrue(Ui.shown(), Ui.shown().contains("月光下的小河，已完成"));

        // Its menu's 删除这条记录 removes the record, not the file.
        Ui.tapRow("月光下的小河，已完成");
        Ui.tapRow("删除这条记录");
        Ui.waitForText("没有下载记录");
        assertNull(finished("月光下的小河"));
        assertTrue(new File(record.filePath).isFile());
    }
}
