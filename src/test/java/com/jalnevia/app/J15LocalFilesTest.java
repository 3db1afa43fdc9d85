package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

/** J15 本地音频: a folder picked through the system folder picker is listed, opened and its file played. */
@RunWith(RobolectricTestRunner.class)
public class J15LocalFilesTest {

    @After
    public void signOut() {
        Ui.signOut();
    }
    static final String AUTHORITY = "com.jalnevia.app.testtree";

    /**
     * What the system folder picker hands back: a documents provider with one tree, 我的录音, holding
     * 第一段.mp3, 终曲.mp3, 说明.txt, 海边.mp4 and the folder 旧的 (with 旧歌.mp3 and 最后的坏文件.mp3, text
     * under an audio name). Each other audio file is a 30 s MP3, the video a 20 s MP4, as the stub server writes them.
     */
    public static final class Tree extends ContentProvider {
        static final String[][] DOCS = {
                // id, parent, name, type
                {"root", "", "我的录音", DocumentsContract.Document.MIME_TYPE_DIR},
                {"root/a", "root", "第一段.mp3", "audio/mpeg"},
                {"root/d", "root", "终曲.mp3", "audio/mpeg"},
                {"root/b", "root", "说明.txt", "text/plain"},
                {"root/v", "root", "海边.mp4", "video/mp4"},
                {"root/old", "root", "旧的", DocumentsContract.Document.MIME_TYPE_DIR},
                {"root/old/c", "root/old", "旧歌.mp3", "audio/mpeg"},
                {"root/old/t", "root/old", "最后的坏文件.mp3", "audio/mpeg"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean children = "children".equals(path.get(path.size() - 1));
            String id = children ? DocumentsContract.getDocumentId(uri) : path.get(path.size() - 1);
            for (String[] doc : DOCS) {
                if (!(children ? doc[1].equals(id) : doc[0].equals(id))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    row[i] = DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(column) ? doc[0]
                            : DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(column) ? doc[2]
                            : DocumentsContract.Document.COLUMN_MIME_TYPE.equals(column) ? doc[3] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("localdoc", ".mp3");
                file.deleteOnExit();
                String id = DocumentsContract.getDocumentId(uri);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(id.equals("root/v") ? MediaApi.videoFile(new MediaApi.Video(), 1)
                            : id.equals("root/old/t") ? "不是音频".getBytes(java.nio.charset.StandardCharsets.UTF_8) : MediaApi.mp3(128, 30, id));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedFolderIsListedOpenedAndPlayed() throws Exception {
        Ui.server();
        StubServer.addUser("13800000015", "小明", "secret123");
        Robolectric.setupContentProvider(Tree.class, AUTHORITY);
        MainActivity activity = Ui.startSignedIn("13800000015", "secret123");
        Ui.tap("音乐");
        Ui.tap("本地音频");
        Ui.waitForText("列表为空，可添加文件或文件夹。");

        Ui.tap("添加文件夹");
        ShadowActivity shadow = shadowOf((Activity) activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // The picker grants read access to the tree it hands back.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        Ui.waitForText("我的录音，文件夹");

        // Inside, the text file and the video are left out and folders come with the audio.
        Ui.tapRow("我的录音，文件夹");
        Ui.waitForText("第一段.mp3");
        String shown = Ui.shown();
        assertTrue(shown, shown.contains("旧的，文件夹") && !shown.contains("说明.txt") && !shown.contains("海边.mp4"));
        Ui.tapRow("旧的，文件夹");
        Ui.waitForText("旧歌.mp3");
        Ui.tap("上一级");
        Ui.waitForText("第一段.mp3");

        Ui.runServices = true;
        Ui.tapRow("第一段.mp3");
        Ui.waitFor("the local file playing", () -> activity.currentSong != null && "第一段.mp3".equals(activity.currentSong.title));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root/a").toString(), activity.currentSong.playUrl);
        // Its length is read from the file: shown, 前进15秒 moves within it, and at its end the
        // folder's next file follows.
        Ui.waitWithClock("the file's length", () -> Ui.find(" / 0:29", true) != null);
        Ui.tap("前进15秒");
        assertTrue(PlaybackKeepAliveService.currentPosition() >= 15000);
        Ui.tap("前进15秒");
        Ui.waitWithClock("the folder's next file", () -> "终曲.mp3".equals(activity.currentSong.title) && PlaybackKeepAliveService.isPlaying());

        // The kept folder, opened again from 本地音频, plays a file of its inner folder the same way.
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.tap("本地音频");
        Ui.tapRow("我的录音，文件夹");
        Ui.tapRow("旧的，文件夹");
        Ui.tapRow("旧歌.mp3");
        Ui.waitFor("the second file playing", () -> activity.currentSong != null && "旧歌.mp3".equals(activity.currentSong.title));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root/old/c").toString(), activity.currentSong.playUrl);
        // A file that is not audio does not play: the app says so.
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.tap("本地音频");
        Ui.tapRow("我的录音，文件夹");
        Ui.tapRow("旧的，文件夹");
        Ui.tapRow("最后的坏文件.mp3");
        Ui.waitWithClock("the refusal", () -> "本地文件无法播放，请检查文件、读取授权或格式。".equals(ShadowToast.getTextOfLatestToast()) && Ui.find("已停止", false) != null);
        assertTrue(!PlaybackKeepAliveService.isPlaying());
    }

    /** A guest past the agreement, on the local list that entry of section opens, still empty. */
    static MainActivity openEmptyLocalList(String section, String entry) throws Exception {
        Ui.server();
        Robolectric.setupContentProvider(Tree.class, AUTHORITY);
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap(section);
        Ui.tap(entry);
        Ui.waitForText("列表为空，可添加文件或文件夹。");
        return activity;
    }

    @Test
    public void aPickWithoutReadAccessIsRefusedAndARemovedFolderLeavesTheList() throws Exception {
        MainActivity activity = openEmptyLocalList("音乐", "本地音频");
        ShadowActivity shadow = shadowOf((Activity) activity);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");

        // A result without the read grant cannot be kept: nothing is added.
        Ui.tap("添加文件夹");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
        Ui.waitForText("操作失败，请重新选择文件并授予读取权限。");
        assertNull(Ui.find("我的录音，文件夹", false));

        Ui.tap("添加文件夹");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Ui.waitForText("我的录音，文件夹");
        Ui.longPressRow("我的录音，文件夹");
        Ui.tapRow("从本地列表移除");
        Ui.waitForText("列表为空，可添加文件或文件夹。");
        // Leaving and coming back reads the saved list again.
        Ui.tap("返回");
        Ui.tap("本地音频");
        Ui.waitForText("列表为空，可添加文件或文件夹。");
    }

    /** 视频 → 本地视频: a picked folder lists its videos (not its audio), and a video tapped plays on the video page. */
    @Test
    public void aPickedFolderOfVideosPlaysOnTheVideoPage() throws Exception {
        MainActivity activity = openEmptyLocalList("视频", "本地视频");
        Ui.tap("添加文件夹");
        ShadowActivity shadow = shadowOf((Activity) activity);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Ui.tapRow("我的录音，文件夹");
        Ui.waitForText("海边.mp4");
        assertNull(Ui.find("第一段.mp3", false));
        Ui.tapRow("海边.mp4");
        Ui.waitFor("the video playing", () -> DocumentsContract.buildDocumentUriUsingTree(tree, "root/v").toString().equals(activity.currentMediaUrl));
        Ui.waitWithClock("the video's length", () -> Ui.find(" / 0:20", true) != null);
    }
}
