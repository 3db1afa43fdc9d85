package com.jalnevia.app;

import static org.junit.Assert.assertEquals;

import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12 my playlists: 我的歌单 creates a playlist on the account, and a found song is added to it from its menu. */
@RunWith(RobolectricTestRunner.class)
public class J12PlaylistsTest {
    static final String PHONE = "13800000012";

    @Test
    public void createdPlaylistTakesASong() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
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
        Ui.longPressRow("清晨的风");
        Ui.tapRow("加入歌单");
        Ui.tapRow("散步听");
        Ui.waitFor("the song in the playlist", () -> lists.playlists.get(0).songs.size() == 1);
        Ui.waitFor("the result", () -> Ui.find("新增 1 首，已存在 0 首", true) != null);
    }
}
