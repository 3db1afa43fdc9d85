package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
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
        // The first download asks for the download folder and starts once it is saved there.
        Ui.waitForText("下载前请确认下载文件夹，下载的歌曲和视频都保存在这里。确定后开始下载。");
        File folder = new File(Environment.getExternalStorageDirectory(), "我的歌曲").getCanonicalFile();
        Ui.type(0, folder.getPath());
        Ui.tap("确定");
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
        // The song is large enough to be split: it came over several Range requests (206), each a
        // part of the bytes compared above.
        long ranges = StubServer.requestLog().stream().filter(l -> l.startsWith("GET /media/audio/") && l.endsWith(" 206")).count();
        assertTrue(StubServer.requestLog().toString(), ranges >= 2);
        assertTrue(record.filePath, record.filePath.startsWith(folder.getPath() + File.separator));
        assertEquals(folder, DownloadPaths.downloadRoot(Ui.current));

        // A second song found by another search goes to the same folder without asking again.
        Ui.type(0, "清晨的风");
        Ui.tap("搜索");
        Ui.longPressRow("清晨的风");
        Ui.tapRow("下载");
        startedService();
        MainActivity.DownloadRecord[] second = {null};
        Ui.waitFor("the second finished record", () -> (second[0] = finished("清晨的风")) != null);
        assertTrue(second[0].filePath, second[0].filePath.startsWith(folder.getPath() + File.separator));

        // 视频 → 下载记录 → 查看已完成 lists both.
        Ui.tap("返回");
        Ui.tap("视频");
        Ui.tap("下载记录");
        Ui.tap("查看已完成");
        Ui.waitForText("共2条记录");
        assertTrue(Ui.shown(), Ui.shown().contains("月光下的小河，已完成") && Ui.shown().contains("清晨的风，已完成"));

        // Its menu's 复制保存路径 copies the path; 分享保存路径 hands it to the share sheet.
        Ui.tapRow("月光下的小河，已完成");
        Ui.tapRow("复制保存路径");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) Ui.current.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()).equals(record.filePath));
        Ui.tapRow("月光下的小河，已完成");
        Ui.tapRow("分享保存路径");
        Intent chooser = shadowOf(Ui.current).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(Intent.ACTION_SEND.equals(shared.getAction()) && record.filePath.equals(shared.getStringExtra(Intent.EXTRA_TEXT)));

        // Its menu's 删除这条记录 removes the record, not the file.
        Ui.tapRow("月光下的小河，已完成");
        Ui.tapRow("删除这条记录");
        Ui.waitFor("the record gone", () -> finished("月光下的小河") == null && !Ui.shown().contains("月光下的小河，已完成"));
        assertTrue(Ui.shown(), Ui.shown().contains("清晨的风，已完成"));
        assertTrue(new File(record.filePath).isFile());
    }
}
