package com.jalnevia.app;

import static org.junit.Assert.assertEquals;

import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12 my playlists: 我的歌单 creates a playlist on the account, and a found song is added to it from its menu. */
@RunWith(RobolectricTestRunner.class)
public class J12PlaylistsTest {
    static final String PHONE = "13800000012";

    @After
    public void signOut() {
        Ui.signOut();
    }

    /** The song row's 加入歌单 → 散步听, until the server's playlist holds songs and the result is told. */
    static void addToWalkPlaylist(String song, SyncApi.Lists lists, int songs) {
        Ui.longPressRow(song);
        Ui.tapRow("加入歌单");
        Ui.tapRow("散步听");
        Ui.waitFor("the song in the playlist", () -> lists.playlists.get(0).songs.size() == songs);
        Ui.waitFor("the result", () -> Ui.find("新增 1 首，已存在 0 首", true) != null);
    }

    @Test
    public void createdPlaylistTakesASong() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        Ui.startSignedIn(PHONE, "secret123");
        Ui.tap("音乐");
        Ui.tap("我的歌单");
        Ui.waitForText("还没有歌单，请点击新建歌单。");
        Ui.tap("新建歌单");
        Ui.waitForText("创建");
        Ui.type(0, "散步听");
        Ui.tap("创建");
        Ui.waitFor("the new playlist", () -> Ui.find("散步听", true) != null && Ui.find("创建", false) == null);
        long user = server.accounts.requireByPhone(PHONE).id;
        SyncApi.Lists lists = server.sync.lists.get(user);
        assertEquals("散步听", lists.playlists.get(0).name);
        Ui.tap("返回");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        addToWalkPlaylist("清晨的风", lists, 1);
        Ui.tapButton("返回");
        Ui.tapButton("返回");
        addToWalkPlaylist("月光下的小河", lists, 2);
        // Opened from 我的歌单, the playlist reads its songs by name; its second song plays, and
        // back from the player the list tells its count again and keeps its song menu.
        Ui.tapButton("返回");
        Ui.tapButton("返回");
        Ui.tap("我的歌单");
        Ui.tapRow("散步听");
        Ui.runServices = true;
        Ui.tapRow("2. 月光下的小河 - 林间乐队");
        Ui.waitWithClock("the playlist playing", () -> PlaybackKeepAliveService.isPlaying() && Ui.find("月光下的小河 - 林间乐队，第2项，共2项", false) != null);
        Ui.tap("返回");
        Ui.waitForText("共2项");
        // Back from a song's 歌词, the list tells its count again.
        Ui.longPressRow("2. 月光下的小河 - 林间乐队");
        Ui.tapRow("歌词");
        Ui.waitForText("歌词：月光下的小河 - 林间乐队");
        Ui.tap("返回");
        Ui.waitForText("共2项");
        // A long press offers 调整顺序, whose saved order the server keeps and the playing queue follows, and 移出本歌单.
        Ui.longPressRow("2. 月光下的小河 - 林间乐队");
        Ui.tapRow("调整顺序");
        Ui.tapButton("移到最前");
        Ui.tapButton("保存排序");
        Ui.waitFor("the saved order", () -> {
            synchronized (lists) {
                return lists.playlists.get(0).songs.values().iterator().next().optString("name").equals("月光下的小河");
            }
        });
        Ui.waitForText("1. 月光下的小河 - 林间乐队");
        Ui.tap("正在播放");
        Ui.tap("下一首");
        Ui.waitWithClock("the next song of the new order", () -> PlaybackKeepAliveService.isPlaying() && Ui.find("清晨的风 - 林间乐队，第2项，共2项", false) != null);
        Ui.tap("返回");
        Ui.longPressRow("2. 清晨的风 - 林间乐队");
        Ui.tapRow("移出本歌单");
        Ui.tapButton("移出");
        Ui.waitFor("the song out of the playlist", () -> lists.playlists.get(0).songs.size() == 1);
    }

    /** 收藏专辑 from the song menu adds the album through 我的收藏, which lists it again from the music page and opens it. */
    @Test
    public void favouriteAlbumIsListed() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        Ui.startSignedIn(PHONE, "secret123");
        J11SongMenuTest.openSongMenu();
        Ui.tapRow("收藏专辑");
        Ui.waitFor("the favourite", () -> Ui.find("夜色，", true) != null);
        long user = server.accounts.requireByPhone(PHONE).id;
        assertEquals(1, server.sync.lists.get(user).favorites.size());
        Ui.tapButton("返回");
        Ui.tap("我的收藏");
        Ui.waitFor("the listed favourite", () -> Ui.find("夜色，", true) != null);
        Ui.tapRow("夜色，");
        Ui.waitFor("the album's songs", () -> Ui.find("清晨的风", true) != null && Ui.find("收藏类型", false) == null);
    }
}
