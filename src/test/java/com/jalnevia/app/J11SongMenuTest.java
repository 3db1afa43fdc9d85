package com.jalnevia.app;

import static org.junit.Assert.assertTrue;

import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 song menu: a long press on a found song opens its menu, 歌词 shows its lyrics; a shared link plays its song. */
@RunWith(RobolectricTestRunner.class)
public class J11SongMenuTest {
    static final String PHONE = "13800000011";

    @After
    public void signOut() {
        Ui.signOut();
    }

    static boolean requested(String request) {
        for (String line : StubServer.requestLog()) if (line.startsWith(request) && line.endsWith(" 200")) return true;
        return false;
    }

    /** From the main menu: 音乐, the search for 林间, and the song menu of 清晨的风. */
    static void openSongMenu() throws Exception {
        Ui.tap("音乐");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        Ui.longPressRow("清晨的风");
    }

    @Test
    public void lyricsOfTheSongMenuShowTheSongsLines() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        Ui.startSignedIn(PHONE, "secret123");
        openSongMenu();
        Ui.waitForText("清晨的风 - 林间乐队");
        assertTrue(Ui.shown().contains("查看歌手"));
        Ui.tapRow("歌词");
        Ui.waitForText("歌词：清晨的风 - 林间乐队");
        Ui.waitFor("a line of the lyrics", () -> Ui.find("风轻轻吹过", true) != null);
        Ui.tap("返回");
        Ui.waitForText("音乐搜索");
    }

    /** 查看歌手 offers the artist's menu: 专辑 lists the artist's albums, and one opens with its songs. */
    @Test
    public void artistMenuListsTheArtistsAlbums() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        Ui.startSignedIn(PHONE, "secret123");
        openSongMenu();
        Ui.tapRow("查看歌手");
        Ui.waitForText("歌手：林间乐队");
        Ui.tapRow("专辑");
        Ui.waitForText("林间乐队 专辑");
        Ui.tapRow("夜色");
        Ui.waitFor("the album's songs", () -> Ui.shown().contains("月光下的小河 - 林间乐队") && Ui.shown().contains("清晨的风 - 林间乐队"));
        // Back from a song's 歌词, the album's page tells its count again.
        String count = String.valueOf(((MainActivity) Ui.current).statusView.getText());
        assertTrue(count, count.contains("本页2项"));
        Ui.longPressRow("清晨的风");
        Ui.tapRow("歌词");
        Ui.waitForText("歌词：清晨的风 - 林间乐队");
        Ui.tap("返回");
        Ui.waitFor("the album's count", () -> count.contentEquals(((MainActivity) Ui.current).statusView.getText()));
    }

    /** 报告问题 asks first; confirmed, the song is written to the diagnostic log. */
    @Test
    public void reportedSongIsLogged() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        Ui.startSignedIn(PHONE, "secret123");
        openSongMenu();
        Ui.tapRow("报告问题");
        Ui.waitForText("报告“清晨的风 - 林间乐队”无法播放或信息有误？问题会写入诊断日志，随下次上传发送。");
        Ui.tapButton("报告问题");
        Ui.waitForText("已记录这首歌的问题，诊断日志上传时会一并发送。");
    }

    @Test
    public void sharedLinkOpensItsSong() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        Ui.startSignedIn(PHONE, "secret123");
        Ui.runServices = true;
        Ui.tap("音乐");
        Ui.tap("打开分享链接");
        Ui.waitForText("打开分享链接");
        // Pasted as the music site's share text, the link somewhere inside it.
        Ui.type(0, "分享歌曲：月光下的小河 https://music.163.com/song?id=1800000&userid=1 (来自网易云音乐)");
        Ui.tap("打开");
        // The server names the song behind the link (/api/music/share); that song's file plays under its name.
        Ui.waitWithClock("the shared song", () -> requested("GET /media/audio/wyy/1800000/") && PlaybackKeepAliveService.isPlaying());
        assertTrue(requested("GET /app_api/public/index.php/api/music/share"));
        Ui.waitForText("月光下的小河");
    }
}
