package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.jalnevia.stub.MediaApi;
import com.jalnevia.stub.StubServer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J9 music search: all sources at once, the list of results, and the search kept in 搜索记录 and on the server. */
@RunWith(RobolectricTestRunner.class)
public class J09MusicSearchTest {
    static final String PHONE = "13800000091";

    @After
    public void signOut() {
        Ui.signOut();
    }

    /** 搜索来源 narrows the search made to one site: it runs again there and lists that site's songs only. */
    @Test
    public void searchSourcePickSearchesOneSite() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        MainActivity activity = Ui.startSignedIn(PHONE, "secret123");
        Ui.tap("音乐");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        Ui.waitFor("eight results", () -> activity.contentList.getAdapter() != null && activity.contentList.getAdapter().getCount() == 8);
        Ui.tap("搜索来源");
        Ui.tapRow("QQ音乐");
        // The results then count as the search's first page (SearchResultUpdater), as 查看歌手's search does.
        Ui.waitFor("the band's two songs on QQ", () -> activity.searchResults.size() == 2 && Ui.shown().contains("音乐搜索：QQ"));
        for (MainActivity.SongInfo song : activity.searchResults) assertEquals("qq", MainActivity.normalizeSource(song.source));
        // The chosen source stays for what follows (加载更多, the next words searched).
        Ui.type(0, "许知远行");
        Ui.tap("搜索");
        Ui.waitFor("the other band's songs", () -> activity.searchResults.size() == 2 && Ui.shown().contains("远方来信"));
        assertTrue(Ui.shown().contains("音乐搜索：QQ"));
        for (MainActivity.SongInfo song : activity.searchResults) assertEquals("qq", MainActivity.normalizeSource(song.source));
    }

    /** A search whose stream stalls past its time is read again in one piece; only what that finds is told. */
    @Test
    public void aStalledSearchFallsBackAndTellsOnlyItsOutcome() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        Ui.startSignedIn(PHONE, "secret123");
        Ui.tap("音乐");
        Ui.type(0, "林间");
        // Both loader threads are kept busy, so the search's stream gets nowhere before its time is up.
        CountDownLatch busy = new CountDownLatch(2);
        CountDownLatch held = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) MainActivity.LIST_LOADER.submit(() -> {
            busy.countDown();
            return held.await(1, TimeUnit.MINUTES);
        });
        busy.await();
        Ui.tap("搜索");
        Ui.pass(MainActivity.SEARCH_TIMEOUT_MS);
        held.countDown();
        Ui.waitForText("找到8条结果");
        assertFalse(ShadowToast.showedToast("搜索失败，请重试。"));
    }

    /** Twenty songs over four sites are one page: the stream's end tells what it found, and 加载更多 that there is no more. */
    @Test
    public void aSearchShortOfAFullPageOffersNoSecondPage() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        for (String site : new String[] {"wyy", "qq", "kg", "xmla"}) {
            for (int i = 1; i <= 5; i++) {
                MediaApi.Song song = new MediaApi.Song();
                song.source = site;
                song.id = site + "wx" + i;
                song.name = "晚霞" + i;
                song.singer = "陈晓云";
                song.album = "晚霞";
                song.albumId = site + "-al-wx";
                song.lyric = "";
                server.media.songs.add(song);
            }
        }
        Ui.startSignedIn(PHONE, "secret123");
        Ui.tap("音乐");
        Ui.type(0, "晚霞");
        Ui.tap("搜索");
        Ui.waitForText("找到20条结果");
        Ui.tap("加载更多");
        Ui.waitForText("已经没有更多结果。");
    }

    @Test
    public void searchOfAllSourcesListsEverySiteAndIsRecorded() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        MainActivity activity = Ui.startSignedIn(PHONE, "secret123");
        Ui.tap("音乐");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        Ui.waitForText("音乐搜索：全部来源");
        // The band's two songs on each of the four music sites.
        Ui.waitFor("eight results", () -> activity.contentList.getAdapter() != null && activity.contentList.getAdapter().getCount() == 8);
        assertEquals("月光下的小河", ((ListView) activity.contentList).getAdapter().getItem(0));
        assertTrue(Ui.shown().contains("清晨的风"));
        // The words are a search record, shown by 搜索记录 and synced to the account.
        Ui.tap("搜索记录");
        Ui.waitForText("音乐搜索记录");
        Ui.waitForText("林间");
        long user = server.accounts.requireByPhone(PHONE).id;
        Ui.waitFor("the synced record", () -> {
            com.jalnevia.stub.SyncApi.Progress records = server.sync.progress.get("search:" + user);
            if (records == null) return false;
            synchronized (records) {
                for (JSONObject item : records.items.values()) if (item.toString().contains("林间")) return true;
            }
            return false;
        });
    }
}
