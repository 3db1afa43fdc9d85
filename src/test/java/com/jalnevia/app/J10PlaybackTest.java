package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.jalnevia.stub.AccountApi;
import java.nio.charset.StandardCharsets;
import com.jalnevia.stub.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J10 playback through PlaybackKeepAliveService: a found song plays for a member, pauses, and is refused without membership. */
@RunWith(RobolectricTestRunner.class)
public class J10PlaybackTest {
    static final String PHONE = "13800000010";

    @After
    public void signOut() {
        Ui.signOut();
    }

    static boolean requested(String request) {
        for (String line : StubServer.requestLog()) if (line.startsWith(request) && line.endsWith(" 200")) return true;
        return false;
    }

    /** Signs in, searches the band and taps its first song; the services the app starts run. */
    static void playFirstSong() {
        Ui.startSignedIn(PHONE, "secret123");
        Ui.runServices = true;
        Ui.tap("音乐");
        Ui.type(0, "林间");
        Ui.tap("搜索");
        Ui.tapRow("月光下的小河");
    }

    @Test
    public void memberPlaysTheSongAndPausesIt() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitForText("月光下的小河 - 林间乐队，第1项，共8项");
        // The play query is resolved to the song's file, which the player opens; its clock runs over the file's length.
        Ui.waitWithClock("two seconds played", () -> PlaybackKeepAliveService.isPlaying() && PlaybackKeepAliveService.currentPosition() >= 2000
                && Ui.find("0:02 / 0:19", false) != null);
        assertTrue(requested("GET /media/audio/wyy/1800000/0.mp3"));
        Ui.tap("暂停");
        Ui.waitWithClock("the pause", () -> Ui.find("已暂停", false) != null);
        int paused = PlaybackKeepAliveService.currentPosition();
        Ui.pass(3000);
        assertTrue(PlaybackKeepAliveService.isPaused());
        assertTrue(Math.abs(PlaybackKeepAliveService.currentPosition() - paused) < 200);
        Ui.tap("继续播放");
        Ui.waitWithClock("playing again", () -> Ui.find("暂停", false) != null && PlaybackKeepAliveService.currentPosition() > paused + 500);
        // 前进15秒 moves on within the song; at its end the next song of the list follows by itself.
        Ui.tap("前进15秒");
        assertTrue(PlaybackKeepAliveService.currentPosition() >= 15000);
        Ui.waitWithClock("the next song", () -> PlaybackKeepAliveService.isPlaying() && Ui.find("清晨的风 - 林间乐队，第2项，共8项", false) != null);
    }

    /** 选择音质 on the now-playing page: the quality chosen plays the song on from where it was. */
    @Test
    public void aQualityChosenWhilePlayingGoesOnFromThePosition() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitWithClock("three seconds played", () -> PlaybackKeepAliveService.isPlaying() && PlaybackKeepAliveService.currentPosition() >= 3000);
        Ui.tap("选择音质");
        Ui.tapRow("高品质");
        Ui.waitWithClock("playing again", () -> PlaybackKeepAliveService.isPlaying() && Ui.find("暂停", false) != null);
        assertTrue(PlaybackKeepAliveService.currentPosition() >= 3000);
        assertTrue(Ui.shown().contains("月光下的小河"));
        // The quality is remembered for 网易云: another of its songs tapped in the list plays in it too.
        Ui.tap("返回");
        Ui.tap("音乐");
        // Until the service takes the start, the page already tells (and acts on) the song tapped.
        Ui.runServices = false;
        Ui.tapRow("清晨的风");
        Ui.waitForText("清晨的风 - 林间乐队，第2项，共8项");
        Ui.runServices = true;
        Ui.waitWithClock("the next tapped song in 高品质", () -> requested("GET /media/audio/wyy/1800007/1.mp3") && PlaybackKeepAliveService.isPlaying());
        // A stream error reconnects in the quality remembered, not the standard one.
        long opened = StubServer.requestLog().stream().filter(line -> line.equals("GET /media/audio/wyy/1800007/1.mp3 200")).count();
        PlaybackKeepAliveService.instance.player.post(l -> l.onError(new media.CodeException("Source error", null, media.CodeException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        Ui.waitWithClock("the reconnect", () -> StubServer.requestLog().stream().filter(line -> line.equals("GET /media/audio/wyy/1800007/1.mp3 200")).count() > opened
                && PlaybackKeepAliveService.isPlaying());
        assertFalse(StubServer.requestLog().toString(), requested("GET /media/audio/wyy/1800007/0.mp3"));
    }

    /** 播放模式 on the now-playing page: a swipe on the button picks the next mode, which the playing queue follows. */
    @Test
    public void aPlayModeSwipedOnItsButtonRulesTheQueue() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitWithClock("the playback", () -> PlaybackKeepAliveService.isPlaying() && Ui.find("播放模式：顺序播放", false) != null);
        View button = Ui.find("播放模式：顺序播放", false);
        assertTrue(button.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        Ui.idle(100);
        assertTrue(Ui.shown().contains("播放模式：列表循环"));
        assertEquals("list", PlaybackKeepAliveService.loopMode);
    }

    /** 片头片尾 on the now-playing page: the skips saved there rule the album's songs (the outro ends one, the intro starts the next later). */
    @Test
    public void introAndOutroSkipsSavedOnThePlayerRuleTheAlbumsSongs() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitWithClock("the playback", () -> PlaybackKeepAliveService.isPlaying() && PlaybackKeepAliveService.currentPosition() > 0);
        Ui.tap("片头片尾");
        // Skips as long as the song (20 s) together are refused in the dialog.
        Ui.type(0, "15");
        Ui.type(1, "10");
        Ui.tapButton("保存");
        Ui.waitForText("片头与片尾的跳过时长合计必须小于当前音频总时长。");
        Ui.type(0, "5");
        Ui.type(1, "12");
        Ui.tapButton("保存");
        Ui.waitFor("the saved skips", () -> "片头片尾已保存。".equals(ShadowToast.getTextOfLatestToast()));
        // The first song (20 s) ends at its outro, 8 s in; the next of the album starts at 5 s.
        int[] first = {0};
        Ui.waitWithClock("the next song", () -> {
            if (PlaybackKeepAliveService.queueIndex == 0) first[0] = Math.max(first[0], PlaybackKeepAliveService.currentPosition());
            return PlaybackKeepAliveService.queueIndex == 1 && PlaybackKeepAliveService.currentPosition() > 0;
        });
        assertTrue("left at " + first[0], first[0] < 12000);
        assertTrue(PlaybackKeepAliveService.currentPosition() >= 5000);
    }

    @Test
    public void sleepTimerStopsThePlaybackWhenItEnds() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitWithClock("the playback", () -> PlaybackKeepAliveService.currentPosition() >= 1000);
        // 单曲循环 plays the song again at each end, so only the timer stops it.
        Ui.tap("播放模式：顺序播放");
        Ui.tapRow("单曲循环");
        Ui.tap("返回");
        Ui.tap("音乐");
        Ui.tap("定时停止");
        Ui.tapRow("15 分钟");
        Ui.idle(300);
        Ui.pass(14 * 60000L);
        Ui.idle(100);
        assertTrue("still playing before the time is up", PlaybackKeepAliveService.isPlaying());
        Ui.pass(2 * 60000L);
        Ui.idle(100);
        assertFalse("stopped when the time was up", PlaybackKeepAliveService.isPlaying());
    }

    /** Membership ending while a song plays: the next song is refused, and the player says why. */
    @Test
    public void aMembershipEndingDuringPlayRefusesTheNextSongAndSaysWhy() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        playFirstSong();
        Ui.waitWithClock("a second played", () -> Ui.find("0:01 / 0:19", false) != null);
        // The membership's end comes while the song plays.
        AccountApi.setVip(server.accounts.requireByPhone(PHONE), StubServer.now());
        Ui.tap("下一首");
        Ui.waitWithClock("the refusal", () -> "会员已到期或尚未开通".equals(ShadowToast.getTextOfLatestToast()) && Ui.find("已停止", false) != null);
        assertFalse(requested("GET /media/audio/wyy/1800007/"));
    }

    /** Text served as the song's file is not media: the player refuses it, and once its reconnects fail the app says so. */
    @Test
    public void bytesThatAreNotMediaEndInThePlaybackFailure() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        StubServer.grantVip(PHONE, 30);
        server.media.audioCache.put("wyy/1800000/0", "这不是音频，只是一段文字。".getBytes(StandardCharsets.UTF_8));
        playFirstSong();
        Ui.waitWithClock("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("音频播放失败：") && Ui.find("已停止", false) != null);
        assertTrue(requested("GET /media/audio/wyy/1800000/0.mp3"));
        assertFalse(PlaybackKeepAliveService.isPlaying());
    }

    @Test
    public void withoutMembershipNothingPlays() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "小明", "secret123");
        playFirstSong();
        // The membership check answers before anything is opened, and says why.
        Ui.waitWithClock("the refusal", () -> "会员已到期或尚未开通，暂时无法播放。".equals(ShadowToast.getTextOfLatestToast()));
        Ui.pass(2000);
        assertFalse(PlaybackKeepAliveService.isPlaying() && PlaybackKeepAliveService.currentPosition() > 0);
        assertFalse(requested("GET /media/audio/"));
    }
}
