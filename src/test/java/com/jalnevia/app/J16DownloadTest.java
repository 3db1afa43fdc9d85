package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
        ServiceController<EpisodeDownloadService> service = Robolectric.buildService(EpisodeDownloadService.class, started[0]);
        brought.add(service);
        return service.create().startCommand(0, 1).get();
    }

    static final java.util.List<ServiceController<EpisodeDownloadService>> brought = new java.util.ArrayList<>();

    /** The test's process ends: its services go (the next test in this JVM starts afresh). */
    @After
    public void endServices() {
        for (ServiceController<EpisodeDownloadService> service : brought) service.destroy();
        brought.clear();
        // The member signed in here is signed out, so nothing of this login acts in the next test.
        Ui.signOut();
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

    /**
     * The platform extractor as far as Mp3Converter needs it: a file that starts with an MPEG-1
     * Layer III frame header has one audio/mpeg track (Robolectric's knows registered tracks only).
     */
    @Implements(MediaExtractor.class)
    public static class MpegFrameExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            byte[] head = new byte[4];
            try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
                if (in.read(head) == 4 && (head[0] & 0xff) == 0xff && (head[1] & 0xfe) == 0xfa && (head[2] & 0xf0) != 0xf0) {
                    int rate = new int[]{44100, 48000, 32000, 0}[(head[2] >> 2) & 3];
                    addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", rate, (head[3] & 0xc0) == 0xc0 ? 1 : 2), new byte[0]);
                }
            } catch (java.io.IOException ignored) {
                // An unreadable file has no tracks.
            }
            super.setDataSource(path);
        }
    }

    /** The first 下载 asks for the download folder: 我的歌曲 is given, and the download starts. */
    static File confirmFolder() throws Exception {
        Ui.waitForText("下载前请确认下载文件夹，下载的歌曲和视频都保存在这里。确定后开始下载。");
        File folder = new File(Environment.getExternalStorageDirectory(), "我的歌曲").getCanonicalFile();
        Ui.type(0, folder.getPath());
        Ui.tap("确定");
        return folder;
    }

    /** Signed in as a member, on the page of video title (哔哩哔哩, category). */
    static StubServer atVideo(String category, String title) throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        StubServer.grantVip(PHONE, 30);
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("视频");
        Ui.tapRow("哔哩哔哩");
        Ui.tapRow(category);
        Ui.tapRow(title);
        return server;
    }

    /** Signed in, on 音乐 with the results for 月光下的小河, its song menu open. */
    static StubServer atSongMenu() throws Exception {
        return atSongMenu(null, null);
    }

    /** As atSongMenu(), with the search narrowed to site (搜索来源, source code source) when one is given. */
    static StubServer atSongMenu(String site, String source) throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("音乐");
        Ui.type(0, "月光下的小河");
        Ui.tap("搜索");
        if (site != null) {
            Ui.tap("搜索来源");
            Ui.tapRow(site);
            Ui.waitFor("the site's results", () -> {
                java.util.List<MainActivity.SongInfo> found = ((MainActivity) Ui.current).searchResults;
                return Ui.shown().contains("音乐搜索：" + site) && !found.isEmpty() && found.stream().allMatch(song -> source.equals(song.source));
            });
        }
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
        File folder = confirmFolder();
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
        // The file carries the song's title (not its album's, 夜色).
        assertTrue(record.filePath, new File(record.filePath).getName().startsWith("月光下的小河 "));
        assertEquals(folder, DownloadPaths.downloadRoot(Ui.current));

        // A second song found by another search goes to the same folder without asking again.
        Ui.type(0, "清晨的风");
        Ui.tap("搜索");
        Ui.longPressRow("清晨的风");
        Ui.tapRow("下载");
        startedService();
        MainActivity.DownloadRecord[] second = {null};
        Ui.waitFor("the second finished record", () -> (second[0] = finished("清晨的风")) != null);
        assertTrue(second[0].filePath, second[0].filePath.startsWith(folder.getPath() + File.separator)
                && new File(second[0].filePath).getName().startsWith("清晨的风 "));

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

    /**
     * 终止下载 in 下载记录 while the batch is still being prepared: the start ends as cancelled, the
     * service it brought up stops with its notice, and the next 下载 starts.
     */
    @Test
    public void aBatchCancelledWhilePreparedLetsTheNextStart() throws Exception {
        atSongMenu();
        Ui.tapRow("下载");
        EpisodeDownloadService service;
        // The start writes its batch under TASK_LOCK: held here, the batch stays in preparation.
        synchronized (DownloadStore.TASK_LOCK) {
            confirmFolder();
            service = startedService();
            Ui.tap("返回");
            Ui.tap("视频");
            Ui.tap("下载记录");
            Ui.tap("终止下载");
            Ui.tapButton("终止");
            Ui.waitForText("正在终止下载。");
        }
        Ui.waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.type(0, "清晨的风");
        Ui.tap("搜索");
        Ui.longPressRow("清晨的风");
        Ui.tapRow("下载");
        assertFalse(ShadowToast.showedToast("已有下载任务在进行，请等它完成或取消后再试。"));
        Ui.waitForText("下载已开始，锁屏或切到后台会继续下载。");
    }

    /**
     * 选择品质下载: the qualities the site lists for the song (its quality query) are offered;
     * 高品质 is checked against that list again by the service and saved as the site's 320k file.
     */
    @Test
    public void aSongIsDownloadedInTheQualityChosen() throws Exception {
        StubServer server = atSongMenu();
        Ui.tapRow("选择品质下载");
        Ui.waitForText("选择批量下载品质");
        // The qualities the site listed for the song in its search result.
        assertTrue(Ui.shown(), Ui.shown().contains("标准, 高品质, 无损"));
        Ui.tapRow("高品质");
        confirmFolder();
        startedService();
        Ui.waitFor("the finished record", () -> finished("月光下的小河") != null);
        MainActivity.DownloadRecord record = finished("月光下的小河");
        assertArrayEquals(served(server, record, "1"), Files.readAllBytes(new File(record.filePath).toPath()));
    }

    /**
     * The process dies after the start wrote the batch but before the service ran it; the system
     * then starts the service again with its start: the service loads the batch from its file
     * (EpisodeLoadTask), goes on from its nextIndex and finishes it. (No screen starts a batch of
     * several songs, so the batch here is one song and nextIndex 0.)
     */
    @Test
    public void anInterruptedBatchIsResumedWhenTheServiceStartsAgain() throws Exception {
        StubServer server = atSongMenu();
        Ui.tapRow("下载");
        confirmFolder();
        Ui.waitForText("下载已开始，锁屏或切到后台会继续下载。");
        assertEquals(0, DownloadStore.loadBatch(Ui.current).nextIndex);
        // A new process holds nothing in memory: only the batch file tells what is left.
        EpisodeDownloadService.resumeTask = null;
        EpisodeDownloadService service = startedService();
        Ui.waitFor("the resumed record", () -> finished("月光下的小河") != null);
        MainActivity.DownloadRecord record = finished("月光下的小河");
        assertArrayEquals(served(server, record, "0"), Files.readAllBytes(new File(record.filePath).toPath()));
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        Ui.waitFor("the finish notice", () -> {
            Notification notice = shadowOf(notifications).getNotification(1002);
            return notice != null && "下载完成".equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
        });
        assertEquals(null, DownloadStore.loadBatch(Ui.current));
    }

    /**
     * 批量操作 in the menu of an episode (a long press on the video's episode list, for members):
     * the episodes checked in the picker (全选) download as one batch, each to its own file: the
     * episode's media, which the service asks the play link (/api/video/play) for, not the
     * link's JSON answer.
     */
    @Test
    public void episodesPickedInTheBatchMenuDownload() throws Exception {
        StubServer server = atVideo("教育", "盲文入门课");
        Ui.waitForText("共4项");
        Ui.longPressRow("第2集");
        Ui.tapRow("批量操作");
        Ui.tapButton("全选");
        Ui.tapButton("下载");
        confirmFolder();
        startedService();
        Ui.waitFor("the four episodes", () -> {
            synchronized (DownloadStore.RECORDS_LOCK) {
                return DownloadStore.loadRecords(Ui.current).stream()
                        .filter(r -> MainActivity.downloadRecordKind(r).equals("success") && new File(r.filePath).isFile())
                        .map(r -> new File(r.filePath).getName().replaceAll(".*(第\\d集).*", "$1")).distinct().count() == 4;
            }
        });
        // 盲文入门课's play link names an MP4 file (MediaApi.videoFile); each file is that episode's.
        MediaApi.Video video = server.media.videos.stream().filter(v -> v.title.equals("盲文入门课")).findFirst().get();
        for (MainActivity.DownloadRecord r : DownloadStore.loadRecords(Ui.current)) {
            File file = new File(r.filePath);
            int episode = Integer.parseInt(file.getName().replaceAll(".*第(\\d)集.*", "$1"));
            assertTrue(file.getName(), file.getName().endsWith(".mp4"));
            assertEquals("哔哩哔哩", file.getParentFile().getName());
            assertArrayEquals(file.getName(), MediaApi.videoFile(video, episode), Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * An HLS episode (宇宙探索纪录片: AES-128 segments) is saved as its segments decrypted and
     * joined in order, the key fetched once; not as the playlist text.
     */
    @Test
    public void anEncryptedHlsEpisodeIsSavedAsItsSegments() throws Exception {
        atVideo("纪录片", "宇宙探索纪录片");
        Ui.waitForText("3. 第3集");
        Ui.longPressRow("第2集");
        Ui.tapRow("下载");
        confirmFolder();
        startedService();
        Ui.waitFor("the episode's file", () -> finished("宇宙探索纪录片") != null);
        File file = new File(finished("宇宙探索纪录片").filePath);
        assertTrue(file.getName(), file.getName().contains("第2集") && file.getName().endsWith(".mp4"));
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) joined.write(MediaApi.segment("v1", 2, i));
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(file.toPath()));
        assertEquals(1, StubServer.requestLog().stream().filter(l -> l.startsWith("GET /jalnevia_media/index.php/key/v1/2.key")).count());
    }

    /**
     * 喜马拉雅 serves the song as M4A; downloaded at its default quality it is converted to MP3
     * (Mp3Converter over LibVLC), the M4A removed and the MP3 recorded.
     */
    @Test
    @Config(shadows = MpegFrameExtractor.class)
    public void anXmlaM4aIsSavedAsMp3() throws Exception {
        atSongMenu("喜马拉雅", "xmla");
        Ui.tapRow("下载");
        confirmFolder();
        startedService();
        boolean[] converting = {false};
        Ui.waitFor("the mp3 record", () -> {
            converting[0] |= EpisodeDownloadService.currentState.statusMessage.startsWith("正在转换 MP3 月光下的小河");
            return finished("月光下的小河") != null;
        });
        MainActivity.DownloadRecord record = finished("月光下的小河");
        assertTrue(StubServer.requestLog().toString(), StubServer.requestLog().stream().anyMatch(l -> l.matches("GET /media/audio/xmla/\\S+\\.m4a.* 20[06]")));
        assertTrue(converting[0]);
        File mp3 = new File(record.filePath);
        assertTrue(record.filePath, mp3.getName().endsWith(".mp3") && mp3.isFile());
        // Neither the M4A nor the converter's temporary file is left beside it.
        String[] left = mp3.getParentFile().list();
        assertEquals(Arrays.toString(left), 1, left.length);
    }
}
