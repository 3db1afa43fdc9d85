package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.jalnevia.stub.StubServer;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J36DoudizhuTest {
    static final String PHONE = "13500135000";

    /** The game engine stand-in keeps what it was sent across tests: each test starts with none. */
    @Before
    public void newGame() {
        synchronized (UnityPlayer.class) {
            UnityPlayer.sentMessages.clear();
        }
    }

    /** The commands the app has sent to the Dou Dizhu table so far. */
    static List<String> commands() {
        List<String> out = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.messages()) {
            if (m.gameObject.equals("JalneviaDoudizhu") && m.method.equals("Command")) out.add(m.message);
        }
        return out;
    }

    static String last() {
        List<String> sent = commands();
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    static void touch(DoudizhuUnityActivity activity, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The coin answers the table was sent so far, decoded. */
    static List<JSONObject> coinReplies() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String c : commands()) {
            if (c.startsWith("coins:")) out.add(new JSONObject(new String(Base64.getDecoder().decode(c.substring(6)), StandardCharsets.UTF_8)));
        }
        return out;
    }

    /** Two fingers put on the table and held still past the hold time, then lifted. */
    static void twoFingerHold(DoudizhuUnityActivity table) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = table.rootLayout.getWidth() * (0.3f + 0.3f * i);
            at[i].y = table.rootLayout.getHeight() * 0.5f;
        }
        touch(table, down, down, MotionEvent.ACTION_DOWN, at[0].x, at[0].y);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent event = MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        table.dispatchTouchEvent(event);
        event.recycle();
        Ui.pass(700);
        event = MotionEvent.obtain(down, down + 750, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        table.dispatchTouchEvent(event);
        event.recycle();
        touch(table, down, down + 760, MotionEvent.ACTION_UP, at[0].x, at[0].y);
    }

    /**
     * Signed in as PHONE, 斗地主 from the main menu: the game's audio bundle is fetched first (a
     * damaged one is fetched anew), up to 进入游戏.
     */
    static MainActivity atEnterGame() throws Exception {
        J03RegisterTest.startAtAccountPage();
        MainActivity main = (MainActivity) Ui.current;
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老张（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("斗地主");
        Ui.waitForText("资源已准备完成。");
        assertTrue(StubServer.requestLog().stream().anyMatch(l -> l.matches("GET /app_update/doudizhu-audio-android-[0-9a-f]{64}\\.bundle 200")));
        return main;
    }

    /** atEnterGame, then 进入游戏 starts the table. */
    static DoudizhuUnityActivity openTable() throws Exception {
        MainActivity main = atEnterGame();
        Ui.tap("进入游戏");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DoudizhuUnityActivity.class.getName(), intent.getComponent().getClassName());
        DoudizhuUnityActivity table = Robolectric.buildActivity(DoudizhuUnityActivity.class, intent).setup().get();
        Ui.current = table;
        assertEquals(AudioPathProvider.loadManifest(table).size, new File(table.getAudioBundlePath()).length());
        return table;
    }

    @Test
    public void playsWithGesturesAndTheVoiceMenuShowsCoins() throws Exception {
        J37UpdatesTest.overHttps();
        StubServer.addUser(PHONE, "老张", "secret1");
        StubServer.grantVip(PHONE, 30);
        DoudizhuUnityActivity table = openTable();
        // The game's scene has loaded: the table resumes under the host's access.
        table.onTableReady();
        Ui.waitFor("the table to resume", () -> commands().contains("resume"));
        assertTrue(commands().toString(), commands().contains("host-authorized:30000"));

        // One finger swiped to the right across the middle of the table.
        long down = SystemClock.uptimeMillis();
        int w = table.rootLayout.getWidth(), h = table.rootLayout.getHeight();
        touch(table, down, down, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f);
        touch(table, down, down + 40, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.5f);
        touch(table, down, down + 80, MotionEvent.ACTION_MOVE, w * 0.8f, h * 0.5f);
        touch(table, down, down + 100, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f);
        Ui.idle(100);
        assertEquals("right", last());

        // The menu key pressed by mistake: back leaves the voice menu and the table resumes.
        table.dispatchCommand("menu");
        assertEquals("pause", last());
        table.dispatchCommand("back");
        assertEquals("resume", last());
        // A swipe to the left reaches the table again.
        down = SystemClock.uptimeMillis();
        touch(table, down, down, MotionEvent.ACTION_DOWN, w * 0.8f, h * 0.5f);
        touch(table, down, down + 40, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.5f);
        touch(table, down, down + 80, MotionEvent.ACTION_MOVE, w * 0.2f, h * 0.5f);
        touch(table, down, down + 100, MotionEvent.ACTION_UP, w * 0.2f, h * 0.5f);
        Ui.idle(100);
        assertEquals("left", last());
        // Two fingers held still are the menu key: the voice menu opens, and closes again.
        twoFingerHold(table);
        assertEquals("pause", last());
        assertTrue(table.tableMenu.active);
        twoFingerHold(table);
        assertEquals("resume", last());

        // The voice menu (the game's menu key) pauses the table; 个人中心 is its second item and
        // reads the player's coins from the host: every account opens with 10000.
        table.dispatchCommand("menu");
        assertEquals("pause", last());
        table.dispatchCommand("down");
        table.dispatchCommand("confirm");
        Ui.waitForText("斗地主个人中心");
        Ui.waitFor("the coins", () -> Ui.shown().contains("10000"));
        assertTrue(StubServer.requestLog().toString().contains("/api/doudizhu/coins 200"));

        // The table settles a hand through the host; a request the server refuses comes back as
        // its refusal, not as a retry.
        table.requestTableCoins("{\"kind\":\"settle\",\"requestId\":\"r1\",\"delta\":-500}");
        table.requestTableCoins("{\"kind\":\"bet\",\"requestId\":\"r2\"}");
        Ui.waitFor("the coin answers", () -> commands().stream().filter(c -> c.startsWith("coins:")).count() == 2);
        assertEquals(9500, coinReplies().get(0).getLong("coins"));
        JSONObject refused = coinReplies().get(1);
        assertEquals("r2", refused.getString("requestId"));
        assertEquals("不支持的金币操作。", refused.getString("message"));
        assertTrue(refused.toString(), !refused.getBoolean("ok") && !refused.has("retry"));
        // 刷新 reads the coins again.
        Ui.tap("刷新");
        Ui.waitFor("the new sum", () -> Ui.shown().contains("9500"));
    }

    @Test
    public void tableClosesWithoutAccess() throws Exception {
        J37UpdatesTest.overHttps();
        // Not a VIP member: the host's access check refuses the table.
        StubServer.addUser(PHONE, "老张", "secret1");
        File bundle = AudioPathProvider.loadManifest(RuntimeEnvironment.getApplication()).bundleFile;
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), new byte[] {1, 2, 3});
        DoudizhuUnityActivity table = openTable();
        Ui.idle(300);
        assertTrue(table.isFinishing());
        assertTrue(table.exiting);
        assertTrue(commands().toString(), commands().stream().noneMatch(c -> c.startsWith("host-authorized:")));
        // Back on the main menu the user hears why.
        shadowOf(Ui.controller.get()).receiveResult(table.getIntent(), shadowOf(table).getResultCode(), shadowOf(table).getResultIntent());
        assertEquals("斗地主为会员功能，请先开通会员。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTableThatCannotOpenIsToldAndItsKeyWithdrawn() throws Exception {
        J37UpdatesTest.overHttps();
        StubServer.addUser(PHONE, "老张", "secret1");
        MainActivity main = atEnterGame();
        // The table is missing on this device: 进入游戏 says so, and the key it was granted goes.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).removeActivity(new ComponentName(main, DoudizhuUnityActivity.class));
        int keys = DoudizhuAccessProvider.grants.size();
        Ui.tap("进入游戏");
        Ui.waitFor("the refusal told", () -> "无法打开斗地主。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        synchronized (DoudizhuAccessProvider.grants) {
            assertEquals(keys, DoudizhuAccessProvider.grants.size());
        }
    }
}
